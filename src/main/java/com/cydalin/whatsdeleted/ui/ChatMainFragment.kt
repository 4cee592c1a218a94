/*
 * Hosts the deleted-messages home: a two-page ViewPager2 of chats and media, kept in step with a
 * TabLayout in both directions. Toolbar menu items become edit actions posted on RxBus as
 * EditChatBean for page 0 or EditMediaBean for page 1, so only the shown list reacts. Leaving a
 * tab posts QUIT_EDIT_STATUS to that tab's list. A preference flag opens the setup screen once,
 * and onResume shows the setup banner while notification access is off.
 */
package com.cydalin.whatsdeleted.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.cydalin.whatsdeleted.R
import com.cydalin.whatsdeleted.bean.EditChatBean
import com.cydalin.whatsdeleted.bean.EditMediaBean
import com.google.android.material.tabs.TabLayout
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.utils.PermissionUtil
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.UIUtils

/**
 * Home of the deleted-messages recorder: the recorded chats and the media of deleted messages in
 * two tabs, with search, the edit actions of the shown tab and the setup of notification access.
 * On the first visit it opens the setup screen.
 */
class ChatMainFragment : BaseFragment() {

    companion object {
        private const val PREFS = "whats_deleted"
        private const val KEY_FIRST_GUIDE = "show_first_guide"

        fun newInstance(): ChatMainFragment = ChatMainFragment()
    }

    /**
     * Each page is a factory, so FragmentStateAdapter gets a fresh fragment whenever it asks. The
     * order, chats then media, matches the page numbers that postEdit and the share item test.
     */
    private val pages = listOf<() -> Fragment>({ ChatFragment.createInstance() }, { MediaFragment.newInstance() })

    override fun layoutId(): Int = R.layout.fragment_chat_main

    override fun initView() {
        val root = requireView()
        val pager = root.findViewById<ViewPager2>(R.id.deleted_pager)
        val tabs = root.findViewById<TabLayout>(R.id.deleted_tabs)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = pages.size
            override fun createFragment(position: Int): Fragment = pages[position]()
        }
        // Only the first tab is added as selected, matching the pager's initial page 0.
        tabs.addTab(tabs.newTab().setText(R.string.deleted_tab_chats), true)
        tabs.addTab(tabs.newTab().setText(R.string.deleted_tab_media))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The pager jumps without animation.
                pager.setCurrentItem(tab.position, false)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // The tab being left ends its list's edit mode, so no selection stays active on a
                // page that is no longer shown.
                quitEdit(tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The guard skips select when the tab already matches, for example after a tab tap
                // has just moved the pager.
                if (tabs.selectedTabPosition != position) {
                    tabs.getTabAt(position)?.select()
                }
            }
        })
        root.findViewById<Button>(R.id.btn_deleted_setup).setOnClickListener {
            PermissionActivity.startActivity(requireContext())
        }
        setupToolbar(root.findViewById(R.id.deleted_toolbar), pager)
    }

    override fun initData() {
        val prefs = requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag reads false until it is first written, so the setup screen opens only on the
        // first visit. The flag is saved before the screen starts.
        if (!prefs.getBoolean(KEY_FIRST_GUIDE, false)) {
            prefs.edit().putBoolean(KEY_FIRST_GUIDE, true).apply()
            PermissionActivity.startActivity(requireContext())
        }
    }

    override fun lazyLoad(view: View) {
    }

    override fun onResume() {
        super.onResume()
        // The banner stays until notification access is on.
        view?.findViewById<LinearLayout>(R.id.ll_deleted_setup)?.visibility =
            if (PermissionUtil.isNotifyListenEnabled(requireContext())) View.GONE else View.VISIBLE
    }

    private fun setupToolbar(toolbar: Toolbar, pager: ViewPager2) {
        toolbar.title = getString(R.string.deleted_title)
        toolbar.inflateMenu(R.menu.menu_deleted_main)
        // Both menus are inflated into the same toolbar, and their items share this one click
        // listener.
        toolbar.inflateMenu(R.menu.menu_whats_deleted)
        toolbar.setOnMenuItemClickListener {
            // Unknown item ids leave processed false, so the toolbar reports the click as not
            // handled.
            var processed = true
            when (it.itemId) {
                R.id.deleted_search -> startActivity(Intent(requireContext(), ChatSearchActivity::class.java))
                R.id.deleted_select_all -> postEdit(pager.currentItem, EditChatBean.ActionType.SECELCT_ALL, EditMediaBean.ActionType.SECELCT_ALL)
                R.id.deleted_select_none -> postEdit(pager.currentItem, EditChatBean.ActionType.SECELCT_NONE, EditMediaBean.ActionType.SECELCT_NONE)
                R.id.deleted_delete -> postEdit(pager.currentItem, EditChatBean.ActionType.DELETE_SECELCT, EditMediaBean.ActionType.DELETE_SECELCT)
                R.id.deleted_share -> {
                    // Sharing is offered only for the media page. On the chat page the item does
                    // nothing but still counts as handled.
                    if (pager.currentItem == 1) {
                        RxBus.getInstance().post(EditMediaBean().apply { actionType = EditMediaBean.ActionType.SHARE_MEDIA })
                    }
                }
                // Feedback and about are opened through implicit intent actions built from the
                // app's package name.
                R.id.deleted_feedback -> startActivity(Intent(UIUtils.getPackageName() + ".action.FEEDBACK"))
                R.id.deleted_about -> startActivity(Intent(UIUtils.getPackageName() + ".action.ABOUT"))
                R.id.deleted_faq -> openWithWeb(requireActivity(), R.string.menu_faq, "file:////android_asset/faq_whats_deleted.html")
                // Opens the system notification listener settings, where access for the recorder
                // can be switched off and on.
                R.id.deleted_restart -> startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                else -> processed = false
            }
            processed
        }
    }

    /** Sends the edit action to the list of the shown tab (0 chats, 1 media). */
    private fun postEdit(page: Int, chatAction: EditChatBean.ActionType, mediaAction: EditMediaBean.ActionType) {
        // Any page other than 0 is treated as the media page.
        if (page == 0) {
            RxBus.getInstance().post(EditChatBean().apply { actionType = chatAction })
        } else {
            RxBus.getInstance().post(EditMediaBean().apply { actionType = mediaAction })
        }
    }

    private fun quitEdit(page: Int) {
        postEdit(page, EditChatBean.ActionType.QUIT_EDIT_STATUS, EditMediaBean.ActionType.QUIT_EDIT_STATUS)
    }
}
