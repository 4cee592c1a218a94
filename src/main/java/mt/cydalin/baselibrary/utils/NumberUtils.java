package mt.cydalin.baselibrary.utils;

/**
 * Lenient number conversions: a Number is converted directly, anything else is parsed from its
 * text (a decimal comma is read as a point). null or unparsable input gives 0.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = textOf(value);
        if (text == null) {
            return 0L;
        }
        try {
            // "12,7" becomes "12.7", fails parseLong, then parseDouble gives 12.7, and the cast
            // truncates it to 12; "1e3" gives 1000.
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(text);
            } catch (NumberFormatException e2) {
                return 0L;
            }
        }
    }

    public static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = textOf(value);
        if (text == null) {
            return 0d;
        }
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    public static float toFloat(Object value) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        // "3,5" gives 3.5f; null or blank text gives 0f.
        return (float) toDouble(value);
    }

    private static String textOf(Object value) {
        if (value == null) {
            return null;
        }
        // Every comma becomes a point, so "1,000" reads as 1.0, not 1000.
        String text = String.valueOf(value).trim().replace(',', '.');
        return text.isEmpty() ? null : text;
    }
}
