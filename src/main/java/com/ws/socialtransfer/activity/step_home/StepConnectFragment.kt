/*
 * Hosts a ViewPager2 with three child pages in fixed order: type selection, connect and
 * prepare-data. initView fills the page list and initData then attaches an adapter that reads it,
 * so initView must run first. onFragmentCallback maps a StepPage to a page index, jumps there and
 * hands a Bundle to that page. Delivery polls until the page's view is ready. Back presses and
 * activity results are forwarded to whichever page is current.
 */
package com.ws.socialtransfer.activity.step_home

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.ConnectActivity
import com.ws.socialtransfer.activity.step_childs.PrepareDataActivity
import com.ws.socialtransfer.activity.step_childs.SelectTransTypeActivity

import kotlinx.android.synthetic.main.to_ios_fragment_home.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.klog.KLog

/**
 * 总连接
 */
class StepConnectFragment() : BaseFragment() {
    /**
     * Returned by getTypeId unless the secondary constructor replaces it with update_time.
     */
    private var type_id: Long = 122233
    private var isRecycled: Boolean = false
    override fun onDestroyView() {
        // Set once the view is torn down; setRecycled can clear it again.
        isRecycled = true
        super.onDestroyView()
    }

    fun isRecycled(): Boolean {
        return isRecycled
    }

    fun setRecycled(isRecycled: Boolean) {
        this.isRecycled = isRecycled
    }

    constructor(update_time: Long) : this() {
        type_id = update_time
    }

    /**
     * List position is the page index: 0, 1 and 2 in onFragmentCallback match the order added in
     * initView.
     */
    private val fragmentListConnect: MutableList<IBaseFragment> = ArrayList<IBaseFragment>()

    override fun getTypeId(): Long {
        return type_id
    }


    override fun layoutId(): Int {
        return R.layout.to_ios_fragment_home
    }

    override fun initView() {
        fragmentListConnect.add(SelectTransTypeActivity())  //选择方式
        fragmentListConnect.add(ConnectActivity())
        fragmentListConnect.add(PrepareDataActivity())
    }

    override fun lazyLoad(view: View) {
        // Resets the retry budget before the first page receives null arguments.
        waitCount = 0
        setArgumentToPage(fragmentListConnect[0], null)
    }


    private fun setPage(index: Int) {
        // Out-of-range indexes are ignored. The !! requires initData to have attached the adapter.
        if (viewPager.adapter!!.itemCount <= index) {
            return
        }
        if (viewPager.currentItem != index) {
            // Passing false jumps straight to the page with no scroll animation.
            viewPager.setCurrentItem(index, false)
        }

    }

    /**
     * One counter is shared by every pending delivery. A reset in onFragmentCallback also restarts
     * the count of a chain still running.
     */
    internal var waitCount = 0
    internal fun setArgumentToPage(fragment: IBaseFragment, arg: Bundle?) {
        // Each attempt waits 150 ms before checking, and a failed check waits another 150 ms
        // before retrying. So check k happens at 150 + 300k ms. The check at waitCount 20 is the
        // 21st, at about 6150 ms, and it delivers even if the view is not ready.
        launch {
            delay(150)
            if (fragment.isViewPrepareFinish || waitCount >= 20)
            // Stop waiting for the page's view after 20 retries
                activity?.run {
                    // If the fragment is detached and activity is null, nothing is delivered and
                    // no further retry is scheduled.
                    runOnUiThread {
                        fragment.setUIArguments(arg)
                    }
                }
            else {
                waitCount++
                KLog.e(getTAG(), "Wait_Time ${waitCount}")
                delay(150)
                // Each retry launches a fresh coroutine instead of looping inside this one.
                setArgumentToPage(fragment, arg)
            }
        }
    }

    inner class DemoCollectionAdapter(fragment: Fragment) : FragmentStateAdapter(fragment as Fragment) {
        override fun getItemCount(): Int = fragmentListConnect.size

        override fun createFragment(position: Int): Fragment {
            // Returns the same instance held in the list, so calls made through the list reach the
            // pages the pager shows.
            return fragmentListConnect[position] as Fragment
        }
    }

    private lateinit var demoCollectionAdapter: DemoCollectionAdapter

    override fun initData() {

        demoCollectionAdapter = DemoCollectionAdapter(this)
        // Swiping is off; pages change only through setPage.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = demoCollectionAdapter

    }

    fun onFragmentCallback(toWhichPage: AllStepActivity.StepPage, arg: Any) {

        // viewPager is a synthetic view lookup, which is null once the view is destroyed.
        if (viewPager == null) {
            KLog.d(getTAG(), "VIEW HAD bean destroy")
            return
        }
        // Any non-Bundle argument becomes null for the page.
        val tranArg = (arg as? Bundle)
        when (toWhichPage) {
            AllStepActivity.StepPage.ConnectSelect -> {
                setPage(0)
                waitCount = 0
                setArgumentToPage(fragmentListConnect[0], tranArg)
            }
            AllStepActivity.StepPage.OTGConnect -> {
                setPage(1)
                waitCount = 0
                setArgumentToPage(fragmentListConnect[1], tranArg)
            }
            AllStepActivity.StepPage.Desktop -> {
                setPage(2)
                waitCount = 0
                setArgumentToPage(fragmentListConnect[2], tranArg)
            }
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (viewPager == null) {
            return
        }
        // Only the currently shown page receives the result.
        fragmentListConnect[viewPager.currentItem].onActivityResult(requestCode, resultCode, data)
    }


    override fun onBackPress(): Boolean {
        // The visible page's boolean is returned unchanged.
        return if (viewPager != null) {
            (fragmentListConnect[viewPager.currentItem]).onBackPress()
        } else {
            super.onBackPress()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(updateTime: Long) =
            StepConnectFragment(updateTime).apply {
                // The type id is kept in a field, not in this Bundle. A fragment the system
                // re-creates through the no-arg constructor therefore falls back to 122233.
                arguments = Bundle().apply {
                }
            }

    }


}
