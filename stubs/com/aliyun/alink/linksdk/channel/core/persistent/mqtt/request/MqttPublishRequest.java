package com.aliyun.alink.linksdk.channel.core.persistent.mqtt.request;

import com.aliyun.alink.linksdk.channel.core.base.ARequest;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. One message to publish: its topic and its payload (sent as UTF-8 text).
 */
public class MqttPublishRequest extends ARequest {

    /**
     * Nothing reads isRPC here, so every request is published alike, whereas in the SDK it makes
     * the call wait for the reply.
     */
    public boolean isRPC;

    public String topic;

    public Object payloadObj;
}
