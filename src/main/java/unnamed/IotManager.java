/*
 * Joins a MessagePublisher and a MessageReceiver behind one Callback: outgoing reports and ACKs go
 * to the publisher, while incoming messages, connection changes and send results come back through
 * the two inner listeners, which forward them to the callback. Both parts register with EventBus
 * in their constructors, so close must be called once the manager is no longer used to unregister
 * them.
 */
package unnamed;

import net.zenretia.communication.base.IotApplication;
import net.zenretia.communication.library.utils.StringUtils;

public class IotManager {
    private MessagePublisher publisher;
    private MessageReceiver receiver;
    private Callback callback;

    private MessageReceiver.Listener receiverListener = new MessageReceiver.Listener() {
        @Override
        public void onResponse(String topic, IotRequest response) {
            response.setTopic(topic);
            // A null callback drops events without error.
            if (callback != null) {
                callback.onResponse(response);
            }
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            if (callback != null) {
                callback.onConnectionChanged(connected);
            }
        }
    };
    private MessagePublisher.ResultListener publisherListener = new MessagePublisher.ResultListener() {
        @Override
        public void onResult(IotRequest request, boolean success) {
            if (callback != null) {
                callback.onResult(request, success);
            }
        }
    };

    public IotManager(Callback callback) {
        this.callback = callback;

        publisher = new MessagePublisher();
        publisher.setListener(publisherListener);
        receiver = new MessageReceiver();
        receiver.setListener(receiverListener);
    }

    /**
     * 关闭
     */
    public void close() {
        publisher.unregister();
        receiver.unregister();
    }

    /**
     * 发布设备状态
     */
    public void reportDevice(IotRequest request) {
        // Only reportDevice falls back to the default publish topic when none is set; reportStatus
        // and sendAck send to whatever topic the request carries.
        if (StringUtils.isEmpty(request.getTopic())) {
            request.setTopic(IotApplication.PUB_TOPIC);
        }
        publisher.reportDevice(request);
    }

    /**
     * 发布格子状态
     */
    public void reportStatus(IotRequest request) {
        publisher.reportStatus(request);
    }

    /**
     * 发送ACK
     */
    public void sendAck(IotRequest request) {
        publisher.sendAck(request);
    }

    public interface Callback {
        /**
         * 收到响应
         */
        void onResponse(IotRequest response);

        /**
         * 连接状态变化
         */
        void onConnectionChanged(boolean connected);

        /**
         * 发送消息结果
         */
        void onResult(IotRequest request, boolean success);
    }
}
