package com.ws.wutsandroid.widget

/**
 * The steps of the move to Android that ToAndroidStepView shows: Connect (the iPhone), Transfer
 * (copy and pay), Login (phone number and key) and Restore (install WhatsApp).
 */
enum class PageType {
    Login,
    Connect,
    Transfer,
    Restore
}
