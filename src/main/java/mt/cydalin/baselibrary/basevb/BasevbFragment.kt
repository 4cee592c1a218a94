/*
 * ViewBinding fragment base: onCreateView stores the inflated binding and returns its root,
 * initDataListenersViews hands the fragment to ViewBindingFragmentHost.Binder.bind, and
 * onDestroyView drops the binding. Unlike BaseFragment, initDataListenersViews stays open to
 * override.
 */
package mt.cydalin.baselibrary.basevb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.klog.KLog

import androidx.viewbinding.ViewBinding

abstract class BasevbFragment<VB : ViewBinding> : IBaseFragment(), ViewBindingFragmentHost<VB> {
    protected var binding: VB? = null
        private set

    open fun initBinding() {
        ViewBindingFragmentHost.Binder.bind(this)
    }

    override fun initDataListenersViews() {
        initBinding()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = inflateBinding(inflater, container, savedInstanceState)
        // A null binding yields a null view.
        return binding?.root
    }

    override fun onResume() {
        super.onResume()
        KLog.ui(javaClass)
    }

    /**
     * lazyLoad is fixed as a no-op, so subclasses cannot hook it.
     */
    final override fun lazyLoad(view: View) {
    }

    protected val getBinding get() = binding


    override fun onDestroyView() {
        super.onDestroyView()
        // A fragment can outlive its view, so clearing here stops the binding from holding the old
        // view tree. It stays null until the next onCreateView.
        binding = null
    }

}
