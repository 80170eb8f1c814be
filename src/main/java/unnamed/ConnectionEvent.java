/*
 * Carries whether the connection is up, for MessageReceiver to pass on to its listener.
 */
package unnamed;

/**
 * 连接状态事件
 */
public class ConnectionEvent {
    public boolean connected;

    public ConnectionEvent(boolean connected) {
        this.connected = connected;
    }
}
