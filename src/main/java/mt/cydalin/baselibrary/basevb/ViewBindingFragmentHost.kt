package mt.cydalin.baselibrary.basevb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * A fragment whose view comes from a view binding: it inflates the binding into its container,
 * then sets up data, views and click listeners in that order.
 */
interface ViewBindingFragmentHost<VB : ViewBinding> {

    fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): VB

    fun initData()

    fun initViews()

    fun bindClickListeners()

    /**
     * Runs the setup hooks once the view is created.
     */
    fun bind() {
        initData()
        initViews()
        bindClickListeners()
    }

    object Binder {
        @JvmStatic
        fun bind(host: ViewBindingFragmentHost<*>) {
            host.bind()
        }
    }
}
