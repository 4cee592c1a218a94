// Stand-in for the kace runtime (com.kanyun.kace:kace-runtime), which is not served here:
// the view cache that an owner (Activity, Fragment, Dialog or View) delegates AndroidExtensions to.
package com.kanyun.kace

import android.app.Activity
import android.app.Dialog
import android.util.SparseArray
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

class AndroidExtensionsImpl : AndroidExtensions {
    private val cache = SparseArray<View>()

    // The content the cached views were found under; when it changes (a fragment's view made
    // again, a dialog created anew) the cache is emptied.
    private var cachedRoot: Any? = null

    override fun <T : View?> findViewByIdCached(owner: AndroidExtensions, id: Int, viewClass: Class<T>): T {
        val root: Any? = when (owner) {
            is Activity -> owner.window
            is DialogFragment -> owner.view ?: owner.dialog
            is Fragment -> owner.view
            is Dialog -> owner.window
            is View -> owner
            else -> null
        }
        if (root !== cachedRoot) {
            cache.clear()
            cachedRoot = root
        }
        var view = cache.get(id)
        if (view == null || view.id != id) {
            view = when (root) {
                is android.view.Window -> root.findViewById(id)
                is Dialog -> root.findViewById(id)
                is View -> root.findViewById(id)
                else -> null
            }
            if (view != null) cache.put(id, view) else cache.remove(id)
        }
        @Suppress("UNCHECKED_CAST")
        return if (view == null) null as T else viewClass.cast(view) as T
    }
}
