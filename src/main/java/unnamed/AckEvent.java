/*
 * Carries the outcome of a sent message, matched to its pending request by request id.
 */
package unnamed;

/**
 * ACK事件
 */
public class AckEvent {
    public boolean success;
    public String requestId;

    public AckEvent(boolean success, String requestId) {
        this.success = success;
        this.requestId = requestId;
    }
}
