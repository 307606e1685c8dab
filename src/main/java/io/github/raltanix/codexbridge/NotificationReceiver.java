package io.github.raltanix.codexbridge;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

/** Runs one EventClient per enabled saved computer while task notifications are live. */
final class NotificationReceiver {
    enum Status { RECEIVING, RETRYING, SIGNED_OUT, IDLE }

    NotificationReceiver(Context context, Runnable statusChanged) {
    }

    void configure(boolean live, boolean background) {
    }

    void refresh() {
    }

    void reconnect() {
    }

    Status status() {
        return Status.IDLE;
    }

    Map<String, Status> connectionStates() {
        return Collections.emptyMap();
    }

    void close() {
    }
}
