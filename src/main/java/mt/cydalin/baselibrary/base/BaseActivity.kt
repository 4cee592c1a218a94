/*
 * Adapts IBaseActivity to a layout-id contract: initContentView sets the layout only when
 * layoutId() is nonzero, and initDataListenersViews runs initData before initView.
 */
package mt.cydalin.baselibrary.base

import mt.cydalin.baselibrary.baseui.IBaseActivity
import mt.cydalin.baselibrary.utils.klog.KLog

abstract class BaseActivity : IBaseActivity() {

    abstract fun layoutId(): Int

    abstract fun initData()

    abstract fun initView()


    override fun onResume() {
        super.onResume()
        KLog.uiTodo(javaClass)
    }

    final override fun initContentView() {
        // A zero layoutId skips setContentView entirely.
        if (layoutId() != 0) {
            this.setContentView(layoutId())
        }
    }

    final override fun initDataListenersViews() {
        initData()
        initView()
    }
}
