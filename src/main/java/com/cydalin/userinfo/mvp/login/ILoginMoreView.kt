/*
 * Extends the login view with a callback that receives a single access token string.
 */
package com.cydalin.userinfo.mvp.login

interface ILoginMoreView : ILoginView{


    fun setOnceToken(token:String)
}
