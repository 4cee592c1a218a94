/*
 * Provides an abstract full-screen dialog fragment that builds its content from a view binding and
 * can style the system bars. Creation runs setupBinding from onCreateView, which stores the
 * binding, sets contentView to its root and then calls bind. onViewCreated then styles the status
 * and navigation bars and sizes the navigation_bar placeholder. The binding is shared with
 * subclasses and cleared in onDestroy.
 */
package mt.cydalin.baselibrary.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import com.android.billingclient.api.ProductDetails
import com.gyf.immersionbar.ImmersionBar
import com.kanyun.kace.AndroidExtensionsImpl
import com.kanyun.kace.AndroidExtensions
import me.jessyan.autosize.utils.ScreenUtils
import mt.cydalin.baselibrary.R
import mt.cydalin.baselibrary.basevb.VbBindable
import mt.cydalin.baselibrary.utils.klog.KLog

abstract class BasevbFragmentDialog<VB : ViewBinding> : IBaseFragmentDialog(), VbBindable<VB>, AndroidExtensions by AndroidExtensionsImpl() {
    /**
     * Null before setupBinding runs, when inflateBinding returns null, and after onDestroy, so
     * subclasses must null-check.
     */
    protected var binding: VB? = null
        /**
         * Renaming the JVM getter avoids a signature clash with the explicit getBinding below.
         */
        @JvmName("bindingOrNull") get

    protected fun getBinding(): VB? {
        return binding
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KLog.ui(javaClass)
        // The style must be set before the dialog is built, so it is set here rather than in
        // onCreateView.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        setupBinding()
        // If the binding came back null, this returns whatever contentView already held.
        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()
        binding = null
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            if (isImmersiveEnabled()) {
                // Both bars turn white with dark icons so content stays readable.
                ImmersionBar.with(this)
                    .statusBarColor(android.R.color.white)
                    .statusBarDarkFont(true)
                    .fitsSystemWindows(false)
                    .fullScreen(true)
                    .navigationBarDarkIcon(true)
                    .navigationBarColor(android.R.color.white)
                    .init()
            }

            // Keep the navigation bar placeholder above the system navigation bar
            val heightOfNavigationBar = ScreenUtils.getHeightOfNavigationBar(requireContext())
            view.findViewById<View?>(R.id.navigation_bar)?.apply {
                (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // Only the bottom margin changes. A 48 px navigation bar gives a 48 px bottom
                    // margin.
                    setMargins(
                        leftMargin,
                        topMargin,
                        rightMargin,
                        heightOfNavigationBar
                    )
                }.also {
                    // Reassigning the params makes the view lay out again with the new margin.
                    layoutParams = it
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun setupBinding() {
        val viewBinding = inflateBinding(layoutInflater)
        binding = viewBinding
        if (viewBinding == null) {
            return
        }
        contentView = viewBinding.root
        // Neither back press nor outside taps dismiss the dialog.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        bind()
    }

    open fun showDialog(manager: FragmentManager) {
        try {
            KLog.ui(javaClass)
            // Drop any previous attachment of this dialog before showing it again
            manager.beginTransaction().remove(this).commit()
            super.show(manager, "")
        } catch (e: Throwable) {
            e.printStackTrace()
            KLog.e(e)
        }
    }

    /**
     * Subclasses return false to skip the bar styling.
     */
    open fun isImmersiveEnabled() = true

    abstract fun onProductDetailsLoaded(productDetailsList: List<ProductDetails>)
}
