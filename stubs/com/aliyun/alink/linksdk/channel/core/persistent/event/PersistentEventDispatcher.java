package com.aliyun.alink.linksdk.channel.core.persistent.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the IoT device SDK (not served by any registry), written for this
 * library; see PersistentNet. Hands link changes and pushed messages to the registered listeners,
 * on the main thread for those registered with uiThread true.
 */
public class PersistentEventDispatcher {

    private static PersistentEventDispatcher instance;

    private final List<Object[]> stateListeners = new ArrayList<>();

    private final List<Object[]> pushListeners = new ArrayList<>();

    public static synchronized PersistentEventDispatcher getInstance() {
        if (instance == null) {
            instance = new PersistentEventDispatcher();
        }
        return instance;
    }

    public synchronized void registerOnTunnelStateListener(IConnectionStateListener listener, boolean uiThread) {
        stateListeners.add(new Object[]{listener, uiThread});
    }

    public synchronized void registerOnPushListener(IOnPushListener listener, boolean uiThread) {
        pushListeners.add(new Object[]{listener, uiThread});
    }

    /**
     * Forgets every listener; PersistentNet.init calls it when a new device link starts.
     */
    public synchronized void clear() {
        stateListeners.clear();
        pushListeners.clear();
    }

    public void dispatchConnected() {
        for (Object[] entry : snapshot(stateListeners)) {
            final IConnectionStateListener listener = (IConnectionStateListener) entry[0];
            run((Boolean) entry[1], listener::onConnected);
        }
    }

    public void dispatchDisconnected() {
        for (Object[] entry : snapshot(stateListeners)) {
            final IConnectionStateListener listener = (IConnectionStateListener) entry[0];
            run((Boolean) entry[1], listener::onDisconnect);
        }
    }

    public void dispatchConnectFail(final String message) {
        for (Object[] entry : snapshot(stateListeners)) {
            final IConnectionStateListener listener = (IConnectionStateListener) entry[0];
            run((Boolean) entry[1], () -> listener.onConnectFail(message));
        }
    }

    public void dispatchPush(final String topic, final String payload) {
        for (Object[] entry : snapshot(pushListeners)) {
            final IOnPushListener listener = (IOnPushListener) entry[0];
            run((Boolean) entry[1], () -> {
                if (listener.shouldHandle(topic)) {
                    listener.onCommand(topic, payload);
                }
            });
        }
    }

    private synchronized List<Object[]> snapshot(List<Object[]> listeners) {
        return new ArrayList<>(listeners);
    }

    /**
     * Runs the action on the main thread when uiThread is true, else on the calling thread.
     */
    public void run(boolean uiThread, Runnable action) {
        if (uiThread) {
            new Handler(Looper.getMainLooper()).post(action);
        } else {
            action.run();
        }
    }
}
