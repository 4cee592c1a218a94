/*
 * Shows a splash layout and, one second after initView, opens MainActivity and then finishes
 * itself, so pressing back from the main screen does not return to the splash.
 */
package com.ws.socialtransfer.activity

import android.content.Intent
import android.os.Handler
import com.ws.socialtransfer.R

class SplashToIosActivity : AppBaseActivity() {
    override fun getMenuResId() = 0

    override fun initView() {
        Handler().postDelayed({
            startMainActivity()
        }, 1000)
    }

    override fun initData() {

    }

    override fun layoutId() = R.layout.to_ios_activity_to_ios_splash

    private fun startMainActivity() {
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

}
