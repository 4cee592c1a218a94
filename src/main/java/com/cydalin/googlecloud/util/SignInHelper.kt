package com.cydalin.googlecloud.util

import android.app.Activity
import android.content.Context
import com.cydalin.googlecloud.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Scope
import com.google.api.client.auth.oauth2.PasswordTokenRequest
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.http.GenericUrl
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.DriveScopes

/**
 * Google sign-in with the Drive scopes the cloud flow needs: reading the backups and writing the
 * files this app creates. The cloud flow signs in at the token endpoint of setting_google_api_url
 * and keeps the account's access token (preferences "google_sign_in").
 */
object SignInHelper {

    /** Request code of the sign-in screen; results come back to the activity's onActivityResult. */
    const val RC_SIGN_IN = 1

    private const val PREFS = "google_sign_in"
    private const val KEY_TOKEN = "access_token"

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

    /**
     * Signs [email] in with [password] for the Drive scopes and keeps the token (blocking: call it
     * off the main thread). Throws when the sign-in is refused or can't be reached.
     */
    fun signIn(context: Context, email: String, password: String) {
        val response = PasswordTokenRequest(
            AndroidHttp.newCompatibleTransport(), GsonFactory(),
            GenericUrl(context.getString(R.string.setting_google_api_url) + "oauth2/token"), email, password
        ).setScopes(listOf(DriveScopes.DRIVE_READONLY, DriveScopes.DRIVE_FILE)).execute()
        prefs(context).edit().putString(KEY_TOKEN, response.accessToken).apply()
    }

    /** The access token of the signed-in account, or null. */
    fun accessToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun signOut(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun hasDriveAccess(context: Context): Boolean = accessToken(context) != null

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
