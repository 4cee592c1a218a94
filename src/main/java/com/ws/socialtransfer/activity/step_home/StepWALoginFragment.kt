/*
 * Runs a four-page ViewPager2 with swiping turned off. initView builds the pages and the inner
 * adapter serves them; the is64ByteKey argument or ToIosApplication.enabled picks which page comes
 * first. onFragmentCallback maps a step to a page index, moves the pager, then hands a Bundle to
 * that page through a polling retry loop. Activity results and back presses go to whichever page
 * is current. initData indexes the list at 0, so it relies on initView having filled it first.
 */
package com.ws.socialtransfer.activity.step_home

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.ws.socialtransfer.R
import com.ws.socialtransfer.ToIosApplication
import com.ws.socialtransfer.activity.AllStepActivity
import com.ws.socialtransfer.activity.step_childs.KeyActivity
import com.ws.socialtransfer.activity.step_childs.KeyImageChooseScanFragment
import com.ws.socialtransfer.activity.step_childs.ParseKeyActivity
import com.ws.socialtransfer.activity.step_childs.PhoneNumberAnd64KeyFragment
import com.ws.socialtransfer.activity.step_childs.TwoStepActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import mt.cydalin.baselibrary.base.BaseFragment
import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.klog.KLog

class StepWALoginFragment(
    private var type_id: Long = 122231L
) : BaseFragment() {
    var isRecycled = false
    companion object {
        val is64Byte_Key = "is64ByteKey"
        val hadParseDb_Key = "hadParseDb"
        val mainEnterCrypt15_key = "mainEnterCrypt15_key"

        @JvmStatic
        fun newInstance(
            typeId: Long,
            is64ByteKey: Boolean,
            hadParseDb: Boolean,
            mainEnterCrypt15: Boolean = false
        ): StepWALoginFragment {
            // The flags go into the arguments Bundle, which is where initView reads them; typeId
            // goes through the constructor and is what getTypeId returns.
            val fragment = StepWALoginFragment(typeId)
            val bundle = Bundle()
            bundle.putBoolean(is64Byte_Key, is64ByteKey)
            bundle.putBoolean(hadParseDb_Key, hadParseDb)
            bundle.putBoolean(mainEnterCrypt15_key, mainEnterCrypt15)
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var demoCollectionAdapter: DemoCollectionAdapter
    /**
     * Holds the page objects themselves; the adapter returns these same instances, and
     * onFragmentCallback relies on their fixed order 0..3.
     */
    private val fragmentListLogin = mutableListOf<IBaseFragment>()
    /**
     * The index that retries force the pager back to.
     */
    private var pageIndexCurrent = 0
    /**
     * A single retry counter shared by every pending delivery; each new delivery resets it to 0.
     */
    private var waitCount = 0

    /**
     * Polls until the page reports its view ready, then applies arg on the UI thread. Each failed
     * check waits 150 ms, and the recursive call waits another 150 ms, so checks come about 300 ms
     * apart. Example: the page becomes ready on the third check. Check 1 fails, so waitCount
     * becomes 1 and there is no forcing. Check 2 fails, so waitCount becomes 2 and setPage runs.
     * Check 3 passes.
     */
    private fun setArgumentToPage(
        f64Btm: IBaseFragment,
        arg: Bundle?
    ) {
        launch {
            delay(150);
            // Once 20 checks have failed, the arguments are handed over even if the view is not
            // ready.
            if (f64Btm.isViewPrepareFinish || waitCount >= 20) {
                // 等待次数太多，或者已经初始化好了
                activity?.runOnUiThread {
                    f64Btm.setUIArguments(arg)
                }
                return@launch
            }
            waitCount++;
            KLog.e(TAG, "Wait_Time $waitCount")
            if (waitCount > 1) {
                // setPage touches views, so it must run on the main thread.
                withContext(Dispatchers.Main) {
                    // 第二次，强制设置一下页面
                    setPage(pageIndexCurrent);
                }
            }
            delay(150);
            setArgumentToPage(f64Btm, arg)
        }
    }

    private fun setPage(
        pageIndex: Int
    ) {
        val vp = requireView().findViewById<ViewPager2>(R.id.viewPager)
        // 少于页眉计数, 需要设置,否则产生异常
        if (pageIndex >= vp.adapter!!.itemCount) return

        // Passing false jumps without animation; the equality check avoids a redundant move.
        if (vp.currentItem != pageIndex) vp.setCurrentItem(pageIndex, false)
    }

    override fun getTypeId(): Long {
        return type_id
    }

    override fun initData() {
        demoCollectionAdapter = DemoCollectionAdapter(this)
        val vp = requireView().findViewById<ViewPager2>(R.id.viewPager)
        // Pages change only through setPage, never by swiping.
        vp.isUserInputEnabled = false
        vp.adapter = demoCollectionAdapter
        waitCount = 0
        pageIndexCurrent = 0
        // The first page gets a null delivery, which still waits for its view to be ready.
        setArgumentToPage(fragmentListLogin[pageIndexCurrent], null)
    }

    override fun initView() {
        // When ToIosApplication.enabled is true, the key-image page is used whatever the argument
        // says.
        val is64ByteKey = arguments?.getBoolean(is64Byte_Key, false) == true || ToIosApplication.enabled
        val hadParseDb = arguments?.getBoolean(hadParseDb_Key, false) == true
        val mainEnterCrypt15 = arguments?.getBoolean(mainEnterCrypt15_key, false) == true
        //类型页面
        if (is64ByteKey) fragmentListLogin.add(
            KeyImageChooseScanFragment.newInstance(
                hadParseDb,
                true,
                mainEnterCrypt15
            )
        )
        else fragmentListLogin.add(PhoneNumberAnd64KeyFragment.newInstance(hadParseDb))
        // Indices 1 to 3 match the Key, ParseKey and TwoStep cases in onFragmentCallback.
        fragmentListLogin.add(KeyActivity())
        fragmentListLogin.add(ParseKeyActivity())
        fragmentListLogin.add(TwoStepActivity())
    }

    override fun layoutId(): Int {
        return R.layout.to_ios_fragment_home
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // With no view the result is dropped and not forwarded.
        val viewPager = view?.findViewById<ViewPager2>(R.id.viewPager) ?: return
        val currentP = viewPager.currentItem
        fragmentListLogin[currentP].onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPress(): Boolean {
        // Without a view the base handling decides; otherwise the current page decides.
        val viewPager = view?.findViewById<ViewPager2>(R.id.viewPager) ?: return super.onBackPress()
        val currentP = viewPager.currentItem;
        return fragmentListLogin[currentP].onBackPress();
    }

    override fun onDestroyView() {
        isRecycled = true
        super.onDestroyView()
    }

    fun onFragmentCallback(page: AllStepActivity.StepPage, e: Any) {
        val viewPager = view?.findViewById<ViewPager2>(R.id.viewPager)
        if (viewPager == null) {
            KLog.d(TAG, "VIEW HAD bean destroy or not init")
            return // 页面已经被销毁
        }
        // A non-Bundle payload becomes null arguments.
        val args = e as? Bundle
        // The counter is reset so this delivery gets the full 20 checks.
        waitCount = 0;
        var currentPage = 0;
        when (page) {
            AllStepActivity.StepPage.Key -> {
                currentPage = 1;
            }
            AllStepActivity.StepPage.ParseKey -> {
                // 销毁第一步的
                fragmentListLogin[0].onDestroyView();
                currentPage = 2;
            }
            AllStepActivity.StepPage.TwoStep -> {
                currentPage = 3;
            }
            else -> {
                // Any other step falls back to the first page.
                currentPage = 0;
            }
        }
        pageIndexCurrent = currentPage
        setPage(currentPage);
        setArgumentToPage(fragmentListLogin[currentPage], args)
    }

    inner class DemoCollectionAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * The count follows the list, so it is 4 once initView has run.
         */
        override fun getItemCount(): Int = fragmentListLogin.size
        override fun createFragment(position: Int): Fragment =
            fragmentListLogin[position] as Fragment
    }


    override fun lazyLoad(view: View) {
    }
}
