/*
 * Exposes the toolkit list views on the fragment through requireView(), which throws
 * IllegalStateException when the fragment has no view, that is, before onCreateView returns or
 * after onDestroyView.
 */
package kotlinx.android.synthetic.main.wutsapper_fragment_toolkit_list

import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.connection.R

/** View accessors of R.layout.wutsapper_fragment_toolkit_list, on the fragment whose view it is. */
val Fragment.flStatusSaver: FrameLayout
    get() = requireView().findViewById(R.id.flStatusSaver)

val Fragment.flDeletedRecover: FrameLayout
    get() = requireView().findViewById(R.id.flDeletedRecover)

val Fragment.flWebToolkit: FrameLayout
    get() = requireView().findViewById(R.id.flWebToolkit)

val Fragment.toolbar: Toolbar
    get() = requireView().findViewById(R.id.toolbar)
