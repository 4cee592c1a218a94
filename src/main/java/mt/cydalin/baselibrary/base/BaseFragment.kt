/*
 * Layout-id fragment base: onCreateView inflates layoutId(), and initDataListenersViews runs
 * initView before initData, the reverse of BaseActivity's order.
 */
package mt.cydalin.baselibrary.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import mt.cydalin.baselibrary.baseui.IBaseFragment
import mt.cydalin.baselibrary.utils.klog.KLog

abstract class BaseFragment : IBaseFragment() {

    abstract fun layoutId(): Int

    abstract fun initView()

    abstract fun initData()



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With a null root, the XML layout params of the layout's root view are not applied
        // against any container.
        return inflater.inflate(layoutId(), null)
    }

    final override fun initDataListenersViews() {
        initView()
        initData()
    }


    override fun onResume() {
        super.onResume()
        KLog.uiTodo(javaClass)
    }
}
