/*
 * Static helpers that read connectivity through ConnectivityManager and list the device's
 * interface addresses. isNetworkErrThenShowMsg combines the connectivity check with
 * NetErrToastUtil's toast.
 */
package mt.cydalin.baselibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import mt.cydalin.baselibrary.utils.klog.KLog;

/**
 * Network state checks.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /** True when the active network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        // A null context counts as no network, so callers get false rather than an exception.
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            KLog.e("NetUtils", "isNetworkAvailable: " + e.getMessage());
            return false;
        }
    }

    /**
     * Same result as isNetworkAvailable under another name.
     */
    public static boolean isNetConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Returns true, after showing the network error toast, when there is no network; callers then
     * stop what they were about to do.
     */
    public static boolean isNetworkErrThenShowMsg(Context context) {
        if (isNetworkAvailable(context)) {
            return false;
        }
        // The toast singleton is built from this context only if it does not exist yet.
        NetErrToastUtil.getInstance(context).show();
        return true;
    }

    /** The first IPv4 address of an active, non-loopback interface, or "0.0.0.0". */
    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            KLog.e("NetUtils", "getIpAddress: " + e.getMessage());
        }
        return "0.0.0.0";
    }
}
