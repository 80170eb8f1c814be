package com.aliyun.alink.linksdk.channel.core.persistent;

import android.content.Context;
import android.util.Log;

import com.aliyun.alink.linksdk.channel.core.base.AError;
import com.aliyun.alink.linksdk.channel.core.base.AResponse;
import com.aliyun.alink.linksdk.channel.core.base.IOnCallListener;
import com.aliyun.alink.linksdk.channel.core.persistent.event.PersistentEventDispatcher;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttInitParams;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.request.MqttPublishRequest;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the IoT device SDK's persistent MQTT channel (the SDK is not served by any
 * registry), written for this library. It hands on to Eclipse Paho: it connects to the broker
 * named by the system property {@value #BROKER_PROPERTY} (default tcp://localhost:1883, this
 * machine) as the device given to init, retries a failed connect and reconnects a lost link by
 * itself, subscribes, publishes with QoS 1 (success once the broker acknowledges), takes the
 * device's RRPC request topic as the platform delivers it, and passes pushed messages and link
 * changes to PersistentEventDispatcher.
 */
public class PersistentNet {

    public static final String BROKER_PROPERTY = "iot.mqtt.broker";

    private static final String TAG = "PersistentNet";

    private static final int RETRY_DELAY_MS = 1000;

    private static PersistentNet instance;

    private MqttAsyncClient client;

    private MqttConnectOptions options;

    private Timer retryTimer;

    public static synchronized PersistentNet getInstance() {
        if (instance == null) {
            instance = new PersistentNet();
        }
        return instance;
    }

    /**
     * Drops any earlier link and its listeners, then connects as the given device.
     */
    public synchronized void init(Context context, MqttInitParams params) {
        close();
        PersistentEventDispatcher.getInstance().clear();
        final String rrpcTopic = "/sys/" + params.productKey + "/" + params.deviceName + "/rrpc/request/+";
        options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setMaxReconnectDelay(RETRY_DELAY_MS * 2);
        options.setCleanSession(true);
        // The device secret itself goes out as the MQTT password, and the client id is just
        // productKey.deviceName, whereas the SDK signs the login with a password computed from the
        // secret and a client id that names the signing method.
        options.setUserName(params.deviceName + "&" + params.productKey);
        options.setPassword(params.deviceSecret == null ? new char[0] : params.deviceSecret.toCharArray());
        try {
            client = new MqttAsyncClient(System.getProperty(BROKER_PROPERTY, "tcp://localhost:1883"),
                    params.productKey + "." + params.deviceName, new MemoryPersistence());
        } catch (MqttException e) {
            PersistentEventDispatcher.getInstance().dispatchConnectFail(e.toString());
            return;
        }
        final MqttAsyncClient current = client;
        retryTimer = new Timer("PersistentNet-retry", true);
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                try {
                    current.subscribe(rrpcTopic, 1);
                } catch (MqttException e) {
                    Log.e(TAG, "rrpc subscribe failed", e);
                }
                PersistentEventDispatcher.getInstance().dispatchConnected();
            }

            @Override
            public void connectionLost(Throwable cause) {
                PersistentEventDispatcher.getInstance().dispatchDisconnected();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                PersistentEventDispatcher.getInstance().dispatchPush(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        connect(current);
    }

    private void connect(final MqttAsyncClient target) {
        try {
            target.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    PersistentEventDispatcher.getInstance().dispatchConnectFail(String.valueOf(exception));
                    scheduleRetry(target);
                }
            });
        } catch (MqttException e) {
            PersistentEventDispatcher.getInstance().dispatchConnectFail(e.toString());
            scheduleRetry(target);
        }
    }

    private synchronized void scheduleRetry(final MqttAsyncClient target) {
        if (target != client) {
            return;
        }
        retryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (PersistentNet.this) {
                    if (target == client) {
                        connect(target);
                    }
                }
            }
        }, RETRY_DELAY_MS);
    }

    public synchronized void subscribe(final String topic, final IOnSubscribeListener listener) {
        try {
            client.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    PersistentEventDispatcher.getInstance().run(listener.needUISafety(), () -> listener.onSuccess(topic));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    PersistentEventDispatcher.getInstance().run(listener.needUISafety(),
                            () -> listener.onFailed(topic, new AError(String.valueOf(exception))));
                }
            });
        } catch (MqttException | RuntimeException e) {
            PersistentEventDispatcher.getInstance().run(listener.needUISafety(), () -> listener.onFailed(topic, new AError(e.toString())));
        }
    }

    public synchronized void asyncSend(final MqttPublishRequest request, final IOnCallListener listener) {
        byte[] payload = String.valueOf(request.payloadObj).getBytes(StandardCharsets.UTF_8);
        try {
            client.publish(request.topic, payload, 1, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    PersistentEventDispatcher.getInstance().run(listener.needUISafety(), () -> listener.onSuccess(request, new AResponse()));
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    PersistentEventDispatcher.getInstance().run(listener.needUISafety(),
                            () -> listener.onFailed(request, new AError(String.valueOf(exception))));
                }
            });
        } catch (MqttException | RuntimeException e) {
            PersistentEventDispatcher.getInstance().run(listener.needUISafety(), () -> listener.onFailed(request, new AError(e.toString())));
        }
    }

    private void close() {
        if (retryTimer != null) {
            retryTimer.cancel();
        }
        if (client != null) {
            MqttAsyncClient old = client;
            client = null;
            try {
                old.disconnectForcibly(0, 500);
            } catch (MqttException e) {
                Log.d(TAG, "not connected: " + e);
            }
            try {
                old.close(true);
            } catch (MqttException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
