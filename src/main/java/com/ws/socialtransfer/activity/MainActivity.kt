/*
 * Serves as the main screen: it sets up a MainToIosChannel and asks for storage and phone-state
 * permissions. Granting the permissions stores "permission_granted" as true and initializes the
 * channel's data API, and refusing stores it as false. onGetkey initializes the channel again and
 * starts a transfer. onActivityResult asks for the permissions again on request code 2020 and logs
 * the result of an update request.
 */
package com.ws.socialtransfer.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.text.Html
import android.view.View

import com.ws.socialtransfer.R

import kotlinx.android.synthetic.main.to_ios_activity_main.*

import mt.cydalin.baselibrary.utils.PermissionListener
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.ToolUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class MainActivity : AppBaseActivity() {

    /**
     * The request code that onActivityResult checks to log an update result.
     */
    private val updateRequestCode = 9001

    private lateinit var mainToIosChannel: MainToIosChannel
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE,
    )

    override fun layoutId(): Int {
        return R.layout.to_ios_activity_main
    }

    override fun initData() {
        // The channel is created before the permission request, because the success callback uses
        // it.
        mainToIosChannel = MainToIosChannel()
        requestStoragePermission()
    }

    override fun initView() {
        initToolBar(this, getString(R.string.wutsapper_app_name))
    }

    private fun requestStoragePermission() {
        requestPermission(0x01, object : PermissionListener {
            override fun permissionSuccess() {
                SaveUtils.getInstance(this@MainActivity).putBoolean("permission_granted", true)
                mainToIosChannel.initDataApi(this@MainActivity);
            }

            override fun permissionFail() {
                SaveUtils.getInstance(this@MainActivity).putBoolean("permission_granted", false)
            }
        },permissions)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode,resultCode, data)
        // A result for request code 2020 starts the permission request again, so the flag and
        // channel setup follow whatever the user chose.
        if(2020 == requestCode){
            requestStoragePermission()
        }else if (requestCode == updateRequestCode) {
            // Logs one message for RESULT_OK, another for RESULT_CANCELED and a third for any
            // other result code.
            when (resultCode) {
                Activity.RESULT_OK -> KLog.e("GPUpdate", "应用内更新成功")
                Activity.RESULT_CANCELED -> KLog.e("GPUpdate", "应用内更新, 用户取消")
                else -> KLog.e("GPUpdate", "应用内更新，遇到错误")
            }
        }
    }

    fun onDesktopVersion(view: View) {
        openWithWeb(this,R.string.desktop_version,ToolUtil.getMTHomeUrlByLanguage())
    }

    /**
     * Initializes the data API again before each transfer, whatever the earlier permission result
     * was; the View argument is unused.
     */
    fun onGetkey(view: View) {
        mainToIosChannel.initDataApi(this)
        mainToIosChannel.startTransfer(this)
    }

    /**
     * The guide text is parsed and set again on every resume, not only once in initView.
     */
    override fun onResume() {
        super.onResume()
        val tipsOne = Html.fromHtml(UIUtils.getString(R.string.main_page_guide_str1))
        tv_method_one.text = tipsOne
        val tipsTwo = Html.fromHtml(UIUtils.getString(R.string.main_page_guide_str2))
        tv_method_two.text = tipsTwo
    }
}
