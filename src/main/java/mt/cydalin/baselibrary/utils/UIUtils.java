package mt.cydalin.baselibrary.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import mt.cydalin.baselibrary.R;
import mt.cydalin.baselibrary.utils.klog.KLog;
import mt.cydalin.baselibrary.widget.VerticalImageSpan;

/**
 * The application context and app facts for code that has no Context of its own, plus resource,
 * size and launch helpers. BaseApplication sets application at start; the launch screen calls
 * init with the version and whether this is a test build.
 */
public final class UIUtils {

    /** Set by BaseApplication.onCreate. */
    public static Application application;

    public static int versionCode = 0;
    public static String versionName = "";

    /** Screen size and status bar height in pixels; filled once the application is known. */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int statusbarheight = 0;

    private static boolean isDebug = false;
    private static boolean isPurchased = false;

    private UIUtils() {
    }

    public static void init(Application app, int code, String name, boolean debug) {
        application = app;
        versionCode = code;
        versionName = name == null ? "" : name;
        isDebug = debug;
        readScreenMetrics();
    }

    public static Context getContext() {
        if (screenWidth == 0 && application != null) {
            readScreenMetrics();
        }
        return application;
    }

    private static void readScreenMetrics() {
        if (application == null) {
            return;
        }
        Resources resources = application.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusbarheight = id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** True for test-channel builds (the flag given to init). */
    public static boolean isDebug() {
        return isDebug;
    }

    public static String getPackageName() {
        return application == null ? "" : application.getPackageName();
    }

    /** Whether the library runs inside the MobileTrans app rather than this one. */
    public static boolean isIsInMobileTrans() {
        return getPackageName().toLowerCase(java.util.Locale.US).contains("mobiletrans");
    }

    /** Remembers that the user owns a purchase, for the rest of this process. */
    public static void setIsPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    // ---- resources ----

    public static String getString(int id) {
        return getContext().getString(id);
    }

    public static String getString(int id, Object... formatArgs) {
        return getContext().getString(id, formatArgs);
    }

    /**
     * The text with the messaging app's name of the given type (0 WhatsApp, 1 WhatsApp Business,
     * 2 GBWhatsApp), as TransAppUtil.getAppString.
     */
    public static String getStringByType(int id, int transType) {
        return TransAppUtil.getAppString(id, transType);
    }

    public static String[] getStringArr(int id) {
        return getContext().getResources().getStringArray(id);
    }

    public static int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    public static int dip2Px(int dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dip * density + (dip >= 0 ? 0.5f : -0.5f));
    }

    public static int px2dip(int px) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (px / density + 0.5f);
    }

    // ---- prices ----

    /**
     * The number inside a store price, with a decimal point: "US$12.99" gives "12.99", "9,99 €"
     * gives "9.99"; "" when there is none.
     */
    public static String getPriceNum(String price) {
        if (price == null) {
            return "";
        }
        StringBuilder number = new StringBuilder();
        boolean started = false;
        for (int i = 0; i < price.length(); i++) {
            char c = price.charAt(i);
            if (Character.isDigit(c) || (started && (c == '.' || c == ','))) {
                number.append(c);
                started = true;
            } else if (started) {
                break;
            }
        }
        String text = number.toString().replace(',', '.');
        while (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        int last = text.lastIndexOf('.');
        if (last > 0 && text.indexOf('.') != last) {
            text = text.substring(0, last).replace(".", "") + text.substring(last);
        }
        return text;
    }

    /** The price number as a double; 0 when it is not a number. */
    public static double getDouble(String number) {
        return NumberUtils.toDouble(number);
    }

    // ---- FAQ link ----

    /** The FAQ icon as a span that records where it was drawn; null when it cannot be loaded. */
    public static VerticalImageSpan getFAQImageDrawableSpan() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.wutsapper_ic_faq);
        if (drawable == null) {
            return null;
        }
        int size = dip2Px(16);
        drawable.setBounds(0, 0, size, size);
        return new VerticalImageSpan(drawable);
    }

    /**
     * The text of resId followed by the FAQ icon; a tap on the icon calls listener with the text
     * view. Without an icon the whole text is the link. The text view needs LinkMovementMethod.
     */
    public static CharSequence getFaqTxtSpan(int resId, VerticalImageSpan span, View.OnClickListener listener) {
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(resId));
        int start = 0;
        if (span != null) {
            builder.append("  ");
            start = builder.length() - 1;
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (listener != null) {
                    listener.onClick(widget);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // keeps the text's own colour, without an underline
                ds.setUnderlineText(false);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    // ---- launching ----

    /** Opens the app's page in a market app; false when no market can show it. */
    public static boolean launchAppDetail(Activity activity, String packageName) {
        if (activity == null || packageName == null) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            KLog.e("UIUtils", "launchAppDetail: no market for " + packageName);
            return false;
        }
    }

    /** Starts the installed app; false (after a toast) when it cannot be started. */
    public static boolean launchApp(Activity activity, String packageName) {
        if (activity == null || packageName == null) {
            return false;
        }
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                KLog.e("UIUtils", "launchApp: " + e.getMessage());
            }
        }
        ToastUtil.getInstance().show(getStringByType(R.string.no_whatsapp_tip, SaveUtils.getTransType()));
        return false;
    }

    /** Starts the messaging app chosen for this transfer. */
    public static boolean launchWhatsApp(Activity activity) {
        return launchApp(activity, TransAppUtil.getAppPackage(SaveUtils.getTransType()));
    }

    /** Whether the soft keyboard covers part of the window (more than a quarter of its height). */
    public static boolean isKeybordShow(Activity activity) {
        if (activity == null) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        int height = decorView.getRootView().getHeight();
        return height - rect.bottom > height / 4;
    }

    /** Sends the app's task to the background without finishing it. */
    public static void forceRunBackground(Activity activity) {
        if (activity != null) {
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Ends use of the wss_app.db copy taken for a transfer without storage permission: its saved
     * path is dropped, so the next transfer takes a fresh copy.
     */
    public static void closeWssDb() {
        KLog.d("UIUtils", "closeWssDb: " + SaveUtils.getWssAppDbPath());
        SaveUtils.saveWssAppDbPath("");
    }
}
