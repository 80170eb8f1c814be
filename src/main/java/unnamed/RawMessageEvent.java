/*
 * Plain event carrying one received iot message as raw topic and payload text, both public and
 * mutable.
 */
package unnamed;

/**
 * 收到的iot消息事件
 */
public class RawMessageEvent {
    /**
     * MessageReceiver parses payload and replies on topic.
     */
    public String topic;
    /**
     * Unparsed message body as received.
     */
    public String payload;

    public RawMessageEvent(String topic, String payload) {
        this.topic = topic;
        this.payload = payload;
    }
}
