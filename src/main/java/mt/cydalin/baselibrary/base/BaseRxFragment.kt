/*
 * RxFragment base that passes its class to KLog.uiTodo on each resume and routes AndroidExtensions
 * cached view lookups to its own AndroidExtensionsImpl.
 */
package mt.cydalin.baselibrary.base

import android.view.View

import com.kanyun.kace.AndroidExtensions
import com.kanyun.kace.AndroidExtensionsImpl
import com.trello.rxlifecycle3.components.support.RxFragment

import mt.cydalin.baselibrary.utils.klog.KLog

open class BaseRxFragment : RxFragment(), AndroidExtensions {
    /**
     * Each fragment instance keeps its own lookup cache.
     */
    private val androidExtensionsImpl = AndroidExtensionsImpl()

    override fun onResume() {
        super.onResume()
        KLog.uiTodo(javaClass)
    }

    final override fun <T : View?> findViewByIdCached(owner: AndroidExtensions, id: Int, viewClass: Class<T>): T {
        return androidExtensionsImpl.findViewByIdCached(owner, id, viewClass)
    }
}
