package mt.cydalin.baselibrary.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Date and duration texts. Formats meant for files, logs and analytics use Locale.US so that the
 * digits are ASCII whatever the device language; transferLongToDateBySystem uses the device locale
 * because it is shown to the user.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /** Today's date, e.g. "2024-03-05"; names the day's log files. */
    public static String getFormatDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The current time, e.g. "2024-03-05-14-30-59"; safe inside file names. */
    public static String getFormatTime() {
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
    }

    public static String dateToString(Date date, String format) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static String longToTimeStr(long timeMillis, String format) {
        return new SimpleDateFormat(format, Locale.US).format(new Date(timeMillis));
    }

    /** A date in the device's own locale and time zone, e.g. for an expiry date. */
    public static String transferLongToDateBySystem(long timeMillis, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timeMillis));
    }

    /** Whole days from start to end; 0 when end is not later. */
    public static int getSubDay(long startMillis, long endMillis) {
        if (endMillis <= startMillis) {
            return 0;
        }
        return (int) TimeUnit.MILLISECONDS.toDays(endMillis - startMillis);
    }

    /** A duration in milliseconds as "HH:mm:ss", e.g. 3723000 gives "01:02:03". */
    public static String formatLongToTimeStr(long durationMillis) {
        long seconds = Math.max(0L, durationMillis) / 1000L;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** A remaining time in seconds as "mm:ss", or "H:mm:ss" from one hour on. */
    public static String formatSecondToTimeStr(long seconds) {
        long value = Math.max(0L, seconds);
        long hours = value / 3600;
        long minutes = (value % 3600) / 60;
        long secs = value % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    public static String formatSecondToTimeStr(int seconds) {
        return formatSecondToTimeStr((long) seconds);
    }

    /**
     * A duration in milliseconds as an analytics bucket: "0-1min", "1-5min", "5-10min",
     * "10-30min", "30-60min", "1-2h", "2-5h" or "5h+". A negative duration gives "other".
     */
    public static String timeFormatIntervalStr(long durationMillis) {
        if (durationMillis < 0) {
            return "other";
        }
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis);
        if (minutes < 1) {
            return "0-1min";
        } else if (minutes < 5) {
            return "1-5min";
        } else if (minutes < 10) {
            return "5-10min";
        } else if (minutes < 30) {
            return "10-30min";
        } else if (minutes < 60) {
            return "30-60min";
        } else if (minutes < 120) {
            return "1-2h";
        } else if (minutes < 300) {
            return "2-5h";
        }
        return "5h+";
    }

    /**
     * A longer span in milliseconds (such as from install to purchase) as an analytics bucket:
     * "0-1h", "1-24h", "1-3d", "3-7d", "7-30d" or "30d+". A negative span gives "other".
     */
    public static String timeFormatIntervalStr2(long durationMillis) {
        if (durationMillis < 0) {
            return "other";
        }
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
        if (hours < 1) {
            return "0-1h";
        } else if (hours < 24) {
            return "1-24h";
        } else if (hours < 24 * 3) {
            return "1-3d";
        } else if (hours < 24 * 7) {
            return "3-7d";
        } else if (hours < 24 * 30) {
            return "7-30d";
        }
        return "30d+";
    }
}
