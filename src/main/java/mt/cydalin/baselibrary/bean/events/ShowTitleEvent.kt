/*
 * Carries one flag that says whether a title should be shown.
 */
package mt.cydalin.baselibrary.bean.events

class ShowTitleEvent(val showTitle: Boolean)
