/*
 * Hosts the status saver: WhatsStatusFragment fills contentLayout, and a header offers an
 * app-choice popup and an about/feedback/FAQ menu. Picking an app stores its type through
 * SaveUtils, clears the fragment's granted flag and posts WhatsStatusWaWbChangeEvent on RxBus. If
 * checkStatusAccess then finds no access, OpenUriPermissionActivity is launched with a reqType
 * extra, and LaunchResultCallback posts the event again on RESULT_OK. The stored status type is
 * the state shared by the header, both popups and the access check.
 */
package com.cydalin.wutsapper.android.activity.function

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import cn.cydalin.whatsstatus.WhatsStatusFragment
import cn.cydalin.whatsstatus.beans.WhatsStatusWaWbChangeEvent
import cn.cydalin.whatsstatus.utils.WhatsStatusesUtil
import cn.cydalin.whatsstatus.views.StatusMenuPopupWindows

import com.connection.R
import com.cydalin.wutsapper.android.view.WAWBGBAppMenuPopupWindows

import java.io.File

import kotlinx.android.synthetic.main.wutsapper_activity_statuses.*

import mt.cydalin.baselibrary.activity.OpenUriPermissionActivity
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.base.ILaunchActivityResultCallback
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.TransAppUtil
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class WAStatusesActivity : BaseActivity() {

    /**
     * This is registered right before each launch of OpenUriPermissionActivity. Only RESULT_OK
     * posts the change event; any other result posts nothing.
     */
    class LaunchResultCallback : ILaunchActivityResultCallback {
        override fun onResult(
            resultCode: Int,
            data: Intent?
        ) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                RxBus.getInstance().post(WhatsStatusWaWbChangeEvent())
            }
        }
    }

    override fun layoutId(): Int = R.layout.wutsapper_activity_statuses

    /**
     * Both are built in initData and used by click listeners set in initView. Because they are
     * lateinit, touching them before initData has run would throw.
     */
    private lateinit var statusMenu: StatusMenuPopupWindows
    private lateinit var appChooseMenu: WAWBGBAppMenuPopupWindows

    // Access is granted by storage permission or by any persisted statuses / media folder uri
    private fun checkStatusAccess(): Boolean {
        // With storage permission, the uri lookups are skipped and access counts as granted at
        // once.
        if (!hasStoragePermission()) {
            val wnewUri = DocumentFileHelper.getNewWhatsAppStatusesUri(
                UIUtils.getContext(),
                SaveUtils.getListenerWhatsStatusType()
            )
            val wUri = DocumentFileHelper.getOldWhatsAppStatusesUri(
                UIUtils.getContext(),
                SaveUtils.getListenerWhatsStatusType()
            )

            // Either statuses uri, new or old, for the stored type is enough. The Android media
            // uri decides only when both of them are null.
            if(wnewUri==null && wUri==null ) {
                val android = DocumentFileHelper.getAndroidMediaUri(UIUtils.getContext())
                if(android==null) {
                    KLog.d(" no permission")
                    return false
                }
            }
        }

        // Reaching here also marks WhatsStatusFragment as permitted, which restores the flag that
        // chooseApp resets.
        WhatsStatusFragment.setPermissionGranted(true)
        return true
    }

    override fun initData() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.contentLayout, WhatsStatusFragment.newInstance(), UIUtils.getString(R.string.status_saver))
            .commit()

        appChooseMenu = WAWBGBAppMenuPopupWindows(object : WAWBGBAppMenuPopupWindows.OnAppMenuClickListener {
            override fun chooseApp( type: Int) {
                    tvAppChoose.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        TransAppUtil.getAppLogo(type),
                        0, R.drawable.wutsapper_ic_app_choose_draw_down, 0
                    )
                    // The flag is reset first, and checkStatusAccess below sets it back to true
                    // only if access exists for the new type.
                    WhatsStatusFragment.setPermissionGranted(false)
                    KLog.d(TAG, "trans app is WhatsApp?： ${FileUtils.getStatusesAppName(type)}")
                    SaveUtils.saveListenerWhatsStatusType( type)
                    // The event is posted before the access check, so it goes out even when a
                    // folder grant is still needed. A successful grant then posts it a second time
                    // through LaunchResultCallback.
                    RxBus.getInstance().post(WhatsStatusWaWbChangeEvent())

                    if (!checkStatusAccess()) {
                        val intent = Intent(getContext(), OpenUriPermissionActivity::class.java)
                            // With storage permission, an existing android11BelowNewDirPath gives
                            // app_new_uri, and otherwise type 2 gives app_gb_whatsapp_uri and
                            // other types give app_old_uri. Without it, an existing
                            // android11BelowOldDirPath gives the gb or old value by the same type
                            // test, and otherwise app_new_uri. For example, no permission, old dir
                            // present and type 2 yields app_gb_whatsapp_uri.
                            if (hasStoragePermission()) {
                                if(File(WhatsStatusesUtil.android11BelowNewDirPath).exists()) {
                                    intent.putExtra("reqType", "app_new_uri")
                                } else {
                                    if (type == 2) {
                                        intent.putExtra("reqType", "app_gb_whatsapp_uri")
                                    } else {
                                        intent.putExtra("reqType", "app_old_uri")
                                    }
                                }
                            } else {
                                if(File(WhatsStatusesUtil.android11BelowOldDirPath).exists()) {
                                    if (type == 2) {
                                        intent.putExtra("reqType", "app_gb_whatsapp_uri")
                                    } else {
                                        intent.putExtra("reqType", "app_old_uri")
                                    }
                                } else {
                                    intent.putExtra("reqType", "app_new_uri")
                                }
                            }
                        intent.putExtra("fromStatus", true)
                        // The callback must be set before launch so that this request's result
                        // reaches LaunchResultCallback.
                        setLaunchUriPermissionCallback(LaunchResultCallback())
                        startActivitylaunch.launch(intent)
                    }
            }

            // Dismissing the popup restores the down arrow beside the stored app's logo, undoing
            // the up arrow set when it opened.
            override fun onDismiss() {
                tvAppChoose.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    TransAppUtil.getAppLogo(SaveUtils.getListenerWhatsStatusType()),
                    0, R.drawable.wutsapper_ic_app_choose_draw_down, 0
                )
            }
        })

        statusMenu = StatusMenuPopupWindows(object : StatusMenuPopupWindows.OnAppMenuClickListener {
            override fun menuClick(position: Int) {
                // Positions 1, 2 and 3 open FAQ, feedback and about. Any other position, 0
                // included, does nothing.
                when (position) {
                    3 -> {
                        // This is an implicit action built from the package name, and it resolves
                        // only if some activity declares that action.
                        startActivity(Intent(UIUtils.getPackageName() + ".action.ABOUT"))
                    }
                    2 -> {
                        startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
                    }
                    1 -> {
                        openWithWeb(this@WAStatusesActivity, R.string.menu_faq, "file:////android_asset/to_ios_faq.html")
                    }
                }
            }
        })
    }

    override fun initView() {
        ivClose.setOnClickListener {
            finish()
        }

        tvTitle.text = UIUtils.getString(R.string.status_saver)

        tvAppChoose.setOnClickListener {
            appChooseMenu.showPopupWindow(tvAppChoose, SaveUtils.getListenerWhatsStatusType())
            tvAppChoose.setCompoundDrawablesRelativeWithIntrinsicBounds(
                TransAppUtil.getAppLogo(SaveUtils.getListenerWhatsStatusType()),
                0, R.drawable.wutsapper_ic_app_choose_draw_up, 0
            )
        }
        // Initial header state: the stored app's logo with a down arrow.
        tvAppChoose.setCompoundDrawablesRelativeWithIntrinsicBounds(
            TransAppUtil.getAppLogo(SaveUtils.getListenerWhatsStatusType()),
            0, R.drawable.wutsapper_ic_app_choose_draw_down, 0
        )

        ivMenu.setOnClickListener {
            statusMenu.showPopupWindow(ivMenu)
        }
    }
}
