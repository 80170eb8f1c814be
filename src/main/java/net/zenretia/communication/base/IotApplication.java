/*
 * Keeps the app-wide singleton that owns the device's MQTT link through the Aliyun link SDK,
 * builds its subscribe and publish topics from DeviceConfig, and reports link state changes as
 * ConnectionEvent on EventBus. onCreate must run first to set the instance, config and queue;
 * initMqtt then opens the link. pushMessage sends only while both the network flag and the IoT
 * flag are true, and otherwise queues the message; resendQueue flushes the queue on connect or
 * when the network comes back. Incoming pushes are posted as RawMessageEvent, and each publish
 * result is posted as AckEvent carrying the caller's requestId.
 */
package net.zenretia.communication.base;

import android.app.Application;
import android.util.Log;

import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.core.base.ARequest;
import com.aliyun.alink.linksdk.channel.core.base.AResponse;
import com.aliyun.alink.linksdk.channel.core.base.IOnCallListener;
import com.aliyun.alink.linksdk.channel.core.persistent.IOnSubscribeListener;
import com.aliyun.alink.linksdk.channel.core.persistent.PersistentNet;
import com.aliyun.alink.linksdk.channel.core.persistent.event.IConnectionStateListener;
import com.aliyun.alink.linksdk.channel.core.persistent.event.IOnPushListener;
import com.aliyun.alink.linksdk.channel.core.persistent.event.PersistentEventDispatcher;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttInitParams;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.request.MqttPublishRequest;
import com.aliyun.alink.linksdk.tools.ALog;

import java.util.ArrayList;
import java.util.List;

import net.zenretia.communication.iot.model.IotQueue;
import net.zenretia.communication.library.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppLogger;
import unnamed.ConnectionEvent;
import unnamed.RawMessageEvent;
import unnamed.AckEvent;
import unnamed.DeviceConfig;

public class IotApplication extends Application {

    private final String TAG = IotApplication.class.getName();

    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static IotApplication instance;

    /**
     * Supplies the product key, device name and secret used both for the topic strings and for the
     * MQTT login parameters.
     */
    private DeviceConfig iotPreference;

    /**
     * Static and null until initMqtt runs; both become empty strings when no device name is
     * configured.
     */
    public static String SUB_TOPIC; /*订阅topic*/
    public static String PUB_TOPIC;/*发布topic*/

    /**
     * 网络是否连接
     */
    private boolean networkConnected;

    /**
     * iot是否连接
     */
    private boolean iotConnected;

    /**
     * 推送监听是否已注册：每条链路注册一次，重连时只重新订阅
     */
    private boolean pushListenerRegistered;

    /**
     * 待发送消息队列
     */
    private List<IotQueue> iotQueueList;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        iotPreference = new DeviceConfig(this);

        iotQueueList = new ArrayList<>();

