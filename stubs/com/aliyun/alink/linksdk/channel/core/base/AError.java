package com.aliyun.alink.linksdk.channel.core.base;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this library; see PersistentNet. A failure's message.
 */
public class AError {

    /**
     * Only a message is kept here, while the SDK's AError also carries an error code.
     */
    private final String msg;

    public AError(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
