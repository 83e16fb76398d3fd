/*
 * Stand-in for the cast companion library's DataCastManager, which no registry serves. The TV and
 * the receiver game on it are not rebuilt: the public device-side methods connect,
 * receiveMessage and failConnection (and disconnect, for a dropped connection) play what the TV
 * would do, with the callbacks delivered later on the main looper, as from a device. The receiver
 * keeps its session while it runs and every message that it got, in order, in
 * getReceivedMessages().
 */
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouteSelector;
import android.view.Menu;

import com.google.sample.castcompanionlibrary.cast.callbacks.DataCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataCastManager {
    /** How long the stand-in TV takes to launch or join the receiver app. */
    public static final long CONNECT_DELAY_MS = 1000;
    private static DataCastManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<DataCastConsumerImpl> mConsumers = new CopyOnWriteArrayList<>();
    private final List<String> mReceivedMessages = new ArrayList<>();
    private final MediaRouteSelector mMediaRouteSelector;
    private final String mNamespace;
    private boolean mConnected;
    /** The receiver's running session; null while the receiver app is not running. */
    private String mSessionId;

    private DataCastManager(String applicationId, String namespace) {
        mMediaRouteSelector = new MediaRouteSelector(applicationId);
        mNamespace = namespace;
    }

    public static DataCastManager initialize(Context context, String applicationId,
            String namespace) {
        sInstance = new DataCastManager(applicationId, namespace);
        return sInstance;
    }

    public static DataCastManager getInstance() {
        return sInstance;
    }

    /** The stand-in shows nothing of its own, so it keeps no context. */
    public void setContext(Context context) {
    }

    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
        if (!mConnected && mSessionId != null) {
            connect();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Ends the connection; with stopAppOnExit the receiver app and its session end too. */
    public void disconnect(boolean stopAppOnExit) {
        mConnected = false;
        if (stopAppOnExit) {
            mSessionId = null;
        }
        for (DataCastConsumerImpl consumer : mConsumers) {
            consumer.onDisconnected();
        }
    }

    public void addDataCastConsumer(DataCastConsumerImpl consumer) {
        mConsumers.add(consumer);
    }

    public void removeDataCastConsumer(DataCastConsumerImpl consumer) {
        mConsumers.remove(consumer);
    }

    /** Shows the cast button. */
    public void addMediaRouterButton(Menu menu, int menuResourceId) {
        // Only makes the item visible; the real manager also gives it a route provider with the
        // selector.
        menu.findItem(menuResourceId).setVisible(true);
    }

    public MediaRouteSelector getMediaRouteSelector() {
        return mMediaRouteSelector;
    }

    /**
     * The namespace is ignored here; the real manager sends on that channel.
     */
    public void sendDataMessage(String message, String namespace)
            throws IOException, TransientNetworkDisconnectionException, NoConnectionException {
        if (!mConnected) {
            throw new NoConnectionException();
        }
        mReceivedMessages.add(message);
    }

    /** The messages that the receiver got, oldest first. */
    public List<String> getReceivedMessages() {
        return mReceivedMessages;
    }

    /** Device side: the TV was chosen; it joins the receiver's session, launching one if none runs. */
    public void connect() {
        mHandler.post(() -> {
            for (DataCastConsumerImpl consumer : mConsumers) {
                consumer.onConnecting();
            }
        });
        mHandler.postDelayed(() -> {
            boolean launched = mSessionId == null;
            if (launched) {
                mSessionId = UUID.randomUUID().toString();
            }
            mConnected = true;
            for (DataCastConsumerImpl consumer : mConsumers) {
                consumer.onConnected();
                // The stand-in has no real device or app metadata to hand on.
                consumer.onApplicationConnected(null, "", mSessionId, launched);
            }
        }, CONNECT_DELAY_MS);
    }

    /** Device side: the receiver sent a message. */
    public void receiveMessage(String message) {
        mHandler.post(() -> {
            for (DataCastConsumerImpl consumer : mConsumers) {
                consumer.onMessageReceived(null, mNamespace, message);
            }
        });
    }

    /** Device side: the receiver app could not be reached; the connection ends. */
    public void failConnection(int errorCode) {
        mHandler.post(() -> {
            for (DataCastConsumerImpl consumer : mConsumers) {
                consumer.onApplicationConnectionFailed(errorCode);
            }
            disconnect(false);
        });
    }
}
