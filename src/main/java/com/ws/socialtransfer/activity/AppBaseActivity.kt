/*
 * Base activity for screens with the app's toolbar menu: it chooses which menu to inflate and
 * wires each item to open another screen. onCreate subscribes to LoginEvent on RxBus, and each
 * event rebuilds the options menu and then calls userStatusChange. onDestroy drops that
 * subscription. onCreateOptionsMenu picks one of three menus: the deleted-messages menu when
 * whatsDeletedMode is set, or otherwise, for the main menu resource, either the user-center menu
 * when the config has a ws id or the about, FAQ and feedback menu. Subclasses steer the choice
 * through getMenuResId and showSignAction.
 */
package com.ws.socialtransfer.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.content.ContextCompat
import com.cydalin.userinfo.activity.UserCenterActivity
import io.reactivex.disposables.Disposable
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.base.BaseActivity
import mt.cydalin.baselibrary.base.IBaseConnectImpl
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.bean.LoginEvent
import mt.cydalin.baselibrary.config.AppKeyAndIdConfig
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 需要登录菜单项的 Activity 公共基类
 * 控制菜单动态显示
 */
abstract class AppBaseActivity : BaseActivity(), IBaseConnectImpl {

    /**
     * Assigned in onCreate and released in onDestroy, which relies on onCreate having run first.
     */
    private lateinit var loginDisposable: Disposable

    /**
     * When true, onCreateOptionsMenu shows the deleted-messages menu instead of the main one.
     */
    private var whatsDeletedMode = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        loginDisposable = RxBus.getInstance().register(LoginEvent::class.java) {
            KLog.d("login change")
            // Makes the system call onCreateOptionsMenu again, so the menu matches the new login
            // state.
            invalidateOptionsMenu()
            userStatusChange(it.isLogin)
        }
    }

    override val baseActivity: IBaseActivity get() = this

    /**
     * Only R.menu.wutsapper_menu_main gets items here; any other id, including 0, leaves the menu
     * empty unless the subclass fills it.
     */
    open fun getMenuResId(): Int {
        return R.menu.wutsapper_menu_main
    }

    /**
     * Returning false leaves the main menu empty.
     */
    open fun showSignAction(): Boolean {
        return true
    }

    /**
     * Called with the event's isLogin value after each login change, once the menu has been
     * invalidated; the default does nothing.
     */
    open fun userStatusChange(loginRet: Boolean) {

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuResId = getMenuResId()

        if (whatsDeletedMode) {
            mToolbar?.overflowIcon =
                ContextCompat.getDrawable(this, R.mipmap.icon_toolbar_menu)
            menuInflater.also {
                inflateWhatsDeletedMenu(menu, it)
            }
        } else {
            if (menuResId != 0 && menuResId == R.menu.wutsapper_menu_main) {
                if (showSignAction()) {
                    // With a ws id, the overflow shows the user-center icon, and that item opens
                    // UserCenterActivity; returning true consumes the click.
                    if (AppKeyAndIdConfig.getInstance().isHasWsid) {
                        mToolbar?.overflowIcon = ContextCompat.getDrawable(
                            this, R.drawable.wutsapper_ic_icon_user_center
                        )
                        menuInflater.inflate(menuResId, menu)
                        menu.findItem(R.id.action_user_center).setOnMenuItemClickListener {
                            val intent = Intent(this, UserCenterActivity::class.java)
                            startActivity(intent)
                            true
                        }
                    } else {
                        mToolbar?.overflowIcon =
                            ContextCompat.getDrawable(this, R.mipmap.icon_toolbar_menu)
                        // Without a ws id, this fixed menu is inflated in place of menuResId.
                        menuInflater.inflate(R.menu.wutsapper_menu_no_wsid, menu)
                        menu.findItem(R.id.action_about).setOnMenuItemClickListener {
                            // Implicit action made from the package name plus ".action.ABOUT";
                            // Android throws ActivityNotFoundException if no activity handles it.
                            val intent =
                                Intent(
                                    UIUtils.getPackageName() +
                                            ".action.ABOUT"
                                )
                            startActivity(intent)
                            true
                        }
                        menu.findItem(R.id.action_faq).setOnMenuItemClickListener {
                            // Shows the bundled FAQ asset page, titled with menu_faq.
                            openWithWeb(
                                this,
                                R.string.menu_faq,
                                "file:////android_asset/to_ios_faq.html"
                            )
                            true
                        }

                        menu.findItem(R.id.action_feedback).setOnMenuItemClickListener {
                            val intent =
                                Intent(
                                    UIUtils.getPackageName() +
                                            ".action.FEEDBACK"
                                )
                            startActivity(intent)
                            true
                        }

                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }


    private fun inflateWhatsDeletedMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_whats_deleted, menu)
        menu.findItem(R.id.deleted_about).setOnMenuItemClickListener {
            openAboutWhatsDeleted(it)
        }
        menu.findItem(R.id.deleted_faq).setOnMenuItemClickListener {
            openFaqWhatsDeleted(it)
        }
        menu.findItem(R.id.deleted_feedback).setOnMenuItemClickListener {
            openFeedbackWhatsDeleted(it)
        }
        // The restart item is shown only when the "whats_deleted" preferences hold
        // show_first_guide as true; if the key is missing, the default of false hides it.
        menu.findItem(R.id.deleted_restart).also {
            var stp = getSharedPreferences(
                "whats_deleted", MODE_PRIVATE
            )
            it.isVisible = stp.getBoolean("show_first_guide", false)
            it.setOnMenuItemClickListener {
                openNotificationSettings(it)
            }
        }
    }

    private fun openNotificationSettings(it: MenuItem): Boolean {
        val settings = Intent()
        // Opens the system screen where the user grants notification-listener access.
        settings.action = Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS
        startActivity(settings)
        return true
    }

    private fun openFeedbackWhatsDeleted(it: MenuItem): Boolean {
        val intent = Intent(
            UIUtils.getPackageName() +
                    ".action.FEEDBACK"
        )
        startActivity(intent)
        return true
    }

    private fun openFaqWhatsDeleted(it: MenuItem): Boolean {

        openWithWeb(
            this,
            R.string.menu_faq,
            "file:////android_asset/faq_whats_deleted.html"
        )
        return true
    }

    private fun openAboutWhatsDeleted(it: MenuItem): Boolean {
        val intent = Intent(
            UIUtils.getPackageName() +
                    ".action.ABOUT"
        )
        startActivity(intent)
        return true
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, so no LoginEvent reaches the menu of a destroyed
        // activity.
        RxBus.getInstance().unregister(loginDisposable)
        super.onDestroy()
    }
}
