/*
 * Returns the owner-scoped ViewModel of clazz, created by the default factory once and reused
 * afterwards.
 */
package mt.cydalin.baselibrary.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

object ModelFactory {
    @JvmStatic
    fun <T : ViewModel> get(owner: ViewModelStoreOwner, clazz: Class<T>): T {
        return ViewModelProvider(owner)[clazz]
    }
}
