// Stand-in for PiracyChecker (com.github.javiersantos.piracychecker), which is not served here:
// compares the running app's signing certificates with the ones it is given (Base64 of the
// certificate's SHA-1, as PiracyChecker takes them), optionally refuses a debuggable build, and
// shows a refusal as asked (Display.ACTIVITY: the LicenseActivity of this stand-in).
package com.github.javiersantos.piracychecker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64
import android.util.Log
import com.github.javiersantos.piracychecker.activities.LicenseActivity
import com.github.javiersantos.piracychecker.enums.Display
import java.security.MessageDigest

class PiracyChecker(context: Context?) {
    private var context: Context? = context
    private var display: Display = Display.ACTIVITY
    private val signatures = ArrayList<String>()
    private var debugCheck = false

    fun display(display: Display): PiracyChecker {
        this.display = display
        return this
    }

    /** The certificates (Base64 of their SHA-1) a genuine build is signed with. */
    fun enableSigningCertificates(vararg signatures: String?): PiracyChecker {
        signatures.filterNotNullTo(this.signatures)
        return this
    }

    /** Also refuses a build that is debuggable. */
    fun enableDebugCheck(): PiracyChecker {
        debugCheck = true
        return this
    }

    /** Runs the checks; on a refusal shows it as [display] says. */
    fun start() {
        val ctx = context ?: return
        val refusal = check(ctx) ?: return
        Log.w(TAG, "refused: $refusal")
        when (display) {
            Display.ACTIVITY -> {
                val intent = Intent(ctx, LicenseActivity::class.java)
                    .putExtra(LicenseActivity.EXTRA_TITLE, TITLE)
                    .putExtra(LicenseActivity.EXTRA_MESSAGE, refusal)
                if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
            }
        }
    }

    /** Lets go of the context; a later start() does nothing. */
    fun destroy() {
        context = null
    }

    /** The reason for refusing, or null when every check passes. */
    private fun check(ctx: Context): String? {
        val current = currentSignatures(ctx)
        if (current.none { it in signatures }) {
            return SIGNATURE_NOT_VALID
        }
        if (debugCheck && ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            return USING_DEBUG_APP
        }
        return null
    }

    private fun currentSignatures(ctx: Context): List<String> {
        val pm = ctx.packageManager
        var certs: Array<Signature>? = null
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                if (info != null) {
                    certs = if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
                }
            }
            if (certs == null) {
                @Suppress("DEPRECATION")
                certs = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
            }
        } catch (e: PackageManager.NameNotFoundException) {
            certs = null
        }
        return certs.orEmpty().map { cert ->
            val sha1 = MessageDigest.getInstance("SHA-1").digest(cert.toByteArray())
            Base64.encodeToString(sha1, Base64.NO_WRAP)
        }
    }

    companion object {
        private const val TAG = "PiracyChecker"
        const val TITLE = "This app is not licensed"
        const val SIGNATURE_NOT_VALID =
            "This copy of the app is not signed with the developer's certificate, so it can't be used."
        const val USING_DEBUG_APP = "This copy of the app is a debug build, so it can't be used."
    }
}

/** Builds a checker for this context: `piracyChecker { display(..); enableSigningCertificates(..) }.start()`. */
inline fun Context.piracyChecker(builder: PiracyChecker.() -> Unit): PiracyChecker {
    val checker = PiracyChecker(this)
    checker.builder()
    return checker
}
