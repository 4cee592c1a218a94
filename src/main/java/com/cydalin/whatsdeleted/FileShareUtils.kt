package com.cydalin.whatsdeleted

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Share intents for files of this app, handed out through the app's FileProvider
 * ("<package>.fileprovider").
 */
object FileShareUtils {

    private fun uriOf(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    /** Shares one text file. */
    fun getShareIntent(context: Context, file: File): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_STREAM, uriOf(context, file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }

    /** Shares several media files; paths of missing files are left out. */
    fun getShareUris(context: Context, paths: List<String>): Intent {
        val uris = ArrayList<Uri>()
        for (path in paths) {
            val file = File(path)
            if (file.exists()) {
                uris.add(uriOf(context, file))
            }
        }
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "*/*"
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }
}
