/*
 * Loads the app_native library once, when the class is initialized, and exposes its native method
 * checkAppS.
 */
package mt.cydalin.baselibrary.base;

import android.content.Context;

import com.getkeepsafe.relinker.ReLinker;

import mt.cydalin.baselibrary.utils.UIUtils;
import mt.cydalin.baselibrary.utils.klog.KLog;

public class AppNativeJNI {

    public native String checkAppS(Context context);

    static {
        try {
            ReLinker.loadLibrary(UIUtils.getContext(), "app_native");
        } catch (UnsatisfiedLinkError e) {
            KLog.e("osLoader", "app_native load fail,"+e.getMessage());
            // This runs after ReLinker fails, and an error thrown here is not caught, so it
            // escapes class initialization.
            System.loadLibrary("app_native");
        }
    }
}
