/*
 * Parses the WhatsApp backup on the IO dispatcher, then decides on the main thread how the
 * all-steps page is started. When the backup is parsed, the intent is marked with hadParseDb_Key.
 * For a crypt15 backup, the parse result and two key files decide isCrypt15 and
 * ToIosApplication.enabled, or a dialog asks the user. Any other backup starts the steps directly
 * with enabled set to false.
 */
package com.ws.socialtransfer.activity

import android.content.Intent
import android.text.TextUtils
import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.step_home.StepWALoginFragment
import com.ws.socialtransfer.util.CryptDocChecker
import com.ws.socialtransfer.util.ToIosDataUploadUtil
import docfile.CryptDocFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils

internal suspend fun MainToIosChannel.toNextPage(
    activity: IBaseActivity,
    cryptDocFile: CryptDocFile?,
    toAllStepIntent: Intent
) {
    var hadParseDb = false
    val str = SaveUtils.getWutsFilePath()

    // 1、有登录WhatsApp
    // 2、crypt15文件
    // A crypt15 backup counts as crypt15 (as in GuideActivity; a "15" elsewhere in the path, such
    // as an SD card's name, does not).
    var condition: Boolean =
        (TextUtils.isEmpty(activity.getPhoneNumber()) && !str!!.contains("crypt15"))
    // Parsing is skipped only when the phone number is empty and the path lacks crypt15. For
    // example, an empty number with a crypt12 path leaves hadParseDb false.
    if (!condition) {
        if (cryptDocFile != null) {
            withContext(Dispatchers.IO) {
                hadParseDb = CryptDocChecker.parseBackupFile(cryptDocFile)
            }
            if (hadParseDb) {
                val filePath = cryptDocFile.getName()!!
                // Only after a successful parse is the saved path replaced by one built from the
                // document's name.
                SaveUtils.saveWutsFilePath(TransAppUtil.getCryptFilePath(filePath))
                toAllStepIntent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
            }
            // The document's time is stored whether or not parsing succeeded.
            SaveUtils.setWhatsAppCryptTime(cryptDocFile.lastModified())
        } else {
            withContext(Dispatchers.IO) {
                hadParseDb = CryptDocChecker.parseLocalBackup()
            }
            if (hadParseDb) {
                toAllStepIntent.putExtra(StepWALoginFragment.hadParseDb_Key, true)
            }
        }
    }

    // reportWhatsAppBackup is called only for transfer type 1, whatever the parse result.
    if (SaveUtils.getTransType() == 1) {
        ToIosDataUploadUtil.reportWhatsAppBackup()
    }

    withContext(Dispatchers.Main) {
        activity.dismissLoadingDialog()
        // Only a crypt15 backup takes the crypt15 branch, as above.
        val enableWhatsApp = str.contains("crypt15")
        if (enableWhatsApp) {
            activity.sendEvent("Crypt15_User", "")
            activity.mDialog?.dismiss()
            // While the choice dialog is already showing, nothing more is started, so a repeated
            // call does not open it a second time.
            if (!chooseDialog.isShowing) {
                if (hadParseDb) {
                    val encode15TypeFile = File(FileUtils.getPath64ByteKeyToIos("decoder_success"))
                    val encode15TypeFileError = File(FileUtils.getPath64ByteKeyToIos("decoder"))
                    // With neither decoder_success nor decoder present, the steps start with
                    // isCrypt15 false. If either exists, decoder_success is renamed to decoder and
                    // the steps start with isCrypt15 true.
                    if (!encode15TypeFile.exists() && !encode15TypeFileError.exists()) {
                        toAllStepIntent.putExtra("isCrypt15", false)
                        ToIosApplication.enabled = false
                        startAllStep(activity, toAllStepIntent)
                    } else {
                        FileUtils.reName(encode15TypeFile, FileUtils.getPath64ByteKeyToIos("decoder"))
                        toAllStepIntent.putExtra("isCrypt15", true)
                        ToIosApplication.enabled = true
                        startAllStep(activity, toAllStepIntent)
                    }
                } else {
                    // Without a parsed database the user chooses. The first action starts the
                    // steps in crypt15 mode with mainEnterCrypt15_key set, and the second opens
                    // GuideCrypt15ScreenShootActivity marked from_backup. Both actions close
                    // mDialog and the choice dialog.
                    chooseDialog.build(
                        UIUtils.getString(R.string.choose_crypt15_encode_type),
                        R.mipmap.wuts_img_encrypted_type_choose,
                        UIUtils.getString(R.string.crypt15_encode_type_64_key),
                        UIUtils.getString(R.string.login_password_hit),
                        {
                            toAllStepIntent.putExtra("isCrypt15", true)
                            toAllStepIntent.putExtra(StepWALoginFragment.mainEnterCrypt15_key, true)
                            ToIosApplication.enabled = true
                            startAllStep(activity, toAllStepIntent)
                            activity.mDialog?.dismiss()
                            chooseDialog.dismiss()
                        },
                        {
                            activity.mDialog?.dismiss()
                            chooseDialog.dismiss()
                            val intent = Intent(activity, GuideCrypt15ScreenShootActivity::class.java)
                            intent.putExtra("from_backup", true)
                            activity.startActivity(intent)
                        }
                    ).show()
                }
            }
        } else {
            // Backups other than crypt15 start the steps with enabled false, whether or not they
            // were parsed.
            ToIosApplication.enabled = false
            startAllStep(activity, toAllStepIntent)
        }
    }
}
