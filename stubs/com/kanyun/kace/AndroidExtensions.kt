// Stand-in for the kace runtime (com.kanyun.kace:kace-runtime), which is not served here:
// the interface through which a screen looks views up by id with a per-owner cache.
package com.kanyun.kace

import android.view.View

interface AndroidExtensions {
    /**
     * The view with [id] under [owner]'s content (an Activity, a Fragment's view, a Dialog or a
     * View), cast to [viewClass]; null when there is none. Found views are kept per id.
     */
    fun <T : View?> findViewByIdCached(owner: AndroidExtensions, id: Int, viewClass: Class<T>): T
}
