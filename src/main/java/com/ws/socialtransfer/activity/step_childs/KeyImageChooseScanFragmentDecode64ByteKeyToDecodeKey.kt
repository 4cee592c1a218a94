/*
 * Turns a typed or scanned key string into a decoder file, checks it, and picks the next screen
 * from the outcome. The key is normalized and written to the code path. crypt15hmac then produces
 * the decoder path, which tryToParseFile checks. If parsing fails, it retries once through
 * dealArCodeStr, guarded by codeDealArFormat. On the scan path it may also upload the chosen image
 * once, guarded by isUseServiceRetry, and decode the key that comes back. Every UI step runs on
 * Dispatchers.Main, and analytics events mark each stage.
 */
package com.ws.socialtransfer.activity.step_childs

import android.text.TextUtils
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.network_report.ImageUploadUtils
import mt.cydalin.baselibrary.utils.ByteAndStringUtils
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.Image64BitKeyScanUtil
import mt.cydalin.baselibrary.utils.LanguageUtil
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.utils.sparrow.SparrowAnalytics

internal suspend fun KeyImageChooseScanFragment.decode64ByteKeyToDecodeKeyBody(key: String, isFromEnter: Boolean) {
    val decoderSuccessFile =
        File(FileUtils.getPath64ByteKeyToIos("decoder_success"))
    // Removes a decoder_success file left by an earlier run, so this attempt starts without one.
    if (decoderSuccessFile.exists()) {
        decoderSuccessFile.delete()
    }
    // Start time of this attempt, held in a LongRef and passed to decodeKeyFinish on success.
    val t = Ref.LongRef()
    t.element = System.currentTimeMillis()
    val codeBefore = key.lowercase(Locale.US)
    // Normalizes the key: " AB cd\nEF " becomes "ab cd\nef" after lowercasing and trimming, then
    // "abcdef" once inner spaces and newlines are removed. Only the length is logged.
    val code = codeBefore.trim().replace(" ", "").replace("\n", "")
    KLog.d("create key code, length=${code.length}")
    // The normalized string goes through str16DecodeToByteArray, and those bytes become the input
    // file that crypt15hmac reads below.
    FileUtils.writeAndFlush(
        FileUtils.getPath64ByteKeyToIos("code"),
        ByteAndStringUtils.str16DecodeToByteArray(code)
    )
    val codeFile = File(FileUtils.getPath64ByteKeyToIos("code"))

    // If the code file was not written, this reports it and stops before crypt15hmac runs.
    if (!codeFile.exists()) {
        SparrowAnalytics.getInstance().collectEvent(
            "KeyImageChooseScanActivity",
            "start_parsing",
            "generate_code_file_error"
        )
        withContext(Dispatchers.Main) {
            decodeKeyWriteError(isFromEnter)
        }
        return
    }
    // crypt15hmac reads the code file and writes the decoder file; the success branch below needs
    // both res == 0 and an existing decoder file.
    val res =
        mainWhatsapp.crypt15hmac(FileUtils.getPath64ByteKeyToIos("code"), FileUtils.getPath64ByteKeyToIos("decoder"))
    SparrowAnalytics.getInstance().collectEvent(
        "KeyImageChooseScanActivity",
        "start_parsing",
        "crypt15hmac",
        res.toLong()
    )
    KLog.d("create key res=$res")
    val decoderFile =
        File(FileUtils.getPath64ByteKeyToIos("decoder"))
    SparrowAnalytics.getInstance().collectEvent(
        "KeyImageChooseScanActivity",
        "start_parsing",
        "crypt15hmac_decoder",
        if (decoderFile.exists()) 0 else 1.toLong()
    )

    if (res == 0 && decoderFile.exists()) {
        val dummy =
            tryToParseFile(decoderFile.path)
        SparrowAnalytics.getInstance().collectEvent(
            "KeyImageChooseScanActivity",
            "start_parsing",
            "tryToParseFile",
            (if (dummy) 0 else 1).toLong()
        )
        if (dummy) {
            if (!isFromEnter) {
                sendEvent("Parse_Fail_Type", "Scan_Success_Parse_Success")
                withContext(Dispatchers.Main) { decodeKeyScanSuccess() }
                // On the scan path the decodeKeyScanSuccess state stays for 2000 ms before
                // decodeKeyFinish; the enter path finishes at once.
                delay(2000)
                withContext(Dispatchers.Main) {
                    decodeKeyFinish(
                        code,
                        t,
                        isFromEnter
                    )
                }
            } else {
                sendEvent("Parse_Fail_Type", "Enter_Success_Parse_Success")
                withContext(Dispatchers.Main) {
                    decodeKeyFinish(
                        code,
                        t,
                        isFromEnter
                    )
                }
            }
        } else {
            // Parsing failed: retry once with the key converted by dealArCodeStr
            if ((!ToolUtil.getLanguage()
                    .startsWith("ar") && !LanguageUtil.getAppLanguageStr(context)
                    .startsWith("ar")) && !codeDealArFormat
            ) {
                // When neither the device nor the app language starts with "ar", either path gets
                // this retry. Setting codeDealArFormat before the recursive call limits the
                // dealArCodeStr retry to one.
                codeDealArFormat = true
                KLog.d("create ar key")
                val tmpBeforeDeal = Image64BitKeyScanUtil.dealArCodeStr(key)
                decode64ByteKeyToDecodeKey(tmpBeforeDeal, isFromEnter)
            } else if ((ToolUtil.getLanguage()
                    .startsWith("ar") || LanguageUtil.getAppLanguageStr(context)
                    .startsWith("ar")) && !codeDealArFormat && isFromEnter
            ) {
                // With an "ar" language, only typed keys get the dealArCodeStr retry; a scanned
                // key falls through to the server path below.
                codeDealArFormat = true
                KLog.d("create not ar key")
                val tmpBeforeDeal = Image64BitKeyScanUtil.dealArCodeStr(key)
                decode64ByteKeyToDecodeKey(tmpBeforeDeal, isFromEnter)
            } else if (!isFromEnter) {
                sendEvent("Parse_Fail_Type", "Scan_Success_Parse_Fail")
                val file =
                    File(FileUtils.getStorageDir() + "/.backup/", "choose_image.jpg")
                // Let the server read the key from the chosen image, only once
                if (file.exists() && !isUseServiceRetry) {
                    // The flag is set before the request, so the chosen image is uploaded at most
                    // once while it stays true.
                    isUseServiceRetry = true
                    ImageUploadUtils.requestNetwork(
                        getPhoneNumber(),
                        file.path
                    ) { keyCode, code ->
                        var tmpKey = keyCode
                        // The returned key is stripped of spaces and newlines and accepted only at
                        // exactly 64 characters; anything else ends in chooseFileScanFail.
                        tmpKey = tmpKey.replace(" ", "").replace("\n", "")
                        KLog.d("return key, length=${tmpKey.length}")
                        // Nothing runs if the fragment has no activity when the response arrives.
                        activity?.runOnUiThread {
                            if (!TextUtils.isEmpty(tmpKey) && tmpKey.length == 64) {
                                val tmpKeyPrint = ByteAndStringUtils.getCodeOnLanguage(tmpKey)
                                formatCode(tmpKeyPrint)
                                // Clears codeDealArFormat so the server key gets its own
                                // dealArCodeStr retry, then decodes it as a scanned key.
                                codeDealArFormat = false
                                decode64ByteKeyToDecodeKey(tmpKey, false)
                            } else {
                                chooseFileScanFail(
                                    "Test decode fail",
                                    isFromEnter,
                                    true
                                )
                            }
                        }
                    }
                } else {
                    // With no chosen image, or with the server retry already used,
                    // decodeKeyRetryUpload takes over.
                    withContext(Dispatchers.Main) { decodeKeyRetryUpload(isFromEnter) }
                }
            } else {
                sendEvent("Parse_Fail_Type", "Enter_Success_Parse_Fail")
                withContext(Dispatchers.Main) { decodeKeyEnterFail(isFromEnter) }
            }
        }
    } else {
        // Reached when crypt15hmac returns nonzero or leaves no decoder file.
        withContext(Dispatchers.Main) { decodeKeyFallback(isFromEnter) }
    }
}
