/*
 * Thin static wrappers passing tag, message and throwable straight to android.util.Log at debug
 * and error level.
 */
package net.zenretia.communication.library.utils;

import android.util.Log;

/**
 * 日志工具类。
 */
public class LogUtils {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
