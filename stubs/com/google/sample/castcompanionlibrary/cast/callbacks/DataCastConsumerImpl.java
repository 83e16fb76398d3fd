/*
 * Stand-in for the cast companion library's DataCastConsumerImpl, which no registry serves: every
 * callback that DataCastManager delivers, doing nothing unless overridden.
 */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.api.Status;

public class DataCastConsumerImpl {

    public void onConnecting() {
    }

    public void onConnected() {
    }

    public void onVolumeChanged(double value, boolean isMute) {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onConnectivityRecovered() {
    }

    public boolean onApplicationConnectionFailed(int errorCode) {
        return false;
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
            String sessionId, boolean wasLaunched) {
    }

    public void onApplicationStatusChanged(String appStatus) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onDisconnected() {
    }

    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
    }

    public void onMessageSendFailed(Status status) {
    }
}
