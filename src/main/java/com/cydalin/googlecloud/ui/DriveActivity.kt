/*
 * Drives a Google Drive demo screen whose buttons sign in, list files, create and save a file, and
 * sign out, with results written only to the log. A successful sign-in result reaching
 * onActivityResult builds a Drive client and wraps it in a DriveServiceHelper, and the Drive
 * actions do nothing until that helper exists. Each helper call returns a task whose listeners run
 * the next step, so creating a file chains into reading it, and a successful read stores the file
 * id. Saving needs that stored id, while querying or opening a picked file clears it, so a save
 * only writes after a create with no query or open in between.
 */
package com.cydalin.googlecloud.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.FileList
import com.cydalin.googlecloud.util.DriveServiceHelper
import com.cydalin.googlecloud.util.SignInHelper
import com.cydalin.googlecloud.util.IntentUtils
import databinding.ActivityDriveBinding
import mt.cydalin.baselibrary.basevb.BasevbActivity
import mt.cydalin.baselibrary.utils.TimeUtil
import mt.cydalin.baselibrary.utils.klog.KLog

class DriveActivity : BasevbActivity<ActivityDriveBinding>() {

    override fun inflateBinding(inflater: LayoutInflater): ActivityDriveBinding {
        return ActivityDriveBinding.inflate(inflater)
    }

    override fun initData() {

    }

    override fun initView() {
    }

    /**
     * Each button goes through a one-line wrapper taking the clicked View, which lets the handlers
     * be passed as method references to setOnClickListener.
     */
    override fun initListener() {
        binding?.btnSignIn?.setOnClickListener(this::onSignInClicked)
        binding?.btnQueryFiles?.setOnClickListener(this::onQueryFilesClicked)
        binding?.btnCreateFile?.setOnClickListener(this::onCreateFileClicked)
        binding?.btnSaveFile?.setOnClickListener(this::onSaveClicked)
        binding?.btnSignOut?.setOnClickListener(this::onSignOutClicked)
    }

    /**
     * Stays null until handleSignInResult succeeds, and every Drive action checks it with a safe
     * call, so pressing a button before signing in only logs.
     */
    private var driveServiceHelper: DriveServiceHelper? = null

    private fun createFile() {
        KLog.e(TAG, "mDriveServiceHelper is not null: " + (driveServiceHelper != null))

        driveServiceHelper?.let { b ->
            KLog.d(TAG, "Creating a file.")

            // The id delivered on success goes straight to readFile, which is the only path that
            // sets fileId for a later save.
            b.createFile()
                .addOnSuccessListener { this.readFile(it) }
                .addOnFailureListener { this.onCreateFileFailure(it) }
        }
    }

    private fun onCreateFileFailure(exception: Exception) {
        KLog.e(TAG, "Couldn't create file.", exception)
    }

    private fun handleSignInResult(result: Intent) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener { googleAccount ->
                    KLog.d(TAG, "Signed in as " + googleAccount.email)

                    // Use the authenticated account to sign in to the Drive service.
                    val credential =
                            GoogleAccountCredential.usingOAuth2(this, setOf("https://www.googleapis.com/auth/drive.file"))
                    // Binds the credential to the account just returned, so Drive requests are
                    // authorized as that user under the single scope requested above.
                    credential.selectedAccount = googleAccount.account

                    val gServprExposices: Drive =
                            Drive.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory(), credential)
                                    .setApplicationName("Drive API Migration")
                                    .build()

