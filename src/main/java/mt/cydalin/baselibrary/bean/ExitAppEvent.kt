package mt.cydalin.baselibrary.bean

/**
 * describe： 退出app的事件
 */
class ExitAppEvent(val noIncludeClassName: String? = null, val isSingleAct: Boolean =false)
