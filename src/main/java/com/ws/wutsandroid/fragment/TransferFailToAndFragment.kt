/*
 * Shows the screen for a failed transfer, cleans up what the transfer left on disk, and offers
 * retry and feedback actions. In initView, the image is shrunk on short screens and a background
 * task deletes temporary files. The same task removes the iosback folder when the backup inside it
 * is incomplete. The retry button reports back to the hosting activity, and the feedback text
 * opens a feedback screen. setFailMsg can be called before or after the view exists, because it
 * stores the message in failMsg for initView to apply later.
 */
package com.ws.wutsandroid.fragment

import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ws.wutsandroid.R
import com.ws.wutsandroid.activity.TransferToAndActivity
import java.io.File
import kotlinx.android.synthetic.main.fragment_to_and_transfer_fail.*
import kotlinx.coroutines.launch
import mt.cydalin.baselibrary.BaseApplication
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.GlobalExecutorService
import mt.cydalin.baselibrary.utils.SaveInstanceUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.WBNameHelper
import mt.cydalin.baselibrary.utils.klog.KLog

class TransferFailToAndFragment : BaseFragment(){

    override fun layoutId(): Int {
        return R.layout.fragment_to_and_transfer_fail
    }

    override fun initData() {

    }

    override fun lazyLoad(view: View) {
    }

    private fun getResult(result: String) {
        KLog.d(TAG, result)
    }

    /**
     * Holds a message passed to setFailMsg before the views exist, so initView can show it once
     * the layout is inflated.
     */
    private var failMsg :String? = null
    override fun initView() {
        val dm: DisplayMetrics = resources.displayMetrics
        // Converts the screen height to dp. For example, 1080 px at density 2.0 gives 540 dp,
        // which shrinks the image, while 1920 px at density 3.0 gives 640 dp, which leaves it as
        // laid out.
        val heightDP = dm.heightPixels / dm.density
        if (heightDP < 600) {
            val linearLayoutParams = iv_fail.layoutParams as LinearLayout.LayoutParams
            // Both weight and height are set from the 192 dp pixel value, so the image takes a
            // fixed, smaller share of the column.
            linearLayoutParams.weight = UIUtils.dip2Px(192).toFloat()
            linearLayoutParams.height = UIUtils.dip2Px(192)
            iv_fail.layoutParams = linearLayoutParams
        }

        // Clean up temporary files and iOS backup data left behind by the failed transfer
        GlobalExecutorService.execute(Runnable {
            try {
                val tempFilesPath = FileUtils.getToAndStorageRunFilesDir() + "tmp/"
                if (!TextUtils.isEmpty(tempFilesPath)) {
                    KLog.e("TransferFailFragment", "initView:deleteFileFolder-- $tempFilesPath")
                    FileUtils.deleteFileFolder(File(tempFilesPath))
                }
                // Checks the backup kept under iosback for the current keyUuid. If either the data
                // folder or Manifest.db reports a size of zero or less (for example because it is
                // missing), the whole iosback folder is deleted. Otherwise the backup stays on
                // disk.
                launch {
                    val manifestDbPath =  BaseApplication.instance.getWhatsAppDataPath() +
                            "iosback/" + SaveInstanceUtil.getInstance().keyUuid + "/Manifest.db"
                    val exFilesDirPath =  BaseApplication.instance.getWhatsAppDataPath() +
                            "iosback/" + SaveInstanceUtil.getInstance().keyUuid +"/" + WBNameHelper.getIosDataName()
                    KLog.d(TAG,"manifestDb = $manifestDbPath")
                    KLog.d(TAG,"iosBackDir = $exFilesDirPath")
                    val exFilesDirSize = FileUtils.getFileSize(exFilesDirPath)
                    val manifestDbSize = FileUtils.getFileSize(manifestDbPath)
                    KLog.d(TAG,"iosBackDirSize = $exFilesDirSize")
                    KLog.d(TAG,"manifestDbSize = $manifestDbSize")
                    if (exFilesDirSize <= 0 || manifestDbSize <= 0) {
                        FileUtils.deleteFileFolder(File(BaseApplication.instance.getWhatsAppDataPath() + "iosback/"))
                    }
                }
                launch {
                    val manifestDbPath =  BaseApplication.instance.getWhatsAppDataPath() +
                            "iosback/" + SaveInstanceUtil.getInstance().keyUuid + "/Manifest.db"
                    val exFilesDirPath =  BaseApplication.instance.getWhatsAppDataPath() +
                            "iosback/" + SaveInstanceUtil.getInstance().keyUuid +"/" + WBNameHelper.getIosDataName()
                    KLog.d(TAG,"manifestDb = $manifestDbPath")
                    KLog.d(TAG,"iosBackDir = $exFilesDirPath")
                    val exFilesDirSize = FileUtils.getFileSize(exFilesDirPath)
                    val manifestDbSize = FileUtils.getFileSize(manifestDbPath)
                    KLog.d(TAG,"iosBackDirSize = $exFilesDirSize")
                    KLog.d(TAG,"manifestDbSize = $manifestDbSize")
                    if (exFilesDirSize <= 0 || manifestDbSize <= 0) {
                        FileUtils.deleteFileFolder(File(BaseApplication.instance.getWhatsAppDataPath() + "iosback/"))
                    }
                }

                KLog.e(TAG, "initView: delete end ")
            } catch (e: Exception) {
                KLog.e(TAG, "initView: " + e.localizedMessage)
            }
        })

        btn_try_fail.setOnClickListener {
            getResult("Click_Retry")
            (activity as IBaseFragment.FragmentListener<TransferToAndActivity.TransferPage>).onFragmentCallback(TransferToAndActivity.TransferPage.Failed, "")
        }

        tv_feedback1_fail.setOnClickListener {
            getResult("Click_Feedback")
            // The action string is built from the app's package name, so the feedback screen is
            // reached by an implicit intent.
            startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
        }
        // Applies a message that was stored by setFailMsg before the view was created.
        if (failMsg != null){
            tv_fail_msg.text = failMsg
        }
        refreshText()
    }

    /**
     * Builds the tip followed by a space and the feedback prompt, then colors the prompt. For
     * example, a tip of 11 characters plus the space gives 12, so an 8-character prompt is colored
     * from index 12 to 20.
     */
    private fun refreshText() {
        val text1_1_3 = UIUtils.getString(R.string.copy_failed_tips) + " "
        val text1_1_2 = UIUtils.getString(R.string.transfer_done_feedback2)
        val finalText: SpannableString = SpannableString(
            (text1_1_3
                    + text1_1_2)
        )
        try {
            finalText.setSpan(
                ForegroundColorSpan(Color.parseColor("#CC2F3136")),
                text1_1_3.length,
                text1_1_3.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            finalText.setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        requireContext(  ),
                        R.color.color_338DFC
                    )
                ),
                text1_1_3.length,
                text1_1_3.length + text1_1_2.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (e: Exception) {
            e.printStackTrace()
            KLog.e("e:$e")
        }
        tv_feedback1_fail.text = finalText
        // Lets the TextView handle touches on link spans in the text.
        tv_feedback1_fail.movementMethod = LinkMovementMethod.getInstance()
    }

    fun setFailMsg(msg: String) {
        // The synthetic view lookup yields null when the fragment has no view yet. In that case
        // only failMsg is stored, and initView shows it later.
        if (tv_fail_msg != null) {
            tv_fail_msg.text = msg
        }
        this.failMsg = msg
    }
}
