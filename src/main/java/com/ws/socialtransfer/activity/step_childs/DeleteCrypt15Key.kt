/*
 * Deletes the decoder key file, if one exists at the path FileUtils builds for it.
 */
package com.ws.socialtransfer.activity.step_childs

import java.io.File

import mt.cydalin.baselibrary.utils.FileUtils

fun ParseKeyActivity.deleteCrypt15Key(){
    val decoderKey = File(FileUtils.getPath64ByteKeyToIos("decoder"))
    if (decoderKey.exists()) decoderKey.delete()
}