                    // Replaces any earlier helper, so signing in again switches later Drive calls
                    // to the newly chosen account.
                    driveServiceHelper = DriveServiceHelper(gServprExposices)
                }
                .addOnFailureListener { onSignInFailure(it) }
    }

    private fun onSignInFailure(e: Exception) {
        KLog.e(TAG, "Unable to sign in.", e)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSignInClicked(view: View) {
        launchSignInIntent()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onQueryFilesClicked(view: View) {
        queryFiles()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onCreateFileClicked(view: View) {
        createFile()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSaveClicked(view: View) {
        saveFile()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSignOutClicked(view: View) {
        signOut()
    }

    /**
     * Starts a sign-in activity flow.
     */
    private fun launchSignInIntent() {
        SignInHelper.requestSignIn(this)
    }

    private fun signOut() {
        val signInClient = GoogleSignIn.getClient(
            this,
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build()
        )
        // The sign-out task is not awaited, so the account read on the next line is taken without
        // waiting for it to finish.
        signInClient.signOut()
        val lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(this)
        KLog.e(TAG, "last login email: ", lastSignedInAccount?.email)
    }

    private fun openFileFromPicker(uri: Uri) {
        KLog.e(TAG, "mDriveServiceHelper is not null: " + (driveServiceHelper != null))

        driveServiceHelper?.let { b ->
            KLog.d(TAG, "Opening ${uri.path}")

            // openFile may return null, so both listener registrations use safe calls and nothing
            // happens for a null task.
            b.openFile(contentResolver, uri)?.addOnSuccessListener { nameAndContent ->
                val name: String = nameAndContent.first
                val content: String = nameAndContent.second

                KLog.e(TAG, "openFileFromFilePicker: $name, $content")

                // Opening a picked file drops the stored id, so a later save does nothing until
                // another file is created and read.
                clearFileId()
            }?.addOnFailureListener { exception ->
                onOpenFileFailure(exception)
            }
        }
    }

    private fun onOpenFileFailure(exception: java.lang.Exception) {
        KLog.e(TAG, "Unable to open file from picker.", exception)
    }

    private fun queryFiles() {
        KLog.e(TAG, "mDriveServiceHelper is not null: " + (driveServiceHelper != null))

        driveServiceHelper?.let { b ->
            KLog.d(TAG, "Querying for files.")

            b.queryFiles()
                .addOnSuccessListener { filesList: FileList ->
                    KLog.e(TAG, "queryFiles: " + filesList.files.size)

                    // Builds one file name per line; an empty list yields an empty string and only
                    // the zero count is logged.
                    val builder = StringBuilder()
                    for (file in filesList.files) {
                        KLog.e(TAG, "queryFiles: ${file.name}")
                        builder.append(file.name).append("\n")
                    }
                    val fileNames = builder.toString()
                    KLog.e(TAG, fileNames)

                    // As after opening a file, a listing clears the stored id and so disables
                    // saving until the next successful read.
                    clearFileId()
                }
                .addOnFailureListener { onQueryFailure(it) }
        }
    }

    private fun onQueryFailure(exception: java.lang.Exception) {
        KLog.e(TAG, "Unable to query files.", exception)
    }

    private fun readFile(fileId: String?) {
        KLog.e(TAG, "fileId: $fileId")
        // A null id from createFile ends the chain here without touching fileId.
        if (fileId == null) {
            return
        }

        KLog.e(TAG, "mDriveServiceHelper is not null: " + (driveServiceHelper != null))

        driveServiceHelper?.let { b ->
            KLog.d(TAG, "Reading file $fileId")

            b.readFile(fileId).addOnSuccessListener { nameAndContent ->
                val name = nameAndContent.first
                val content = nameAndContent.second

                // Only a successful read records the id; on failure the previously stored id, or
                // null, is kept.
                setFileId(fileId)
            }.addOnFailureListener { exception ->
                onReadFailure(exception)
            }
        }
    }

    private fun onReadFailure(exception: java.lang.Exception) {
        KLog.e(TAG, "Couldn't read file.", exception)
    }

    private fun saveFile() {
        KLog.e(TAG, "mDriveServiceHelper is not null: " + (driveServiceHelper != null))

        // Copying the mutable property into a local lets the null check below smart-cast it, and
        // fixes the target id even if a listener changes fileId while this runs.
        val fileId = fileId
        driveServiceHelper?.let { helper ->
            if (fileId != null) {
                KLog.d(TAG, "Saving $fileId")

                // The millisecond timestamp feeds the title format and the content; for a title T
                // and a time of 42 ms, the file is named T.txt and holds "T 42".
                val fileName = System.currentTimeMillis()
                val fileTitle = String.format(TimeUtil.getFormatDate(), fileName)
                val fileContent = "$fileTitle $fileName"

                // Only failures get a listener; a successful save leaves fileId unchanged, so
                // repeated saves overwrite the same Drive file.
                helper.saveFile(
                    fileId,
                    "$fileTitle.txt",
                    fileContent
                ).addOnFailureListener { exception ->
                    onSaveFailure(exception)
                }
            }
        }
    }

    private fun onSaveFailure(exception: java.lang.Exception) {
        KLog.e(TAG, "Unable to save file via REST.", exception)
    }

    /**
     * Sets the stored id to null, the state in which saveFile skips writing.
     */
    private fun clearFileId() {
        fileId = null
    }

    /**
     * Id of the Drive file last read; used as the target when saving.
     */
    private var fileId: String? = null

    private fun setFileId(newID: String) {
        fileId = newID
    }

    /**
     * Handles results from the sign in and file picker intents.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // Both log lines run for every result, including cancelled ones, before any branching.
        KLog.e(TAG, "onActivityResult: $requestCode, $resultCode, $resultData")
        KLog.e(TAG, "onActivityResult: " + IntentUtils.describe(resultData))

        when (requestCode) {
            RC_SIGN_IN -> {
                when (resultCode) {
                    // A cancelled or failed sign-in, or a missing Intent, is ignored silently, so
                    // the helper stays as it was.
                    Activity.RESULT_OK -> if (resultData != null) {
                        handleSignInResult(resultData)
                    }
                }
            }

            RC_OPEN_DOCUMENT -> {
                // Requires RESULT_OK and a non-null data Uri before handing the Uri to
                // openFileFromPicker.
                if (requestCode == RC_OPEN_DOCUMENT && resultCode == Activity.RESULT_OK) {
                    if (resultData != null) {
                        resultData.data?.also { uri ->
                            openFileFromPicker(uri)
                        }
                    }
                }
            }
        }
        // The base activity is called after local handling, whatever the request code or result.
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    companion object {
        // Both requests share the same code, so the sign-in branch always handles it.
        private const val RC_SIGN_IN = 1
        private const val RC_OPEN_DOCUMENT = 1
    }
}
