/*
 * The names collected by permission() are checked against current grants in request(). If any is
 * missing, a headless RequestFragment is added to the activity and asks the system for the whole
 * list. When the answer comes, it rechecks each name, removes itself, and reports the granted and
 * denied names separately, so both callbacks can fire for one request.
 */
package permission

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Asks for runtime permissions from an activity or a fragment and reports to a
 * [PermissionCallback]: with(host).permission(names).request(callback). Permissions already held
 * are reported as granted at once, without a system dialog.
 */
class PermissionRequest private constructor(private val activity: FragmentActivity) {

    private val permissions = ArrayList<String>()

    fun permission(names: Array<String>): PermissionRequest {
        for (name in names) {
            // Duplicates are skipped, so calling permission() twice with overlapping arrays still
            // asks for each name once.
            if (!permissions.contains(name)) {
                permissions.add(name)
            }
        }
        return this
    }

    fun request(callback: PermissionCallback) {
        val denied = permissions.filter { !isGranted(activity, it) }
        if (denied.isEmpty()) {
            callback.onGranted(ArrayList(permissions), true)
            return
        }
        val fragment = RequestFragment()
        // The whole list is asked for, including names already granted, so the result reports on
        // all of them.
        fragment.asked = ArrayList(permissions)
        fragment.callback = callback
        // Allowing state loss lets a request made after the activity saved its state still add the
        // fragment instead of throwing.
        activity.supportFragmentManager.beginTransaction()
            .add(fragment, RequestFragment.TAG)
            .commitAllowingStateLoss()
    }

    /** Headless page that shows the system dialog and hands its answer to the callback. */
    class RequestFragment : Fragment() {
        var asked: ArrayList<String> = ArrayList()
        var callback: PermissionCallback? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (callback == null) {
                // Recreated by the system without its caller: nothing to report to.
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                return
            }
            @Suppress("DEPRECATION")
            requestPermissions(asked.toTypedArray(), REQUEST_CODE)
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            if (requestCode != REQUEST_CODE) {
                return
            }
            val granted = ArrayList<String>()
            val denied = ArrayList<String>()
            // Each name is rechecked against the live permission state rather than read from
            // grantResults, so the lists follow what is actually held.
            for (name in asked) {
                if (isGranted(requireContext(), name)) granted.add(name) else denied.add(name)
            }
            val cb = callback
            // Clearing the callback before reporting means a repeated result reports nothing.
            callback = null
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            if (cb == null) {
                return
            }
            // With [CAMERA, RECORD_AUDIO] asked and only CAMERA granted, onGranted gets [CAMERA]
            // with all set to false, then onDenied gets [RECORD_AUDIO].
            if (granted.isNotEmpty()) {
                cb.onGranted(granted, denied.isEmpty())
            }
            if (denied.isNotEmpty()) {
                // Refused without a rationale to show means "don't ask again" was chosen.
                @Suppress("DEPRECATION")
                val never = denied.any { !shouldShowRequestPermissionRationale(it) }
                cb.onDenied(denied, never)
            }
        }

        companion object {
            const val TAG = "permission.PermissionRequest"
            private const val REQUEST_CODE = 0x5e11
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: FragmentActivity): PermissionRequest = PermissionRequest(activity)

        @JvmStatic
        fun with(fragment: Fragment): PermissionRequest = PermissionRequest(fragment.requireActivity())

        /**
         * Used both by request() and by the fragment; a name counts as granted only when
         * checkSelfPermission returns PERMISSION_GRANTED.
         */
        @JvmStatic
        fun isGranted(context: Context, permission: String): Boolean =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }
}
