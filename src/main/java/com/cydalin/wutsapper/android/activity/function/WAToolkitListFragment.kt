/*
 * Shows the toolkit list with three entries, each logging a Click_Toolkit event before opening the
 * status saver, deleted-message recovery or web toolkit screen. The status saver path goes through
 * openStatusSaver, which opens WAStatusesActivity directly when hasStatusAccess finds storage
 * permission or a persisted folder uri. Otherwise it launches OpenUriPermissionActivity with
 * request code 1101. onActivityResult re-runs openStatusSaver after a RESULT_OK for that code, so
 * access is checked again before the screen opens. The toolbar is built in code, with a custom
 * title view and a FAQ/about/feedback menu.
 */
package com.cydalin.wutsapper.android.activity.function

import android.content.Intent
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import cn.cydalin.whatsstatus.WhatsStatusFragment
import cn.cydalin.whatsstatus.utils.WhatsStatusesUtil

import com.connection.R

import java.io.File

import kotlinx.android.synthetic.main.wutsapper_fragment_toolkit_list.*

import mt.cydalin.baselibrary.activity.OpenUriPermissionActivity
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.DocumentFileHelper
import mt.cydalin.baselibrary.utils.SaveUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

class WAToolkitListFragment : BaseFragment() {

    companion object {
        fun newInstance(): WAToolkitListFragment {
            return WAToolkitListFragment()
        }
    }

    override fun lazyLoad(view: View) {

    }

    override fun layoutId(): Int {
        return R.layout.wutsapper_fragment_toolkit_list
    }

    override fun initData() {
        flStatusSaver.setOnClickListener {
            sendEvent(category = "Click_Toolkit",action ="Status_Saver")
            openStatusSaver()
        }

        flDeletedRecover.setOnClickListener {
            sendEvent(category = "Click_Toolkit",action ="Deleted_Recover")
            startActivity(Intent(requireContext(), WADelRecoverToolkitActivity::class.java))
        }

        flWebToolkit.setOnClickListener {
            sendEvent(category = "Click_Toolkit",action ="WhatsApp_Web")
            startActivity(Intent(requireContext(), WAWebToolkitActivity::class.java))
        }
    }


    override fun initView() {
        setupToolbar(toolbar, R.string.whatsapp_toolkit)
    }

    /**
     * setToolbarTitle runs first because it calls removeAllViews. The overflow icon, menu and
     * navigation icon are applied afterwards, on the cleared toolbar.
     */
    private fun setupToolbar(toolbar: Toolbar, title: Int) {
        setToolbarTitle(toolbar, requireContext().getString(title))
        toolbar.overflowIcon = ContextCompat.getDrawable(requireContext(), R.mipmap.icon_toolbar_menu)
        toolbar.inflateMenu(R.menu.wutsapper_menu_no_faq)
        // The listener returns true for the three handled item ids and false for any other id,
        // leaving unhandled items to the host.
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_faq -> openWithWeb(requireActivity(), R.string.menu_faq, "file:////android_asset/to_ios_faq.html")
                R.id.action_about -> startActivity(Intent(UIUtils.getPackageName() + ".action.ABOUT"))
                R.id.action_feedback -> startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
                else -> return@setOnMenuItemClickListener false
            }
            return@setOnMenuItemClickListener true
        }
        toolbar.navigationIcon = resources.getDrawable(R.drawable.wutsapper_ic_icon16_back)
        toolbar.setNavigationOnClickListener {
            activity?.finish()
        }
    }

    private fun setToolbarTitle(toolbar: Toolbar, title: String) {
        val textView = TextView(requireContext())
        textView.setTextColor(ContextCompat.getColor(requireContext(), R.color.wutsapperColorAccent))
        textView.text = title
        textView.textSize = 20f
        textView.maxLines = 1
        textView.isSingleLine = true
        textView.maxEms = 16
        textView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        textView.fitsSystemWindows = false
        // A title longer than the 16-ems cap keeps its start and end, with an ellipsis in the
        // middle.
        textView.ellipsize = TextUtils.TruncateAt.MIDDLE
        textView.setPadding(0, 0, UIUtils.dip2Px(16), 0)

        // Clearing every child before adding means a repeated call leaves a single title view.
        toolbar.removeAllViews()
        toolbar.addView(textView)
    }


    private fun openStatusSaver() {
        if(hasStatusAccess()) {
            startActivity(Intent(requireContext(), WAStatusesActivity::class.java))
            return
        } else {
            // The reqType choice here matches chooseApp in WAStatusesActivity but reads the stored
            // type. With storage permission, the new dir gives app_new_uri, and otherwise type 2
            // gives app_gb_whatsapp_uri and other types give app_old_uri. Without it, the old dir
            // gives the gb or old value by the type test, and otherwise app_new_uri.
            val wbType = SaveUtils.getListenerWhatsStatusType()
            val intent = Intent(getActivity(), OpenUriPermissionActivity::class.java)
            if (hasStoragePermission()) {
                if (File(WhatsStatusesUtil.android11BelowNewDirPath).exists()) {
                    intent.putExtra("reqType", "app_new_uri")
                } else {
                    if (wbType == 2) {
                        intent.putExtra("reqType", "app_gb_whatsapp_uri")
                    } else {
                        intent.putExtra("reqType", "app_old_uri")
                    }
                }
            } else {
                if (File(WhatsStatusesUtil.android11BelowOldDirPath).exists()) {
                    if (wbType == 2) {
                        intent.putExtra("reqType", "app_gb_whatsapp_uri")
                    } else {
                        intent.putExtra("reqType", "app_old_uri")
                    }
                } else {
                    intent.putExtra("reqType", "app_new_uri")
                }
            }
            intent.putExtra("fromStatus", true)
            // 1101 is the request code that onActivityResult matches.
            startActivityForResult(intent,1101)
        }
    }

    // Access is granted by storage permission or by any persisted statuses / media folder uri
    private fun hasStatusAccess(): Boolean {
        // This repeats the check in WAStatusesActivity.checkStatusAccess, so a change to one
        // should be made in the other as well.
        if (!hasStoragePermission()) {
            val wnewUri = DocumentFileHelper.getNewWhatsAppStatusesUri(
                UIUtils.getContext(),
                SaveUtils.getListenerWhatsStatusType()
            )
            val wUri = DocumentFileHelper.getOldWhatsAppStatusesUri(
                UIUtils.getContext(),
                SaveUtils.getListenerWhatsStatusType()
            )

            if(wnewUri==null && wUri==null ) {
                val android = DocumentFileHelper.getAndroidMediaUri(UIUtils.getContext())
                if(android==null) {
                    KLog.d(" no permission")
                    return false
                }
            }
        }

        // As in WAStatusesActivity, a positive result also sets WhatsStatusFragment's granted flag
        // before the activity opens.
        WhatsStatusFragment.setPermissionGranted(true)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Re-running openStatusSaver checks access again instead of assuming it. If the grant
        // still gives no usable uri, the permission screen is launched once more.
        if(requestCode== 1101 && resultCode == AppCompatActivity.RESULT_OK) {
            openStatusSaver()
        }
    }
}
