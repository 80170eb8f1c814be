/*
 * Static Android helpers; each getUUID call draws a fresh random UUID, so the value differs
 * between calls and restarts.
 */
package net.zenretia.communication.library.utils;

import android.content.Context;

import java.util.UUID;

/**
 * Android相关工具类。
 */
public class AndroidUtils {

    /**
     * 生成一个新的唯一标识，32位十六进制字符，不含"-"。
     */
    public static String getUUID(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
