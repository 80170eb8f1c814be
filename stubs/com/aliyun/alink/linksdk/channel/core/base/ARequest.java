package com.aliyun.alink.linksdk.channel.core.base;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. A request handed to the channel.
 */
public class ARequest {
}
