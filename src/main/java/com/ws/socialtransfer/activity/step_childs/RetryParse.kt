/*
 * A retry here only deletes the key file passed in.
 */
package com.ws.socialtransfer.activity.step_childs

import java.io.File

fun ParseKeyActivity.retryParse(keyS: File){
    keyS.delete()
}
