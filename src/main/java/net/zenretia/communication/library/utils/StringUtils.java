/*
 * Static string helpers: emptiness checks that treat null like an empty string, and a query
 * builder with optional UTF-8 form encoding.
 */
package net.zenretia.communication.library.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 字符串工具类。
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * 将参数拼接到url后面，例如 url?a=1&b=2。
     *
     * @param url    地址
     * @param params 参数，为空时返回url本身
     * @param encode 是否对参数进行URL编码
     * @return 拼接后的地址
     */
    public static String buildQueryString(String url, Map<String, String> params, boolean encode) {
        // With no params the url comes back unchanged, even when it is empty.
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        builder.append(url.contains("?") ? "&" : "?");
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!first) {
                builder.append("&");
            }
            first = false;
            builder.append(encode ? encode(entry.getKey()) : entry.getKey()).append("=");
            // A null value still writes "key=", so the key is kept with an empty value.
            if (entry.getValue() != null) {
                builder.append(encode ? encode(entry.getValue()) : entry.getValue());
            }
        }
        return builder.toString();
    }

    private static String encode(String text) {
        try {
            // Form encoding turns a space into + and other non-ASCII characters into %XX bytes.
            // UTF-8 is always supported by Java, so the raw-text fallback is not expected to run.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
