/*
 * AndroidX Fragment base that reports lifecycle and visibility changes to FragmentTrackHelper and
 * routes cached view lookups to a per-instance AndroidExtensionsImpl. Each tracked override calls
 * super first and then reports the event, so the helper sees the state the framework has already
 * applied.
 */
package mt.cydalin.baselibrary.base

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.kanyun.kace.AndroidExtensions
import com.kanyun.kace.AndroidExtensionsImpl
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.sensorsdata.analytics.android.sdk.autotrack.aop.FragmentTrackHelper

import mt.cydalin.baselibrary.utils.klog.KLog

open class BasexFragment : Fragment(), AndroidExtensions {
    private val androidExtensionsImpl = AndroidExtensionsImpl()

    @SensorsDataInstrumented
    override fun onResume() {
        super.onResume()
        KLog.uiTodo(javaClass)
        FragmentTrackHelper.trackFragmentResume(this)
    }

    final override fun <T : View?> findViewByIdCached(owner: AndroidExtensions, id: Int, viewClass: Class<T>): T {
        return androidExtensionsImpl.findViewByIdCached(owner, id, viewClass)
    }

    @SensorsDataInstrumented
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Fragments switched with show/hide transactions get no onResume or onPause, so visibility
        // changes are reported here separately.
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    @SensorsDataInstrumented
    override fun onPause() {
        super.onPause()
        FragmentTrackHelper.trackFragmentPause(this)
    }

    @SensorsDataInstrumented
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The created view is passed along with the saved state.
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    @SensorsDataInstrumented
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Covers paging setups where visibility changes through this hint rather than through
        // lifecycle callbacks.
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }

}
