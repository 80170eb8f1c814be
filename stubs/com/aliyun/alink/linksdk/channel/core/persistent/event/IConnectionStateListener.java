package com.aliyun.alink.linksdk.channel.core.persistent.event;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. Changes of the MQTT link.
 */
public interface IConnectionStateListener {

    void onConnectFail(String errorMsg);

    void onConnected();

    void onDisconnect();
}
