/*
 * Base class for view-binding activities that keeps the toolbar options menu in step with login
 * state. onCreate subscribes to LoginEvent on RxBus. Each event rebuilds the menu through
 * invalidateOptionsMenu and passes the login flag to the userStatusChange hook, and onDestroy
 * unregisters the subscription. onCreateOptionsMenu chooses between three menus: a
 * deleted-messages menu, a user-center menu when a wsid is present, or an about/FAQ/feedback menu.
 * It sets the toolbar overflow icon to match. Subclasses shape the menu through getMainMenuId and
 * showSignAction.
 */
package com.ws.socialtransfer.activity.base

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.cydalin.userinfo.activity.UserCenterActivity
import io.reactivex.disposables.Disposable
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.base.IBaseConnectImpl
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.basevb.BasevbActivity
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

abstract class AppBasevbActivity<VB : ViewBinding> : BasevbActivity<VB>(),
    IBaseConnectImpl {
    private var showDeletedMenu = false
    private lateinit var loginDisposable: Disposable
    /**
     * Returning 0 gives no main menu. Any id other than the default is not inflated by
     * onCreateOptionsMenu.
     */
    open fun getMainMenuId() = R.menu.wutsapper_menu_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The disposable is kept so onDestroy can unregister it. invalidateOptionsMenu makes
        // Android call onCreateOptionsMenu again, which rereads isHasWsid and picks the matching
        // menu.
        loginDisposable = RxBus.getInstance().register(LoginEvent::class.java, {
            KLog.d("login change")
            invalidateOptionsMenu()
            userStatusChange(it.isLogin)
        })
    }

    /**
     * Hook called after each LoginEvent with its isLogin value, once the menu has been
     * invalidated. It does nothing by default.
     */
    open fun userStatusChange(isLogin: Boolean) {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val mainMenuId = getMainMenuId()
        // The deleted-messages menu takes priority over any main menu id. A main menu id of 0
        // inflates nothing here.
        when {
            showDeletedMenu -> {
                mToolbar?.overflowIcon = ContextCompat.getDrawable(this, R.mipmap.icon_toolbar_menu)
                inflateDeletedMenu(menu, menuInflater)
            }
            mainMenuId != 0 -> {
                // Only the default main menu, with showSignAction true, gets items here. Any other
                // non-zero id passes through without inflating anything in this method.
                if (mainMenuId == R.menu.wutsapper_menu_main && showSignAction()) {
                    if (AppKeyAndIdConfig.getInstance().isHasWsid) {
                        mToolbar?.overflowIcon =
                            ContextCompat.getDrawable(this, R.drawable.wutsapper_ic_icon_user_center)
                        menuInflater.inflate(mainMenuId, menu)
                        menu.findItem(R.id.action_user_center).setOnMenuItemClickListener {
                            startActivity(Intent(this, UserCenterActivity::class.java))
                            true
                        }
                    } else {
                        mToolbar?.overflowIcon =
                            ContextCompat.getDrawable(this, R.mipmap.icon_toolbar_menu)
                        menuInflater.inflate(R.menu.wutsapper_menu_no_wsid, menu)
                        menu.findItem(R.id.action_about).setOnMenuItemClickListener {
                            // Builds an implicit intent whose action is the app package name plus
                            // a suffix. The same pattern is used for the feedback item.
                            startActivity(Intent(UIUtils.getPackageName() + ".action.ABOUT"))
                            true
                        }
                        menu.findItem(R.id.action_faq).setOnMenuItemClickListener {
                            // Opens a bundled asset page in the web view helper, titled with the
                            // FAQ string.
                            openWithWeb(
                                this, R.string.menu_faq,
                                "file:////android_asset/to_ios_faq.html"
                            )
                            true
                        }
                        menu.findItem(R.id.action_feedback).setOnMenuItemClickListener {
                            startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
                            true
                        }

                    }

                }
            }
        }
        // The superclass result decides the return value after the items have been inflated above.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops login events from reaching a destroyed
        // activity. Because loginDisposable is lateinit, this relies on onCreate having run.
        RxBus.getInstance().unregister(loginDisposable)
        super.onDestroy()
    }


    private fun inflateDeletedMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_whats_deleted, menu)
        menu.findItem(R.id.deleted_about).setOnMenuItemClickListener {
            startActivity(Intent(UIUtils.getPackageName() + ".action.ABOUT"))
            true
        }
        menu.findItem(R.id.deleted_faq).setOnMenuItemClickListener {
            this.openWithWeb(
                this, R.string.menu_faq,
                "file:////android_asset/faq_whats_deleted.html"
            )
            true
        }
        menu.findItem(R.id.deleted_feedback).setOnMenuItemClickListener {
            startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
            true
        }
        val resetPermission = menu.findItem(R.id.deleted_restart)
        // The restart item, which opens notification-listener settings, is visible only when the
        // whats_deleted preferences have show_first_guide set to true. It stays hidden when the
        // key is missing.
        resetPermission.isVisible = this.getSharedPreferences("whats_deleted", MODE_PRIVATE)
            .getBoolean("show_first_guide", false)
        resetPermission.setOnMenuItemClickListener {
            startActivity(Intent().apply {
                action = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
            })
            true
        }
    }

    /**
     * These members are final passthroughs to the IBaseConnectImpl defaults, so subclasses cannot
     * change them. baseActivity below simply returns this activity.
     */
    final override val battery: Float get() = super.battery

    /**
     * Subclasses return false to skip the login-aware menu even when they use the default menu id.
     */
    open fun showSignAction() = true

    final override fun sendReportToAnd(crashType: String, reportTitle: String, reportDetail: String) {
        super.sendReportToAnd(crashType, reportTitle, reportDetail)
    }

    final override val baseActivity: IBaseActivity get() = this
}
