/*
 * Stand-in for the Sparrow analytics SDK (proprietary, not served). It has only the calls the
 * app makes (SparrowAnalytics, NetWorkStateReceiver), sends nothing anywhere and keeps nothing:
 * it checks each call and answers with the SDK's codes (0 = accepted, non-zero = refused);
 * events are accepted only between init and stop.
 */
package sparrowsdk;

public final class SparrowSdk {

    /** Accepted. */
    public static final int OK = 0;
    /** Refused: init has not run (or stop has). */
    public static final int NOT_RUNNING = -1;
    /** Refused: a required argument is empty. */
    public static final int BAD_ARGUMENT = -2;

    private static boolean running;

    private SparrowSdk() {
    }

    /**
     * Starts the SDK with its cache folder and the app's name.
     */
    public static synchronized int init(String dir, String appName) {
        if (isEmpty(dir) || isEmpty(appName)) {
            return BAD_ARGUMENT;
        }
        running = true;
        return OK;
    }

    /**
     * Stops accepting events; waitMillis is how long the SDK may take to flush (nothing to flush
     * here).
     */
    public static synchronized void stop(long waitMillis) {
        running = false;
    }

    public static synchronized int trackEvent(String type, String action, String label, long value) {
        if (!running) {
            return NOT_RUNNING;
        }
        return isEmpty(type) ? BAD_ARGUMENT : OK;
    }

    public static synchronized int trackExperience(String type, String action, String label) {
        if (!running) {
            return NOT_RUNNING;
        }
        return isEmpty(type) ? BAD_ARGUMENT : OK;
    }

    /**
     * The device and app facts the SDK sends with every event; the track id is required.
     */
    public static int setBaseInfo(String trackId, long pid, String pver, String tzone,
                                  String ip, String lang, String osName, String osVer,
                                  int osBit, String osLang, long installTime,
                                  String channel, String extra) {
        return isEmpty(trackId) ? BAD_ARGUMENT : OK;
    }

    /**
     * A property the SDK adds to every event.
     */
    public static int setCommonProperty(String key, String value) {
        return isEmpty(key) ? BAD_ARGUMENT : OK;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
