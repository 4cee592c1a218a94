package mt.cydalin.baselibrary.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * Special permissions that are granted in the system settings rather than by a runtime dialog.
 */
public final class PermissionUtil {

    private PermissionUtil() {
    }

    /** Whether this app may read notifications (its listener is enabled in the settings). */
    public static boolean isNotifyListenEnabled(Context context) {
        if (context == null) {
            return false;
        }
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /**
     * Asks the system to exempt this app from battery optimisation, so its background work is not
     * stopped; does nothing when it is already exempt.
     */
    public static void ignoringBatteryOptimizations(Activity activity) {
        if (activity == null) {
            return;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            return;
        }
        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            // The direct request needs REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in the manifest; the
            // settings list is the way without it.
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (ActivityNotFoundException | SecurityException e2) {
                KLog.e("PermissionUtil", "no battery optimisation settings: " + e2.getMessage());
            }
        }
    }
}
