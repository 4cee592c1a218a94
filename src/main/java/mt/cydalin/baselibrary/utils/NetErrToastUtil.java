/*
 * Keeps one lazily created instance that holds an application-level context and a handler on the
 * main looper. show picks the text first, then either shows the toast at once or posts it to the
 * main thread.
 */
package mt.cydalin.baselibrary.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import mt.cydalin.baselibrary.R;

/**
 * Shows the network error toast: the given message, or the default "network error" text. Safe to
 * call from any thread; the toast is shown on the main thread.
 */
public final class NetErrToastUtil {

    private static volatile NetErrToastUtil instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NetErrToastUtil(Context context) {
        this.context = context;
    }

    public static NetErrToastUtil getInstance(Context context) {
        // Double-checked locking: the volatile field lets other threads see the fully built
        // instance, and the second check inside the lock keeps two racing callers from each
        // creating one.
        if (instance == null) {
            synchronized (NetErrToastUtil.class) {
                if (instance == null) {
                    // The application context is kept rather than the caller's, so the singleton
                    // does not hold an activity; contexts passed on later calls are ignored.
                    Context base = context != null ? context.getApplicationContext() : UIUtils.getContext();
                    instance = new NetErrToastUtil(base != null ? base : context);
                }
            }
        }
        return instance;
    }

    public void show() {
        show(null);
    }

    public void show(String msg) {
        final String text = TextUtils.isEmpty(msg) ? context.getString(R.string.wutsapper_net_err) : msg;
        // A Toast needs a looper thread, so calls from other threads go through mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        }
    }
}
