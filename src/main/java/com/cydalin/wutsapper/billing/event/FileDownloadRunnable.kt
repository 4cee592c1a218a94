/*
 * Downloads a URL into a file in the background: run passes the URL and target to downloadImage,
 * which queues an OkHttp call on the client from RetrofitManager and returns at once. The callback
 * streams a successful body into a temp.png next to the target, deletes any existing target,
 * copies the temp over it and removes the temp.
 */
package com.cydalin.wutsapper.billing.event

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import mt.cydalin.baselibrary.network_report.RetrofitManager
import mt.cydalin.baselibrary.utils.FileUtils
import mt.cydalin.baselibrary.utils.klog.KLog

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class FileDownloadRunnable(
    private val imgUrl: String,
    private val file: File
) : Runnable {
    private fun downloadImage(url: String, file: File) {
        KLog.d("", "start download image:$url")
        try {
            val request: Request = Request.Builder().url(url).build()
            // enqueue runs the request on OkHttp's dispatcher threads, so downloadImage returns
            // before any byte is read and the callback runs later on a background thread.
            RetrofitManager.getInstance().okHttpClient.newCall(request)
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                    }

                    override fun onResponse(call: Call, response: Response?) {
                        var inputStream: InputStream? = null
                        var fileOutputStream: FileOutputStream? = null
                        try {
                            // Download into a temporary file first, then copy it over the target
                            val temp = File(file.parent, "temp.png")
                            // Removes a temp.png left in the target's folder by an earlier
                            // download.
                            if (temp.exists()) {
                                temp.delete()
                            }

                            // A non-2xx response or a missing body gives a null stream, which
                            // skips all writing and leaves the existing target as it was.
                            inputStream = if (response?.isSuccessful == true) response?.body()?.byteStream() else null
                            if (inputStream != null) {
                                fileOutputStream = FileOutputStream(temp)
                                val buf = ByteArray(1024)

                                var ch: Int = -1
                                // read returns how many bytes it put in buf, or -1 at end of
                                // stream, and only those bytes are written; a last read of 300
                                // bytes writes buf[0..300).
                                while ((inputStream!!.read(buf).also { ch = it }) != -1) {
                                    fileOutputStream.write(buf, 0, ch)
                                }

                                inputStream!!.close()
                                fileOutputStream.close()

                                // The target is deleted only after the temp is fully written, so a
                                // failed transfer keeps the old file.
                                if (file.exists()) {
                                    file.delete()
                                }
                                FileUtils.copyFile(temp.path, file.path)
                                temp.delete()

                                KLog.d("", "finish download image !")
                            }
                        } catch (e: java.lang.Exception) {
                            // Exceptions from the stream or the copy end up here.
                            KLog.e("", "error download image = $e")
                        } finally {
                            try {
                                // These closes also run when an exception skipped the closes above.
                                inputStream?.close()
                            } catch (ignored: IOException) {
                            }
                            try {
                                fileOutputStream?.close()
                            } catch (ignored: IOException) {
                            }
                        }
                    }
                })
        } catch (e: IOException) {
            KLog.e("", "file download error:$e")
        }
    }

    override fun run() {
        downloadImage(imgUrl, file)
    }
}
