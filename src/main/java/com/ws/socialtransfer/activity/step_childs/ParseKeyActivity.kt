package com.ws.socialtransfer.activity.step_childs

import android.os.Bundle
import android.view.View
import com.cydalin.getkey.MainWhatsapp
import com.velrerio.WhatsappJNI
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.util.CryptDocChecker
import com.ws.socialtransfer.util.UserChatInfoDbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog
import mt.cydalin.baselibrary.widget.ProgressWheel
import java.io.File

/**
 * Login step "ParseKey": decrypts the WhatsApp backup with the key of the previous step (the
 * crypt15 key made from the 64-digit key, or the key file kept for the phone number), reads the
 * chats and the backup's stickers from it and goes on to the purchase step. Its parts live in DecryptDbStartTask,
 * ParseAllFinish, RetryParse and DeleteCrypt15Key.
 */
class ParseKeyActivity : BaseFragment() {

    /** Progress of the wheel in tenths of a percent (0..999). */
    var mProgress = 0

    private val dbPath: String get() = FileUtils.getMsgStoreDbPath()

    /** True while the host activity is paused: the next page is then not opened. */
    val activityOnPause: Boolean
        get() = (activity as? IBaseActivity)?.activityOnPause ?: false

    override fun layoutId(): Int = R.layout.to_ios_activity_parse_key

    override fun initView() {
    }

    override fun initData() {
    }

    override fun lazyLoad(view: View) {
    }

    fun <T : View> findViewById(id: Int): T = requireView().findViewById(id)

    override fun setUIArguments(bundle: Bundle?) {
        super.setUIArguments(bundle)
        KLog.e(TAG, "viewIncome setUIArguments")
        val crypt15 = bundle?.getBoolean("CRYPT15_TYPE", false) ?: false
        val keyPath = if (crypt15) {
            FileUtils.getPath64ByteKeyToIos("decoder")
        } else {
            FileUtils.getPathKeyToIos(getPhoneNumber())
        }
        mProgress = 0
        findViewById<ProgressWheel>(R.id.parse_progressbar).setProgress(0F)
        launch(Dispatchers.IO) {
            val result = decryptDbStartTask(SaveUtils.getWutsFilePath(), keyPath, dbPath)
            KLog.d(TAG, "decrypt result=$result")
            if (result == "0" && FileUtils.getFileSize(dbPath) > 0) {
                SaveUtils.saveMsgStoreDbPath(dbPath)
                // The backup's stickers, listed in the stickers.db that the data page and the transfer read.
                val stickers = BaseApplication.getInstance().getWhatsAppDataPath() + "stickers/"
                val stickerDir = File(SaveUtils.getWutsFileRootPath(), "Media/WhatsApp Stickers").path
                SaveUtils.saveStickerParseDbPath(if (WhatsappJNI().WhatsappStickerConvert(stickerDir, stickers, stickers) == 0) stickers else "")
                mProgress = 500
                withContext(Dispatchers.Main) {
                    findViewById<ProgressWheel>(R.id.parse_progressbar).setProgress(mProgress / 10F)
                }
                val parsed = UserChatInfoDbManager(dbPath, FileUtils.getWssAppDbPath(), keyPath).initDb()
                KLog.d(TAG, "chat data read=$parsed")
                if (parsed) {
                    parseAllFinish(1000 - mProgress)
                    return@launch
                }
            }
            withContext(Dispatchers.Main) { parseFailed(crypt15, keyPath) }
        }
    }

    /**
     * Decrypts the backup (copied to a local file first when it is a document uri) with the key
     * file into [dbPath]; "0" on success.
     */
    fun decryptMsgStoreDb(wutsFilePath: String, keyPath: String?, dbPath: String): String {
        val backup = CryptDocChecker.check(UIUtils.getContext(), wutsFilePath) ?: return "no_file"
        return MainWhatsapp.getMainWhatsapp().decrypt145(backup, keyPath ?: "", dbPath)
    }

    fun goToNextPage() {
        sendEvent("Parse_Result", "Success")
        toNextPage(AllStepActivity.StepPage.Billing, Bundle())
    }

    /** The key did not open the backup: it is dropped and the key has to be entered again. */
    private fun parseFailed(crypt15: Boolean, keyPath: String) {
        sendEvent("Parse_Result", "Fail")
        if (crypt15) deleteCrypt15Key() else retryParse(File(keyPath))
        showDialog(UIUtils.getString(R.string.parsing_failed), "", UIUtils.getString(R.string.try_again), null) {
            mDialog?.dismiss()
            toNextPage(AllStepActivity.StepPage.Phone, Bundle())
        }
    }
}
