/*
 * Closes the activity without any cleanup or navigation.
 */
package com.ws.wutsandroid.activity

                    internal fun com.ws.wutsandroid.activity.ParseKeyToAndActivity.finishWithoutPermission() {
                        this.finish()
                    }
