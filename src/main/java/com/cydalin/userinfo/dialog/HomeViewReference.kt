/*
 * Exposes a LanguageDialog's homeView as a mutable property reference, whose get and set read and
 * write that field on the bound receiver.
 */
package com.cydalin.userinfo.dialog

import android.view.View
import language.LanguageDialog
import kotlin.jvm.internal.MutablePropertyReference0Impl

private class HomeViewReference(receiver: LanguageDialog) : MutablePropertyReference0Impl(receiver, LanguageDialog::class.java, "homeView", "getHomeView()Landroid/view/View;", 0) {
    override fun get(): Any? {
        return (receiver as LanguageDialog).homeView
    }

    override fun set(value: Any?) {
        (receiver as LanguageDialog).homeView = value as View?
    }
}
