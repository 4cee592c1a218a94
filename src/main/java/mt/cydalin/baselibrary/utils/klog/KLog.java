package mt.cydalin.baselibrary.utils.klog;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mt.cydalin.baselibrary.utils.FileUtils;
import mt.cydalin.baselibrary.utils.TimeUtil;

/**
 * The app's logger. Every call goes to logcat through android.util.Log (in pieces when long, see
 * BaseLog). A call without a tag is tagged with the calling file's name; a call without a message
 * logs the calling code location. file(...) also appends the line to the day's log file in the
 * storage log folder (FileUtils.getStorageLogDir()/yyyy-MM-dd.txt), the file that the feedback
 * screen attaches.
 */
public final class KLog {

    private static final String NULL_TIPS = "Log with null object";
    private static final String DEFAULT_MESSAGE = "execute";

    /** One writer thread keeps the lines of the log file in call order and off the caller. */
    private static final ExecutorService FILE_WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "KLog-file");
        thread.setDaemon(true);
        return thread;
    });

    private KLog() {
    }

    public static void v() {
        printLog(Log.VERBOSE, null, DEFAULT_MESSAGE, true);
    }

    public static void v(Object msg) {
        printLog(Log.VERBOSE, null, textOf(msg), false);
    }

    public static void v(String tag, Object... objects) {
        printTagged(Log.VERBOSE, tag, objects);
    }

    public static void d() {
        printLog(Log.DEBUG, null, DEFAULT_MESSAGE, true);
    }

    public static void d(Object msg) {
        printLog(Log.DEBUG, null, textOf(msg), false);
    }

    public static void d(String tag, Object... objects) {
        printTagged(Log.DEBUG, tag, objects);
    }

    public static void i() {
        printLog(Log.INFO, null, DEFAULT_MESSAGE, true);
    }

    public static void i(Object msg) {
        printLog(Log.INFO, null, textOf(msg), false);
    }

    public static void i(String tag, Object... objects) {
        printTagged(Log.INFO, tag, objects);
    }

    public static void w() {
        printLog(Log.WARN, null, DEFAULT_MESSAGE, true);
    }

    public static void w(Object msg) {
        printLog(Log.WARN, null, textOf(msg), false);
    }

    public static void w(String tag, Object... objects) {
        printTagged(Log.WARN, tag, objects);
    }

    public static void e() {
        printLog(Log.ERROR, null, DEFAULT_MESSAGE, true);
    }

    public static void e(Object msg) {
        printLog(Log.ERROR, null, textOf(msg), false);
    }

    public static void e(String tag, Object... objects) {
        printTagged(Log.ERROR, tag, objects);
    }

    /**
     * Logs at debug level and appends "time tag: message" to the day's log file.
     */
    public static void file(String tag, Object msg) {
        final String safeTag = tag == null ? callerTag() : tag;
        final String text = textOf(msg);
        BaseLog.printDefault(Log.DEBUG, safeTag, text);
        final String line = TimeUtil.getFormatTime() + " " + safeTag + ": " + text + "\n";
        try {
            FILE_WRITER.execute(() -> appendToLogFile(line));
        } catch (Exception e) {
            Log.e("KLog", "log file not written: " + e.getMessage());
        }
    }

    /** Marks that a screen built on view binding was created. */
    public static void ui(Class<?> cls) {
        BaseLog.printDefault(Log.DEBUG, "KLog-ui", "ui: " + (cls == null ? "null" : cls.getName()));
    }

    /** Marks that a screen still built on the older base classes was created. */
    public static void uiTodo(Class<?> cls) {
        BaseLog.printDefault(Log.DEBUG, "KLog-ui", "uiTodo: " + (cls == null ? "null" : cls.getName()));
    }

    private static void appendToLogFile(String line) {
        Writer writer = null;
        try {
            File logFile = new File(FileUtils.getStorageLogDir(), TimeUtil.getFormatDate() + ".txt");
            writer = new FileWriter(logFile, true);
            writer.write(line);
        } catch (Exception e) {
            Log.e("KLog", "log file not written: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * A call with a single text argument may land here with no objects (Kotlin picks this overload
     * for a String argument); the text is then the message, not the tag.
     */
    private static void printTagged(int priority, String tag, Object[] objects) {
        if (objects == null || objects.length == 0) {
            printLog(priority, null, textOf((Object) tag), false);
        } else {
            printLog(priority, tag, joinText(objects), false);
        }
    }

    private static void printLog(int priority, String tag, String msg, boolean withLocation) {
        StackTraceElement caller = callerElement();
        String safeTag = tag != null ? tag : tagOf(caller);
        String text = msg;
        if (withLocation && caller != null) {
            text = location(caller) + text;
        }
        BaseLog.printDefault(priority, safeTag, text);
    }

    private static String joinText(Object[] objects) {
        if (objects == null) {
            return NULL_TIPS;
        }
        if (objects.length == 0) {
            return DEFAULT_MESSAGE;
        }
        if (objects.length == 1) {
            return textOf(objects[0]);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < objects.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(textOf(objects[i]));
        }
        return builder.toString();
    }

    private static String textOf(Object object) {
        if (object == null) {
            return "null";
        }
        if (object instanceof Throwable) {
            StringWriter trace = new StringWriter();
            ((Throwable) object).printStackTrace(new PrintWriter(trace));
            return trace.toString();
        }
        return String.valueOf(object);
    }

    private static StackTraceElement callerElement() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String own = KLog.class.getName();
        boolean seenOwn = false;
        for (StackTraceElement element : elements) {
            boolean isOwn = element.getClassName().equals(own);
            if (isOwn) {
                seenOwn = true;
            } else if (seenOwn) {
                return element;
            }
        }
        return null;
    }

    private static String callerTag() {
        return tagOf(callerElement());
    }

    private static String tagOf(StackTraceElement caller) {
        if (caller == null) {
            return "KLog";
        }
        String fileName = caller.getFileName();
        if (fileName == null) {
            String className = caller.getClassName();
            return className.substring(className.lastIndexOf('.') + 1);
        }
        int dot = fileName.indexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static String location(StackTraceElement caller) {
        int line = Math.max(0, caller.getLineNumber());
        return "[ (" + caller.getFileName() + ":" + line + ")#" + caller.getMethodName() + " ] ";
    }
}
