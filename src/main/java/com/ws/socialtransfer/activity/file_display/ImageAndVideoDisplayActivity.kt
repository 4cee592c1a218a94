/*
 * Shows a full-screen, swipeable pager of photos and videos, starting at the page given by the
 * "selectPosition" intent extra. The items are not passed in the intent. They are read from
 * ImageAndVideoListActivity.getStoreInfos(), and each item becomes an ImageOrVideoFragment2 page.
 * The status bar is made transparent, and the toolbar is placed below it and kept on top of the
 * pager. hideSystemUi and showSystemUi switch between an immersive black view and the normal white
 * view with the toolbar. Each also posts a ShowTitleEvent on RxBus so that listeners can follow
 * the change.
 */
package com.ws.socialtransfer.activity.file_display

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import com.gyf.immersionbar.ImmersionBar
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AppBaseActivity
import com.ws.socialtransfer.bean.MsgStoreInfoBean
import kotlinx.android.synthetic.main.to_ios_activity_image_and_video_display.*
import mt.cydalin.baselibrary.bean.events.ShowTitleEvent
import mt.cydalin.baselibrary.utils.RxBus
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.widget.ZoomPagerTransformer

/**
 * 照片和视频的展示页
 */
class ImageAndVideoDisplayActivity : AppBaseActivity() {

    /**
     * This returns false, and initData sets up the status bar itself with ImmersionBar.
     */
    override fun isInitStatusBar(): Boolean {
        return false
    }

    override fun layoutId(): Int {
        return R.layout.to_ios_activity_image_and_video_display
    }

    override fun getMenuResId(): Int {
        return 0
    }

    override fun initData() {
        //初始化状态栏
        immersionBar = ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .fitsSystemWindows(false)
            .navigationBarEnable(true)
        immersionBar.init()
        // fitsSystemWindows(false) lets content draw under the status bar, so the toolbar is
        // pushed down by the status bar height plus px2dip(1).
        toolbar.setPadding(0, UIUtils.statusbarheight + UIUtils.px2dip(1), 0, 0)
        // Moves the toolbar to the top of the drawing order in viewDisplay, so the pager pages
        // never cover it.
        viewDisplay.bringChildToFront(toolbar)

        // If the extra is missing, the viewer opens on the first item, index 0.
        val selectPosition = intent.getIntExtra("selectPosition", 0)
        // If the shared list is null, no adapter is set and the pager stays empty. selectPosition
        // is applied only when a list exists.
        ImageAndVideoListActivity.getStoreInfos()?.let {
            viewpager.adapter = ImageAndVideoPagerAdapter(it, this@ImageAndVideoDisplayActivity)
            viewpager.setCurrentItem(selectPosition, false)
        }
        // Keeps up to five pages on each side of the current page alive, so nearby media are ready
        // when the user swipes.
        viewpager.offscreenPageLimit = 5
        // In the last argument, 0 is View.LAYER_TYPE_NONE, so no extra hardware layer is used for
        // the zoom transform.
        viewpager.setPageTransformer(false, ZoomPagerTransformer(), 0)
    }

    override fun initView() {
        initToolBar(this, UIUtils.getString(R.string.blank))
    }

    inner class ImageAndVideoPagerAdapter(
        private val mList: List<MsgStoreInfoBean>,
        fragmentActivity: FragmentActivity
    ) : FragmentStatePagerAdapter(fragmentActivity.supportFragmentManager) {

        override fun getItem(position: Int): Fragment {
            // position always comes from the pager within 0 until getCount(), so this index stays
            // in range of mList.
            val item = mList[position]
            return ImageOrVideoFragment2.newInstance(
                item.filePath,
                item.fileUri,
                item.isVideo(),
                item.media_type
            )
        }

        override fun getCount(): Int = mList.size
    }

    /**
     * On Android R and later, the view's windowInsetsController is used, and nothing is hidden if
     * it is null. Older versions switch the window to FLAG_FULLSCREEN.
     */
    fun hideSystemUi() {
        mToolbar?.visibility = View.GONE
        viewpager.setBackgroundColor(Color.BLACK)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            viewpager.windowInsetsController?.hide(WindowInsetsCompat.Type.statusBars())
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        // false tells RxBus subscribers that the title should now be hidden.
        RxBus.getInstance().post(ShowTitleEvent(false))
    }

    fun showSystemUi() {
        mToolbar?.visibility = View.VISIBLE
        viewpager.setBackgroundColor(Color.WHITE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            viewpager.windowInsetsController?.show(WindowInsetsCompat.Type.statusBars())
        } else {
            // Before Android R, the status bar is brought back with window flags, not with the
            // insets controller.
            window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }
        // true tells RxBus subscribers to show the title again, which pairs with the event in
        // hideSystemUi.
        RxBus.getInstance().post(ShowTitleEvent(true))
    }
}
