package mt.cydalin.baselibrary.basevb

import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding

/**
 * A screen built from a view binding: it inflates its binding, then sets up data, views and
 * listeners in that order.
 */
interface VbBindable<VB : ViewBinding> {

    fun inflateBinding(inflater: LayoutInflater): VB

    fun initData()

    fun initView()

    fun initListener()

    /**
     * Runs the setup hooks once the binding exists.
     */
    fun bind() {
        initData()
        initView()
        initListener()
    }

    object Binder {
        @JvmStatic
        fun bind(bindable: VbBindable<*>) {
            bindable.bind()
        }
    }
}
