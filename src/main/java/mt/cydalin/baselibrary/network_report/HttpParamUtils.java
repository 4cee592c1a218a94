/*
 * Helpers for report requests: building a JSON body, reading a body back as text, signing
 * parameters with an MD5 of sorted key:value pairs wrapped in the app key and secret, hex-encoding
 * a string, and picking a charset. createVcV2 passes each value through getSpecialUrl before
 * URL-decoding it and reads the key and secret from ApiConstant at call time.
 */
package mt.cydalin.baselibrary.network_report;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mt.cydalin.baselibrary.utils.klog.KLog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

/**
 * 网络请求常用请求参数工具类
 */

public class HttpParamUtils {
    /**
     * hex数组
     **/
    private static final String hexString = "0123456789abcdef";

    private static class StaticSingletonHolder {
        private static final HttpParamUtils INSTANCE = new HttpParamUtils();
    }

    public static HttpParamUtils getInstance() {
        return StaticSingletonHolder.INSTANCE;
    }


    /**
     * Wraps the JSON string as a UTF-8 application/json request body.
     */
    public RequestBody getPostBody(String json) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }

    /**
     * Returns "" for a null body and the exception message if writing the body fails; otherwise
     * reads the buffered bytes as UTF-8.
     */
    public static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            if (request != null)
                request.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return e.getMessage();
        }
    }

    /**
     * 生成vcv2 签名
     *
     * @param rows 要签名的 map
     * @return md5
     */
    public static String createVcV2(Map<String, String> rows) {
        // Sorts the keys so the signature does not depend on map order; {b=2, a=x y} gives "a:x
        // y;b:2", which is then signed as "KEY;a:x y;b:2;SECRET" with APP_KEY and APP_SECRET in
        // place of KEY and SECRET.
        List<String> keys = new ArrayList<>();
        keys.addAll(rows.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            // A null value is skipped entirely, key included.
            if (rows.get(key) != null) {
                sb.append(key).append(":"); //key
                sb.append(URLDecoder.decode(getSpecialUrl(rows.get(key)))); //url decode
                sb.append(";");
            }
        }
        // Drops the trailing separator; with an empty map or only null values nothing is found,
        // tempParam stays empty and the base becomes KEY;;SECRET.
        int lastSeparator = sb.lastIndexOf(";");
        if (lastSeparator >= 0) {
            sb.deleteCharAt(lastSeparator);
        }
        String tempParam = sb.toString();

        String signBase = String.format("%s;%s;%s", ApiConstant.APP_KEY, tempParam, ApiConstant.APP_SECRET);
        KLog.v("ApiConstants", tempParam);
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            KLog.e("exception:" + e.toString());
        }
        // Returns "" when MD5 is unavailable, and likewise if UTF-8 encoding fails below.
        if (digest == null) {
            return "";
        }
        byte[] md5;
        try {
            md5 = digest.digest(signBase.getBytes("UTF-8"));
            String md5Hex = HttpsUtil.toHex(md5);
            return md5Hex.toLowerCase();
        } catch (UnsupportedEncodingException e) {
            KLog.e("exception:" + e.toString());
        }

        return "";
    }

    /**
     * Uses the platform default charset, then maps each byte's high and low four bits to lowercase
     * hex digits; "A" (0x41) becomes "41".
     */
    public static String encodeHex(String string) {

        byte[] bytes = string.getBytes();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            //取出字节的高四位 作为索引得到相应的十六进制标识符
            sb.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
            //取出字节的低四位 作为索引得到相应的十六进制标识符
            sb.append(hexString.charAt((bytes[i] & 0x0f)));
        }

        return sb.toString();
    }

    /**
     * 防止不合法字符丢失
     */
    private static String getSpecialUrl(String value) {
        // Escapes these characters so the later URLDecoder.decode gives the value back unchanged;
        // without it "a+b" would decode to "a b" and a lone "%" would make decode throw.
        String result = value;
        result = result.replace("%", "%25"); //必须要放第一个，否则之后添加%会导致替换错误
        result = result.replace("+", "%2B");
        result = result.replace("'", "%27");
        result = result.replace("#", "%23");
        result = result.replace("=", "%3D");
        result = result.replace("?", "%3F");
        result = result.replace(" ", "%20");
        result = result.replace("&", "%26");
        result = result.replace("\"", "%22");
        return result;
    }

    /**
     * 获取 MediaType 规定的 Charset,未指定或不支持时返回UTF8
     *
     * @param mediaType mediaType
     * @return Charset utf8
     */
    public static Charset getCharset(MediaType mediaType) {
        // Falls back to UTF-8 when the media type names no charset or one whose lookup throws
        // UnsupportedCharsetException.
        try {
            return mediaType.charset(StandardCharsets.UTF_8);
        } catch (UnsupportedCharsetException e) {
            KLog.e("exception:" + e.toString());
        }

        return StandardCharsets.UTF_8;
    }
}
