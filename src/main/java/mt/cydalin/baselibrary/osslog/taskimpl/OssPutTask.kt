package mt.cydalin.baselibrary.osslog.taskimpl

import mt.cydalin.baselibrary.bean.ReqOssSuccessReport

/**
 * Told by OssPutTaskImpl how the upload of one zip ended (on the OSS SDK's thread).
 */
interface OssPutTask {
    fun onUploadFailed(ossPutItem: OssPutItem?)

    fun onUploadSucceeded(report: ReqOssSuccessReport, ossPutItem: OssPutItem?)
}
