// Stand-in for the kace runtime (com.kanyun.kace:kace-runtime), which is not served here:
// the lookup of a child view by id under a plain View (a dialog's or popup's content view),
// cached per view and id.
package com.kanyun.kace

import android.util.SparseArray
import android.view.View
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object KaceViewUtils {
    // Weak both ways: a child view refers to its parent, so a strong value would keep the key alive.
    private val caches = WeakHashMap<View, SparseArray<WeakReference<View>>>()

    /** The view with [id] under [view] (or [view] itself), cast to [viewClass]; null when there is none. */
    @JvmStatic
    fun <T : View?> findViewById(view: View, id: Int, viewClass: Class<T>): T {
        val cache = caches.getOrPut(view) { SparseArray() }
        var found = cache.get(id)?.get()
        if (found == null || found.id != id) {
            found = view.findViewById(id)
            if (found != null) cache.put(id, WeakReference(found)) else cache.remove(id)
        }
        @Suppress("UNCHECKED_CAST")
        return if (found == null) null as T else viewClass.cast(found) as T
    }
}
