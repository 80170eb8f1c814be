package com.aliyun.alink.linksdk.channel.core.persistent.mqtt;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. The device's triple, which names its MQTT client and its credentials.
 */
public class MqttInitParams {

    public final String productKey;

    public final String deviceName;

    public final String deviceSecret;

    public MqttInitParams(String productKey, String deviceName, String deviceSecret) {
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.deviceSecret = deviceSecret;
    }
}
