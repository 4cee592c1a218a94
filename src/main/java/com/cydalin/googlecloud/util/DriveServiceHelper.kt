package com.cydalin.googlecloud.util

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.FileList
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Runs Drive REST calls of a signed-in account off the main thread; each call gives a Task.
 */
class DriveServiceHelper(private val driveService: Drive) {

    private val executor: Executor = Executors.newSingleThreadExecutor()

    /** Creates an empty text file in the user's My Drive; the task gives its id. */
    fun createFile(): Task<String?> {
        return Tasks.call(executor) {
            val metadata = File()
                .setParents(listOf("root"))
                .setMimeType(MIME_TEXT)
                .setName("Untitled file")
            val googleFile = driveService.files().create(metadata).execute()
                ?: throw IOException("Null result when requesting file creation.")
            googleFile.id
        }
    }

    /** Name and text content of the file with [fileId]. */
    fun readFile(fileId: String): Task<Pair<String, String>> {
        return Tasks.call(executor) {
            val metadata = driveService.files().get(fileId).execute()
            val out = ByteArrayOutputStream()
            driveService.files().get(fileId).executeMediaAndDownloadTo(out)
            Pair(metadata.name ?: "", out.toString("UTF-8"))
        }
    }

    /** Replaces the name and content of the file with [fileId]. */
    fun saveFile(fileId: String, name: String, content: String): Task<Void?> {
        return Tasks.call(executor) {
            val metadata = File().setName(name)
            val contentStream = ByteArrayContent.fromString(MIME_TEXT, content)
            driveService.files().update(fileId, metadata, contentStream).execute()
            null
        }
    }

    /** The files of the user's Drive that this app may see (drive.file scope). */
    fun queryFiles(): Task<FileList> {
        return Tasks.call(executor) {
            driveService.files().list().setSpaces("drive").execute()
        }
    }

    /**
     * Name and text content of a document picked with the system file picker; null when the
     * resolver is missing.
     */
    fun openFile(contentResolver: ContentResolver?, uri: Uri): Task<Pair<String, String>>? {
        if (contentResolver == null) {
            return null
        }
        return Tasks.call(executor) {
            var name = ""
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) {
                        name = cursor.getString(index) ?: ""
                    }
                }
            }
            val content = contentResolver.openInputStream(uri)?.use { input ->
                input.bufferedReader().readText()
            } ?: throw IOException("Could not open $uri")
            Pair(name, content)
        }
    }

    companion object {
        private const val MIME_TEXT = "text/plain"
    }
}
