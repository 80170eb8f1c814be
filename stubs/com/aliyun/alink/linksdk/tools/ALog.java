package com.aliyun.alink.linksdk.tools;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. The SDK's log level; the replacement itself logs through android.util.Log.
 */
public class ALog {

    /**
     * Nothing reads level, so unlike the SDK's ALog, setting it turns no logging on or off.
     */
    private static byte level;

    public static void setLevel(byte newLevel) {
        level = newLevel;
    }
}
