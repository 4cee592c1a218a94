/*
 * Shows the screen for choosing how to connect to a computer, either by OTG cable or through the
 * desktop applet. initView fills in the title and description texts, calls
 * FileUtils.saveIosBackupDir and records a page view. It then wires both option buttons to a
 * shared touch listener and to click handlers. The touch listener shrinks a button while it is
 * pressed and restores it on release. Each click handler waits 200 ms, then, on the main
 * dispatcher, logs an analytics event and starts the activity for that option.
 */
package com.ws.wutsandroid.activity

import tracking.AnalyticsTracker
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ws.wutsandroid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.UIUtils
import mt.cydalin.baselibrary.utils.klog.KLog

//连接电脑选择界面
class ToAndSelectTransTypeActivity : AppToAndBaseActivity() {
    override fun layoutId(): Int {
        return R.layout.to_and_activity_select_type
    }

    /**
     * The keyframes 1.0, 0.97, 0.97, 0.97 are spaced evenly over 120 ms, so the view reaches 97%
     * after about 40 ms and holds there for the remaining 80 ms.
     */
    private fun animationScale(view: View) {
        val scaleX: ObjectAnimator = ObjectAnimator.ofFloat(view, "ScaleX", 1.0f, 0.97f, 0.97f, 0.97f)
        val scaleY: ObjectAnimator = ObjectAnimator.ofFloat(view, "ScaleY", 1.0f, 0.97f, 0.97f, 0.97f)
        val set = AnimatorSet()
        set.playTogether(scaleX, scaleY)
        set.setDuration(120).start()
    }

    /**
     * Mirrors animationScale: the view returns to full size after about 40 of the 120 ms and stays
     * there.
     */
    private fun animationScaleUp(view: View) {
        val scaleX: ObjectAnimator = ObjectAnimator.ofFloat(view, "ScaleX", 0.97f, 1.0f, 1.0f, 1.0f)
        val scaleY: ObjectAnimator = ObjectAnimator.ofFloat(view, "ScaleY", 0.97f, 1.0f, 1.0f, 1.0f)
        val set = AnimatorSet()
        set.playTogether(scaleX, scaleY)
        set.setDuration(120).start()
    }

    override fun initView() {
        KLog.d(TAG, "initView incoming and AppVersion: ${UIUtils.versionName}")
        //1 initToolbar
        val title = UIUtils.getString(R.string.conncet_device)
        initToolBar(this, title)

        val selectTitle = findViewById<TextView>(R.id.select_connect_title)
        selectTitle.setText(UIUtils.getString(R.string.select_connect_title))


        val selectOtgDescription = findViewById<TextView>(R.id.select_connect_otg_description)
        selectOtgDescription.setText(UIUtils.getString(R.string.select_connect_otg_description))

        val selectDesktopDescription = findViewById<TextView>(R.id.select_connect_desktop_description)
        selectDesktopDescription.setText(UIUtils.getString(R.string.select_connect_desktop_description))

        //2 建立ios文件存储目录
        FileUtils.saveIosBackupDir()
        //3 page view
        AnalyticsTracker.trackerInstance.trackPageView()
        //4 init listener
        val btnOtgCable = findViewById<LinearLayout>(R.id.btn_otg_cable)
        // The 200 ms delay is longer than the 120 ms scale-back animation, so that animation
        // finishes before the next screen opens. withContext(Dispatchers.Main) runs the navigation
        // on the main thread, whatever dispatcher launch uses.
        btnOtgCable.setOnClickListener {
            launch {
                delay(200)
                withContext(Dispatchers.Main) {
                    onOtgCable(it)
                }
            }
        }
        val btnDesktopApplet = findViewById<LinearLayout>(R.id.btn_desktop_applet)
        btnDesktopApplet.setOnClickListener {
            launch {
                delay(200)
                withContext(Dispatchers.Main) {
                    onDesktopApplet(it)
                }
            }
        }
        val touchListener = TabOnTouchListener()
        // Both buttons share one listener instance, which is safe because it keeps no state of its
        // own and acts only on the view passed to onTouch.
        btnOtgCable.setOnTouchListener(touchListener)
        btnDesktopApplet.setOnTouchListener(touchListener)
    }


    override fun initData() {
        KLog.e(TAG, "viewIncome initData")
    }

    //连接电脑端applet
    fun onDesktopApplet(view: View) {
        KLog.e(TAG, "onDesktopApplet: jump")
        AnalyticsTracker.trackerInstance.trackDesktopAppletClick()
        startActivity(Intent(context, ToAndTransDataFromDesktopActivity::class.java))
    }

    //连接otg cable
    fun onOtgCable(view: View) {
        AnalyticsTracker.trackerInstance.trackOtgCableClick()
        KLog.e(TAG, "onOtgCable: jump")
        // The is_can_connect extra is always set to true on this path.
        startActivity(Intent(context, ConnectToAndActivity::class.java).apply {
            putExtra("is_can_connect", true)
        })
    }

    inner class TabOnTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    animationScale(v)
                }
                // The release or a cancel scales the view back from the 0.97 set on ACTION_DOWN.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    animationScaleUp(v)
                }
            }
            // Returning false leaves the touch event unconsumed, so the click listeners set in
            // initView still fire after the animation starts.
            return false
        }
    }


}
