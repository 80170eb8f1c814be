package com.aliyun.alink.linksdk.channel.core.base;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. Result of PersistentNet.asyncSend; with needUISafety true it arrives on the main thread.
 */
public interface IOnCallListener {

    boolean needUISafety();

    void onSuccess(ARequest request, AResponse response);

    void onFailed(ARequest request, AError error);
}
