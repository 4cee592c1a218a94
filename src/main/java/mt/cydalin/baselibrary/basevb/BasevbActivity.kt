/*
 * ViewBinding-based IBaseActivity: initContentView inflates VB and sets its root as the content
 * view. initDataListenersViews hands the activity to VbBindable.Binder.bind. onDestroyBaseActivity
 * clears binding.
 */
package mt.cydalin.baselibrary.basevb

import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.klog.KLog

import androidx.viewbinding.ViewBinding

abstract class BasevbActivity<VB : ViewBinding> : IBaseActivity(), VbBindable<VB> {
    protected var binding: VB? = null
        private set
    override fun onResume() {
        super.onResume()
        KLog.ui(javaClass)
    }

    open fun initBinding() {
        VbBindable.Binder.bind(this)
    }

    final override fun initContentView() {
        binding = inflateBinding(layoutInflater)
        // If the binding or its root is null, no content view is set.
        binding?.root?.let { setContentView(it) }
    }

    final override fun initDataListenersViews() {
        initBinding()
    }

    protected val getBinding get() = binding

    override fun onDestroyBaseActivity() {
        super.onDestroyBaseActivity()
        // After this, getBinding returns null.
        binding = null
    }
}
