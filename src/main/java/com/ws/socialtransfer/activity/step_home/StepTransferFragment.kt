/*
 * Runs a four-page step flow in a ViewPager2 that ignores swipes, so pages change only through
 * onFragmentCallback. initView fills the page list before initData attaches the adapter, and
 * initData then replays any step that arrived while the view was gone. onFragmentCallback maps a
 * step to a page index and switches to it. setArgumentToPage then polls every 150 ms until that
 * page reports its view is prepared, and only then hands it the bundle. Activity results and back
 * presses go to whichever page is current.
 */
package com.ws.socialtransfer.activity.step_home

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.ws.socialtransfer.R
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.StartTransferActivity
import com.ws.socialtransfer.activity.step_childs.TransferActivity
import com.ws.socialtransfer.activity.step_childs.TransferDoneActivity
import com.ws.socialtransfer.activity.step_childs.merge_data.BackUpPwdToAndActivity
import kotlinx.android.synthetic.main.to_ios_fragment_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.klog.KLog

class StepTransferFragment : BaseFragment {
    /**
     * Reads fragmentListTransfer live, so the list must be filled before this adapter is created.
     */
    private lateinit var demoCollectionAdapter: DemoCollectionAdapter

    private val fragmentListTransfer: MutableList<IBaseFragment> = mutableListOf()

    var isRecycled = false

    /**
     * Only the one-argument constructor overwrites this, so a fragment built through the
     * no-argument constructor keeps this default.
     */
    private var type_id: Long = 122236L

    companion object {
        @JvmStatic
        fun newInstance(transferType: Long): StepTransferFragment {
            // The transfer type goes through the constructor, not into the empty Bundle, so it is
            // not kept in the arguments.
            return StepTransferFragment(transferType).apply {
                arguments = Bundle()
            }
        }
    }

    constructor() : super()

    constructor(transferType: Long) : this() {
        type_id = transferType
    }

    inner class DemoCollectionAdapter(fragment: Fragment) :
        FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int = fragmentListTransfer.size

        override fun createFragment(position: Int): Fragment {
            // Returns the same stored instance each time. Each list entry must also be a Fragment,
            // or this cast throws.
            return fragmentListTransfer[position] as Fragment
        }
    }

    override fun getTypeId(): Long = type_id

    override fun layoutId(): Int {
        return R.layout.to_ios_fragment_home
    }

    override fun initData() {
        demoCollectionAdapter = DemoCollectionAdapter(this)
        // A limit of 4 keeps all four pages alive at once.
        viewPager.offscreenPageLimit = 4
        viewPager.isUserInputEnabled = false
        viewPager.adapter = demoCollectionAdapter
        // Set only when onFragmentCallback ran with no view. The replay passes an empty Bundle, so
        // the earlier argument is not delivered.
        waitPageIndex?.run {
            onFragmentCallback(this, Bundle())
        }


    }

    override fun initView() {
        isRecycled = false
        // Insertion order fixes the page indices 0 to 3 that onFragmentCallback uses.
        fragmentListTransfer.add(StartTransferActivity())
        fragmentListTransfer.add(TransferActivity())
        fragmentListTransfer.add(BackUpPwdToAndActivity())
        fragmentListTransfer.add(TransferDoneActivity())


    }

    override fun lazyLoad(view: View) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewPager ?: return
        val fragment = fragmentListTransfer[viewPager.currentItem]
        fragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPress(): Boolean {
        // With no view, the current page cannot be found, so the base handling decides.
        viewPager?.run {
            val fragment = fragmentListTransfer[viewPager.currentItem]
            return fragment.onBackPress()
        }
        return super.onBackPress()
    }


    override fun onDestroyView() {
        isRecycled = true
        super.onDestroyView()

    }

    private var waitPageIndex: AllStepActivity.StepPage? = null
    private var waitCount = 0
    private var pageRetryJob: Job? = null
    private fun setPage(pageIndex: Int) {
        // An out-of-range index is ignored.
        if (pageIndex < viewPager.adapter!!.itemCount) {
            if (viewPager.currentItem != pageIndex) {
                viewPager.setCurrentItem(pageIndex, false)
            }
        }

    }

    private fun setArgumentToPage(targetPageId: Int, bundle: Bundle?) {
        // Each pass waits 150 ms. A page that is still unprepared gets another 150 ms, is
        // reselected and retried, for at most 20 retries. Delivery happens after at most 20 × 300
        // + 150 = 6150 ms, whether or not the view became ready.
        pageRetryJob = launch {
            val handTransferFragment = fragmentListTransfer[targetPageId]
            delay(1 * 150)
            if (!handTransferFragment.isViewPrepareFinish && waitCount < 20) {
                waitCount++
                KLog.e(TAG, "Wait_Time $waitCount")
                delay(1 * 150)
                withContext(Dispatchers.Main) {
                    setPage(targetPageId)
                }
                // The recursive call replaces pageRetryJob, so a later cancel stops the newest
                // pass.
                setArgumentToPage(targetPageId, bundle)
            } else {
                // If the fragment has no activity, nothing is delivered.
                activity?.runOnUiThread {
                    val isPause = (requireActivity() as IBaseActivity).activityOnPause
                    if (isPause) {
                        //如果在当前Activity为Pause的状态下，会忽略掉View更新事件  所以要手动刷新一下Page
                        handTransferFragment.isFragmentRunning = true
                        // In this branch the bundle is dropped; the page is only marked running
                        // and resumed by hand.
                        handTransferFragment.onResume()

                    } else {
                        handTransferFragment.setUIArguments(bundle)
                    }
                }
            }


        }
    }


    fun onFragmentCallback(page: AllStepActivity.StepPage, e: Any) {
        if (viewPager == null) {
            waitPageIndex = page
            KLog.d(TAG, "VIEW HAD bean destroy")
            return
        }
        // Any argument that is not a Bundle becomes null.
        val bundle: Bundle? = e as? Bundle
        waitPageIndex = null
        waitCount = 0
        // Cancelling the pending retry keeps an older step's bundle from arriving after this step.
        pageRetryJob?.cancel()
        when (page) {
            AllStepActivity.StepPage.Transferring -> {
                setPage(1)
                setArgumentToPage(1, bundle)
            }
            AllStepActivity.StepPage.ForgetPassWord -> {
                setPage(2)
                setArgumentToPage(2, bundle)
            }
            AllStepActivity.StepPage.TransferDone -> {
                setPage(3)
                setArgumentToPage(3, bundle)
            }
            else -> {
                // Any other step falls back to the first page.
                setPage(0)
                setArgumentToPage(0, bundle)
            }

        }

    }
}
