/*
 * Blanks the stored gsoninSuccessToAnd preference, then closes the activity.
 */
package com.ws.wutsandroid.activity

internal fun com.ws.wutsandroid.activity.ParseKeyToAndActivity.clearPreferencesAndFinish() {
        this.preferences.gsoninSuccessToAnd = ""
        this.finish()
    }
