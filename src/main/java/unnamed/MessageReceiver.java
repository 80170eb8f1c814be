/*
 * Receives raw messages and connection changes from EventBus on the main thread, turns each
 * payload into an IotRequest, drops repeats by request id and passes the rest to the Listener. The
 * constructor registers with EventBus, so unregister must be called when the receiver is dropped.
 */
package unnamed;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.zenretia.communication.iot.model.IotRequestData;
import net.zenretia.communication.library.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 消息订阅者
 */
public class MessageReceiver {
    private final String tag = MessageReceiver.class.getName();

    /**
     * IDENTITY naming means JSON keys must match IotRequestData's Java field names exactly, case
     * included.
     */
    protected Gson gson = new GsonBuilder().setFieldNamingStrategy(FieldNamingPolicy.IDENTITY).create();
    private Listener listener;
    /**
     * Ids of recently accepted messages, oldest first, capped at 300 entries.
     */
    private List<String> recentRequestIds = new ArrayList<>();

    public MessageReceiver() {
        // 注册事件总线
        EventBus.getDefault().register(this);
    }

    /**
     * 取消事件订阅
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * 订阅连接状态变化事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectionEvent event) {
        if (event != null && this.listener != null) {
            this.listener.onConnectionChanged(event.connected);
        }
    }

    /**
     * 订阅响应事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleResponse(RawMessageEvent event) {
        if (event != null) {
            // Parsed first into a generic JsonObject, then mapped onto IotRequestData.
            JsonObject jsonObj = gson.fromJson(event.payload, JsonObject.class);
            IotRequestData requestData = gson.fromJson(jsonObj, IotRequestData.class);
            IotRequest iotRequest = RequestFactory.buildRequest(event.topic, requestData);

            // 重复消息过滤
            if (StringUtils.isNotEmpty(iotRequest.getRequestId()) && recentRequestIds.contains(iotRequest.getRequestId())) {
                AppLogger.error(AppLogger.LEVEL_DEBUG, tag, "接收到重复请求：请求id为" + iotRequest.getRequestId());
                return;
            }
            recentRequestIds.add(iotRequest.getRequestId());
            if (recentRequestIds.size() > 300) {
                recentRequestIds.remove(0);
            }

            if (this.listener != null) {
                this.listener.onResponse(event.topic, iotRequest);
            }
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 事件监听器
     */
    public interface Listener {
        /**
         * 收到响应事件
         */
        void onResponse(String topic, IotRequest response);

        /**
         * 连接状态变化
         */
        void onConnectionChanged(boolean connected);
    }
}