        // Starts true, so until setNetworkConnected(false) is called only iotConnected decides
        // whether pushMessage sends or queues.
        networkConnected = true;
    }

    /**
     * 初始化mqtt
     */
    public void initMqtt() {
        // With productKey "pk" and deviceName "dn" this gives SUB_TOPIC "/pk/dn/get" and PUB_TOPIC
        // "/pk/dn/update".
        if(StringUtils.isNotEmpty(iotPreference.getDeviceName())) {
            SUB_TOPIC = "/" + iotPreference.getProductKey() + "/" + iotPreference.getDeviceName() + "/get";
            PUB_TOPIC = "/" + iotPreference.getProductKey() + "/" + iotPreference.getDeviceName() + "/update";
        } else {
            SUB_TOPIC = "";
            PUB_TOPIC = "";
        }

        //设置日志级别
        ALog.setLevel((byte) 4);

        MqttInitParams initParams = new MqttInitParams(iotPreference.getProductKey(), iotPreference
                .getDeviceName(), iotPreference.getDeviceSecret());
        // init drops the earlier link's listeners, so the new link registers its own.
        pushListenerRegistered = false;
        PersistentNet.getInstance().init(this, initParams);

        // The listener outlives any single connection: onConnected and onDisconnect can fire many
        // times, and each call flips iotConnected and posts a ConnectionEvent.
        PersistentEventDispatcher.getInstance().registerOnTunnelStateListener(new IConnectionStateListener() {
            @Override
            public void onConnectFail(String errorMsg) {
                AppLogger.debug(AppLogger.LEVEL_DEBUG, TAG, "iot 连接失败: " + errorMsg);
                iotConnected = false;

                EventBus.getDefault().post(new ConnectionEvent(false));
            }

            @Override
            public void onConnected() {
                AppLogger.debug(AppLogger.LEVEL_DEBUG, TAG, "iot 连接成功");
                // iotConnected must be true before resendQueue below, otherwise every queued
                // pushMessage call would be queued again instead of sent.
                iotConnected = true;

                EventBus.getDefault().post(new ConnectionEvent(true));

                // Subscribes again on every connect, before the queue is flushed.
                initMqttMessageListener();

                resendQueue();
            }

            @Override
            public void onDisconnect() {
                AppLogger.debug(AppLogger.LEVEL_DEBUG, TAG, "iot 断开连接");
                iotConnected = false;

                EventBus.getDefault().post(new ConnectionEvent(false));
            }
        }, true);
    }

    /**
     * 初始化MQTT消息监听
     */
    public void initMqttMessageListener() {
        // The subscribe result is only logged; a failed subscription leaves iotConnected unchanged
        // and posts no event.
        PersistentNet.getInstance().subscribe(SUB_TOPIC, new IOnSubscribeListener() {
            @Override
            public boolean needUISafety() {
                return false;
            }

            @Override
            public void onSuccess(String topic) {
                Log.d(TAG, "onSuccess:" + topic);
            }

            @Override
            public void onFailed(String topic, AError aError) {
                Log.d(TAG, "onFailed: " + topic);
            }
        });

        // The push listener stays registered across reconnects; a second one would post every
        // message twice.
        if (pushListenerRegistered) return;
        // Set before registering, so a second connect in the same link reaches the return above
        // and only resubscribes.
        pushListenerRegistered = true;
        PersistentEventDispatcher.getInstance().registerOnPushListener(new IOnPushListener() {
            @Override
            public void onCommand(String topic, String payload) {
                AppLogger.debug(AppLogger.LEVEL_DEBUG, TAG, "接收到服务器下发的iot 请求：topic = " + topic + ", data = " + payload);
                // For a topic like "/sys/pk/dn/rrpc/request/123", lastIndexOf keeps the slash, so
                // rrpcId is "/123" and the topic becomes
                // "/sys/<productKey>/<deviceName>/rrpc/response/123".
                if (topic.startsWith("/sys/") && topic.contains("/rrpc/request/")) {
                    String rrpcId = topic.substring(topic.lastIndexOf("/"), topic.length());
                    topic = "/sys/" + iotPreference.getProductKey() + "/"
                            + iotPreference.getDeviceName() + "/rrpc/response" + rrpcId;
                }

                // For RRPC requests, subscribers get the rewritten response topic, not the topic
                // the message arrived on.
                EventBus.getDefault().post(new RawMessageEvent(topic, payload));
            }

            @Override
            public boolean shouldHandle(String topic) {
                // Accepts every pushed topic, not just SUB_TOPIC, so all server pushes reach
                // EventBus.
                return true;
            }
        }, true);
    }

    /**
     * pub消息推送
     */
    public void pushMessage(final String topic, final String requestId, final String message) {
        // When either flag is false the message is only queued, and no AckEvent is posted for it
        // until it is sent later.
        if(networkConnected && iotConnected) {
            MqttPublishRequest request = new MqttPublishRequest();
            request.isRPC = false;
            // A null or empty topic falls back to PUB_TOPIC, which is resolved now, at send time.
            request.topic = StringUtils.isNotEmpty(topic) ? topic : PUB_TOPIC;
            request.payloadObj = message;

            PersistentNet.getInstance().asyncSend(request, new IOnCallListener() {
                @Override
                public boolean needUISafety() {
                    return false;
                }

                @Override
                public void onSuccess(ARequest aRequest, AResponse aResponse) {
                    Log.d(TAG, "pushMessage: topic : " + topic + ", message : " + message + " success");
                    // The requestId is passed back unchanged so listeners can match the ack to the
                    // message they sent.
                    EventBus.getDefault().post(new AckEvent(true, requestId));
                }

                @Override
                public void onFailed(ARequest aRequest, AError aError) {
                    Log.d(TAG, "pushMessage: topic : " + topic + ", message : " + message + " error : " + aError.getMsg());
                    EventBus.getDefault().post(new AckEvent(false, requestId));
                }
            });
        } else {
            // Stores the topic exactly as given; an empty topic is replaced by PUB_TOPIC only when
            // the message is finally sent.
            IotQueue queue = new IotQueue(topic, requestId, message);
            iotQueueList.add(queue);
        }
    }

    public static IotApplication getInstance() {
        return instance;
    }

    public void setNetworkConnected(boolean networkConnected) {
        // Only a false-to-true change triggers a resend; repeated true calls or going offline
        // never flush the queue.
        boolean isNeedSend = !this.networkConnected && networkConnected;
        this.networkConnected = networkConnected;

        if(isNeedSend) resendQueue();
    }

    /**
     * 重新发送队列中的信息
     */
    private void resendQueue() {
        // Each entry goes back through pushMessage, which checks both flags again, in the order
        // the entries were queued.
        for(IotQueue queue : iotQueueList) {
            pushMessage(queue.getTopic(), queue.getRequestId(), queue.getMessage());
        }

        // The queue is emptied only after every entry has been passed to pushMessage.
        iotQueueList.clear();
    }
}
