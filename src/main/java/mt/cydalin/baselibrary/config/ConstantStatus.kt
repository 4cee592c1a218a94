package mt.cydalin.baselibrary.config

/**
 * Shared across the whole process; the flag stays true until something assigns false again.
 */
object ConstantStatus {

    //是否需要中断线程状态 默认为false 当为true时要中断
    var threadTaskNeedInterrupted = false
}
