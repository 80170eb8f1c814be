/*
 * Immutable holder for a topic, a request id and a message text, all fixed when it is queued.
 */
package net.zenretia.communication.iot.model;

/**
 * 等待iot连接后再发送的消息。
 */
public class IotQueue {
    private String topic;
    private String requestId;
    private String message;

    public IotQueue(String topic, String requestId, String message) {
        this.topic = topic;
        this.requestId = requestId;
        this.message = message;
    }

    public String getTopic() {
        return topic;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getMessage() {
        return message;
    }
}
