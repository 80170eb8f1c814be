/*
 * Paho MQTT client that plays the IoT platform. It connects to the Rig broker's port with a unique
 * client id and in-memory persistence, subscribes to every topic at QoS 1, and records each
 * arrival as a topic and payload pair. Tests publish commands, then filter the recorded messages
 * by topic and JSON predicate, or wait for a match through Rig.await. Because its own commands
 * also come back through the "#" subscription, reply tells device messages apart by their Version
 * field.
 */
package net.zenretia.communication.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Plays the IoT platform on the broker: publishes commands and keeps every message the broker
 * delivers (it subscribes to all topics).
 */
public class Platform {

    /**
     * Each entry is {topic, payload decoded as UTF-8}, kept in order of arrival.
     */
    public final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    private final MqttClient client;

    public Platform() throws MqttException {
        // Rig.brokerPort must already be set by startServices. The nanoTime suffix keeps client
        // ids from clashing when several instances connect.
        client = new MqttClient("tcp://localhost:" + Rig.brokerPort(), "platform-" + System.nanoTime(), new MemoryPersistence());
        // The callback is set before connecting, so no delivered message is missed.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Runs on Paho's thread; the synchronized list keeps this add ordered with readers
                // that hold its lock.
                messages.add(new String[]{topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        connect();
    }

    /** Connects and subscribes to everything; called again after the broker restarts. */
    public void connect() throws MqttException {
        // Default options ask for a clean session, so the subscription does not survive a
        // reconnect and is made again on each call.
        client.connect(new MqttConnectOptions());
        client.subscribe("#", 1);
    }

    public void publish(String topic, String json) throws MqttException {
        // QoS 1 and not retained, so only clients subscribed at that moment get the command.
        client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public void close() throws MqttException {
        // Disconnecting is skipped when the broker is down, for instance after stopBroker; the
        // client is closed either way.
        if (client.isConnected()) {
            client.disconnect();
        }
        client.close();
    }

    /** The payloads received on the topic that the filter accepts, oldest first. */
    public List<JsonObject> on(String topic, Predicate<JsonObject> filter) {
        List<JsonObject> result = new ArrayList<>();
        synchronized (messages) {
            for (String[] message : messages) {
                if (message[0].equals(topic)) {
                    // Every payload on the topic must parse as a JSON object; anything else throws
                    // here.
                    JsonObject json = JsonParser.parseString(message[1]).getAsJsonObject();
                    if (filter.test(json)) {
                        result.add(json);
                    }
                }
            }
        }
        return result;
    }

    public JsonObject await(String what, String topic, Predicate<JsonObject> filter) {
        Rig.await(what, 15000, () -> !on(topic, filter).isEmpty());
        // The list is read again after the wait, and the oldest match is returned.
        return on(topic, filter).get(0);
    }

    /** A message of the device's, told from the platform's own commands by its Version. */
    public static Predicate<JsonObject> reply(String requestId) {
        return json -> json.has("Version") && requestId.equals(json.get("RequestId").getAsString());
    }

    public static Predicate<JsonObject> report(String businessCode) {
        // The has check first rejects messages without a BusinessCode instead of failing on them.
        return json -> json.has("BusinessCode") && businessCode.equals(json.get("BusinessCode").getAsString());
    }
}
