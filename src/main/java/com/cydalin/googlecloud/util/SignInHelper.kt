package com.cydalin.googlecloud.util

import android.app.Activity
import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.services.drive.DriveScopes

/**
 * Google sign-in with the Drive scopes the cloud flow needs: reading the backups and writing the
 * files this app creates.
 */
object SignInHelper {

    /** Request code of the sign-in screen; results come back to the activity's onActivityResult. */
    const val RC_SIGN_IN = 1

    val driveScopes: Array<Scope>
        get() = arrayOf(Scope(DriveScopes.DRIVE_READONLY), Scope(DriveScopes.DRIVE_FILE))

    fun client(context: Context): GoogleSignInClient {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestScopes(Scope(DriveScopes.DRIVE_READONLY), Scope(DriveScopes.DRIVE_FILE))
            .build()
        return GoogleSignIn.getClient(context, options)
    }

    /**
     * Opens Google's account chooser; the result arrives with [RC_SIGN_IN].
     */
    fun requestSignIn(activity: Activity) {
        activity.startActivityForResult(client(activity).signInIntent, RC_SIGN_IN)
    }

    /** The signed-in account, when it has granted the Drive scopes; else null. */
    fun driveAccount(context: Context): GoogleSignInAccount? {
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return null
        return if (GoogleSignIn.hasPermissions(account, *driveScopes)) account else null
    }

    fun hasDriveAccess(context: Context): Boolean = driveAccount(context) != null
}
