/*
 * Views implement setNetError to show or hide a network error.
 */
package mt.cydalin.baselibrary.base

interface BaseView {
    fun setNetError(errorStr: String?, isShow: Boolean = true)

}
