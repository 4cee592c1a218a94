/*
 * Hosts a ViewPager2 with user swiping turned off. Its only page is a BillingActivity instance
 * kept in fragmentListDataPay, and back presses and activity results are forwarded to whichever
 * page is current. lazyLoad and onFragmentCallback reset waitCount and call setArgumentToPage,
 * which polls that page until its view is prepared and then passes it arguments on the UI thread.
 */
package com.ws.socialtransfer.activity.step_home

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.billing.BillingActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.klog.KLog

class StepPayFragment() : BaseFragment() {
    var isRecycled: Boolean = false
    private var type_id: Long = 122232

    constructor(type_id: Long) : this() {
        this.type_id = type_id
    }

    fun setPage(index: Int) {
        val viewPager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        // Indexes at or past the adapter's count are ignored, so with one page setPage(1) returns
        // at once; adapter!! throws if called before initData sets the adapter.
        if (index >= viewPager.adapter!!.itemCount) return
        if (viewPager.currentItem != index) {
            // Passing false jumps straight to the page without a smooth scroll.
            viewPager.setCurrentItem(index, false)
        }
    }

    private val fragmentListDataPay: ArrayList<IBaseFragment> = arrayListOf()
    /**
     * This retry counter is shared by every setArgumentToPage chain, and callers reset it to 0
     * before starting a new delivery.
     */
    var waitCount = 0

    // Polls every 150 ms until the page's view is ready (or 20 retries), then hands it the arguments.
    fun setArgumentToPage(fragment: IBaseFragment, arg: Bundle?) {
        launch {
            delay(150L)
            val success = fragment.isViewPrepareFinish
            // After 20 failed polls the arguments are delivered anyway, whether or not the page's
            // view is ready.
            if (success || waitCount >= 20) {
                activity?.runOnUiThread {
                    fragment.setUIArguments(arg)
                }
            } else {
                waitCount++
                KLog.e(getTAG(), "Wait_Time $waitCount")
                // From the second retry on, the pager is forced back to page 0, on the main
                // dispatcher because it touches views.
                if (waitCount > 1) {
                    withContext(Dispatchers.Main) {
                        setPage(0)
                    }
                }
                delay(150L)
                // Each retry starts a new coroutine that waits 150 ms more, so a retry costs about
                // 300 ms and 20 retries about 6 s.
                setArgumentToPage(fragment, arg)
            }

        }
    }

    override fun getTypeId(): Long {
        return type_id
    }

    override fun initData() {

        demoCollectionAdapter = DemoCollectionAdapter(this)
        // Pages change only through setPage, never by swiping.
        requireView().findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = demoCollectionAdapter
    }

    override fun initView() {
        fragmentListDataPay.add(BillingActivity())
    }


    override fun layoutId(): Int {
        return R.layout.to_ios_fragment_home
    }

    override fun lazyLoad(view: View) {
        waitCount = 0
        setArgumentToPage(fragmentListDataPay[0], null)
    }

    private lateinit var demoCollectionAdapter: DemoCollectionAdapter

    inner class DemoCollectionAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int = fragmentListDataPay.size

        override fun createFragment(position: Int): Fragment {

            // This returns the stored instance itself, cast to Fragment, instead of building a new
            // one.
            return fragmentListDataPay[position] as Fragment
        }
    }

    override fun onBackPress(): Boolean {
        return view?.findViewById<ViewPager2>(R.id.viewPager)
            ?.run {
                // The current page decides; the base handler runs only when the view is gone.
                fragmentListDataPay[currentItem].onBackPress()
            } ?: super.onBackPress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        return view?.findViewById<ViewPager2>(R.id.viewPager)?.run {
            // The ?: Unit covers only a missing view.
            fragmentListDataPay[currentItem].onActivityResult(requestCode, resultCode, data)
        } ?: Unit
    }

    companion object {
        @JvmStatic
        fun newInstance(type_id: Long) =
            StepPayFragment(type_id).apply {
                arguments = Bundle().apply {

                }
            }
    }

    override fun onDestroyView() {
        // The flag is set before super, so it is already true while the base class tears down the
        // view.
        isRecycled = true
        super.onDestroyView()
    }

    fun onFragmentCallback(page: AllStepActivity.StepPage, e: Any) {
        view?.findViewById<ViewPager2>(R.id.viewPager)
            ?: run {
                // Callbacks that arrive after the view is destroyed are logged and dropped.
                KLog.d(getTAG(), "VIEW HAD bean destroy")
                return
            }
        when (page) {
            AllStepActivity.StepPage.Billing -> {
                setPage(0)
                waitCount = 0
                // Only Billing is handled, and a non-Bundle e becomes null arguments through as?.
                setArgumentToPage(fragmentListDataPay[0], e as? Bundle)
            }
            else -> {}
        }
    }
}
