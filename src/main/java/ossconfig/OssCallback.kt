package ossconfig

/**
 * Outcome of one log upload by LogUploadTask (the zip stored on OSS and reported to the server, or
 * not). Called on a background thread.
 */
interface OssCallback {
    fun onOssSuccess()

    fun onOssFailed()
}
