/*
 * Closes the loading dialog, then shows either a retry dialog or a not-found dialog on the
 * holder's activity. The caller fills the shared Ref holders with two root URIs and two candidate
 * files before invoke runs, and this class only reads them.
 */
package com.ws.socialtransfer.activity

import android.net.Uri
import java.io.File
import kotlin.jvm.internal.Ref

class ShowBackupResultCoroutine(holder: SubmitAndroid11Coroutine, rootNewWAUri: Ref.ObjectRef<Uri?>, rootOldWAUri: Ref.ObjectRef<Uri?>, file1: Ref.ObjectRef<File>, file2: Ref.ObjectRef<File>) {
    private val holder: SubmitAndroid11Coroutine
    private val rootNewWAUri: Ref.ObjectRef<Uri?>
    private val rootOldWAUri: Ref.ObjectRef<Uri?>
    private val file2: Ref.ObjectRef<File>
    private val file1: Ref.ObjectRef<File>

    init {
        this.holder=holder
        this.rootNewWAUri=rootNewWAUri
        this.rootOldWAUri=rootOldWAUri
        this.file1=file1
        this.file2=file2
    }


    suspend operator fun invoke() {
        holder.activity.dismissLoadingDialog()
        // Since && binds tighter than ||, retry is chosen when either pair has a missing URI but
        // an existing file, e.g. rootNewWAUri null and file1 present; with both URIs set or
        // neither file present, the not-found dialog follows.
        if (rootNewWAUri.element == null && file1.element.exists() || rootOldWAUri.element == null && file2.element.exists()) {
            Crypt15GuideActivity.showRetryDialog(holder.activity)
        } else {
            Crypt15GuideActivity.showBackupNotFound(holder.activity)
        }
    }
}
