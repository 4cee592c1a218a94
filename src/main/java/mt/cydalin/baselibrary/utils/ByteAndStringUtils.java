/*
 * String and byte helpers. One method reverses text in groups of four characters, and another
 * passes its input straight to Image64BitKeyScanUtil. A third turns a hex string into bytes using
 * the hexString lookup table, and any exception while decoding yields null.
 */
package mt.cydalin.baselibrary.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mt.cydalin.baselibrary.utils.klog.KLog;

public class ByteAndStringUtils {

    /**
     * Each run of four characters is reversed, the runs keep their order, and a shorter last run
     * is reversed too. For example, "abcdefgh12" becomes "dcbahgfe21", and an empty string gives
     * "".
     */
    public static String dealArDCode(String code) {
        List<String> stringList = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        char[] data = code.toCharArray();
        int beginIndex = 0;
        for (char datum : data) {
            stringBuilder.append(datum);
            beginIndex++;
            if (beginIndex % 4 == 0) {
                String string = stringBuilder.reverse().toString();
                stringList.add(string);
                stringBuilder = new StringBuilder();
            } else if (beginIndex == code.length()) {
                String string = stringBuilder.reverse().toString();
                stringList.add(string);
                stringBuilder = new StringBuilder();
            }
        }

        for (String ele : stringList) {
            stringBuilder.append(ele);
        }
        KLog.d("code=" + code + " deal end=" + stringBuilder.toString());
        return stringBuilder.toString();
    }

    private final static String hexString = "0123456789abcdef";
    public static String getCodeOnLanguage(String code) {
        return Image64BitKeyScanUtil.dealArCode(code);
    }

    public static byte[] str16DecodeToByteArray(String hexStr) {
        byte[] result = null;
        ByteArrayOutputStream writer = null;
        try {
            // Each pair of characters gives one byte, with the first character's table index as
            // the high nibble, so "1f" yields (1<<4)|15 = 31. An odd length makes charAt(i + 1)
            // throw and a null input throws on length(); both are caught, so null is returned.
            writer = new ByteArrayOutputStream(
                    hexStr.length() / 2);

            // 将每2位16进制整数组装成一个字节
            for (int i = 0; i < hexStr.length(); i += 2)
                writer.write((byte) ((hexString.indexOf(hexStr
                        .charAt(i)) << 4) | hexString.indexOf(hexStr
                        .charAt(i + 1))));
            result = writer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;

    }
}
