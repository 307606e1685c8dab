package io.github.raltanix.codexbridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Runs one EventClient per enabled saved computer while task notifications are live. */
final class NotificationReceiver {
    enum Status { RECEIVING, RETRYING, SIGNED_OUT, IDLE }

    private final Context context;
    private final Runnable statusChanged;
    private final Map<String, EventClient> clients = new HashMap<>();
    private boolean live;
    private boolean running;

    NotificationReceiver(Context context, Runnable statusChanged) {
        this.context = context;
        this.statusChanged = statusChanged;
    }

    /** Clients run on the default network in the foreground and the background alike. */
    synchronized void configure(boolean live, boolean background) {
        this.live = live;
        update();
    }

    synchronized void refresh() {
        update();
        // A signed-out client polls again, in case the gateway accepts its credential now.
        for (EventClient client : clients.values()) if (client.status == Status.SIGNED_OUT) client.wake();
    }

    synchronized void reconnect() {
        for (EventClient client : clients.values()) client.wake();
    }

    /** Signed out if any computer is, else retrying if any is; idle while nothing runs. */
    synchronized Status status() {
        if (!running) return Status.IDLE;
        Status overall = Status.RECEIVING;
        for (EventClient client : clients.values()) {
            if (client.status == Status.SIGNED_OUT) return Status.SIGNED_OUT;
            if (client.status == Status.RETRYING) overall = Status.RETRYING;
        }
        return overall;
    }

    synchronized Map<String, Status> connectionStates() {
        Map<String, Status> states = new HashMap<>();
        for (EventClient client : clients.values()) states.put(client.subject, client.status);
        return states;
    }

    synchronized void close() {
        live = false;
        update();
    }

    private void update() {
        SharedPreferences prefs = context.getSharedPreferences("bridge", Context.MODE_PRIVATE);
        running = live && prefs.getBoolean("alerts", false);
        Set<String> subjects = running ? prefs.getStringSet("origins", Collections.emptySet()) : Collections.emptySet();
        boolean changed = false;
        for (Iterator<EventClient> each = clients.values().iterator(); each.hasNext(); ) {
            EventClient client = each.next();
            if (subjects.contains(client.subject) && NotificationSources.enabled(prefs, client.subject)
                    && !client.outdated()) continue;
            client.close();
            each.remove();
            changed = true;
        }
        for (String subject : subjects) if (!clients.containsKey(subject) && NotificationSources.enabled(prefs, subject)) {
            clients.put(subject, new EventClient(context, subject, statusChanged));
            changed = true;
        }
        // The overall status can change with the set of computers as well.
        if (changed) statusChanged.run();
    }
}
