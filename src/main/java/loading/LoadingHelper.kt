package loading

/**
 * Reports how a step shown behind the loading dialog ended: done, failed, or its own page
 * opened (the loading dialog is then no longer needed).
 */
object LoadingHelper {
    interface LoadingListener {
        fun onSuccess()
        fun onFailure()
        fun onOpen()
    }
}
