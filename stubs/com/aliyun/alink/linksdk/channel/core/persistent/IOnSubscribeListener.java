package com.aliyun.alink.linksdk.channel.core.persistent;

import com.aliyun.alink.linksdk.channel.core.base.AError;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. Result of PersistentNet.subscribe; with needUISafety true it arrives on the main thread.
 */
public interface IOnSubscribeListener {

    boolean needUISafety();

    void onSuccess(String topic);

    void onFailed(String topic, AError error);
}
