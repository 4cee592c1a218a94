/*
 * Returns a per-install device identifier. It is computed once and cached in private
 * SharedPreferences, so later calls return the stored string. When ANDROID_ID is available the new
 * value is derived from it and the package name in a repeatable way; otherwise it is random.
 */
package mt.cydalin.baselibrary.network_report;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class UidUtil {
    private static final String SHARE_KEY = "DEVICE_ID";

    /**
     * 获取uid
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prf = context.getSharedPreferences(SHARE_KEY, Context.MODE_PRIVATE);
        String id = prf.getString(SHARE_KEY, "");
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        // 获取android id
        String androidId = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
        // 如果获取的到
        if (!TextUtils.isEmpty(androidId)) {
            // Both int hash codes are widened to the UUID's high and low 64-bit halves, so the
            // same ANDROID_ID and package name always give the same UUID.
            id = new UUID(androidId.hashCode(), context.getPackageName().hashCode()).toString();
        } else {
            id = UUID.randomUUID().toString();
        }
        KLog.i("androidId=" + androidId + " uid=" + id);
        prf.edit().putString(SHARE_KEY, id).apply();
        return id;
    }

    /**
     * Same lookup using the context supplied by UIUtils, so callers without a Context share the
     * same cached value.
     */
    public static String getDeviceId() {
        return getDeviceId(UIUtils.getContext());
    }
}
