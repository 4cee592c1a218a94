package mt.cydalin.baselibrary.network_report;

/**
 * Byte helpers for request signing.
 */
public class HttpsUtil {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Two hex digits per byte, high nibble first, upper case: {0x1f, (byte) 0xa0} gives "1FA0".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]);
            sb.append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }
}
