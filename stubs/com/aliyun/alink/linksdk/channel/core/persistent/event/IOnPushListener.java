package com.aliyun.alink.linksdk.channel.core.persistent.event;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. A message the broker pushed; onCommand is called only when shouldHandle accepts the topic.
 */
public interface IOnPushListener {

    void onCommand(String topic, String payload);

    boolean shouldHandle(String topic);
}
