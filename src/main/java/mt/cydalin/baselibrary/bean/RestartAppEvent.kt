package mt.cydalin.baselibrary.bean

import mt.cydalin.baselibrary.config.AppKeyAndIdConfig

/**
 * describe： 重启app的事件
 */
class RestartAppEvent
/**
 * 重启app
 * @param isCloseApp 是否需要关闭当前行为
 */
constructor(val isCloseApp: Boolean) {

    // Defaults to the configured home name; the two-argument constructor then replaces it with
    // actName.
    var noCloseActName: String? = AppKeyAndIdConfig.getInstance().apP_HOME_NAME

    /**
     * @param actName 不需要关闭当前行为的时候，设置这个不需要关闭的行为名字
     */
    constructor(isCloseApp: Boolean, actName: String) : this(isCloseApp) {
        noCloseActName = actName
    }
}
