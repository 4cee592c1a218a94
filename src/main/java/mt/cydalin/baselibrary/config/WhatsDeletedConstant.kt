/*
 * Holds a name string and a first-guide flag key as compile-time constants.
 */
package mt.cydalin.baselibrary.config

object WhatsDeletedConstant {

    const val SP_WHATS_DELETED_NAME = "whats_deleted"

    const val KEY_SP_IS_SHOW_GUIDE= "show_first_guide"
}
