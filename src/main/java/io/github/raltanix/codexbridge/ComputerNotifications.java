/*
 * Keeps an in-memory, per-origin cache of the last client list and the cookie it was received
 * with, plus a freshness flag that forget and stale clear without dropping the data. Each mutating
 * method runs under the class lock and then calls onChange, so the listener runs while that lock
 * is held. clients hands back the list only while the origin is still saved and its current
 * WebView cookie still matches.
 */
package io.github.raltanix.codexbridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ComputerNotifications {
    /**
     * Volatile so a listener set from another thread is seen; changed reads it once into a local
     * before the null check.
     */
    static volatile Runnable onChange;
    private static final class Snapshot {
        final String cookie;
        final JSONArray clients;
        boolean fresh = true;

        Snapshot(String cookie, JSONObject snapshot) {
            this.cookie = cookie;
            clients = snapshot.optJSONArray("clients");
        }
    }

    private static final Map<String, Snapshot> snapshots = new HashMap<>();

    static synchronized void update(String origin, String cookie, JSONObject snapshot) {
        snapshots.put(origin, new Snapshot(cookie, snapshot));
        changed();
    }

    static synchronized void forget(String origin) {
        Snapshot snapshot = snapshots.get(origin);
        // The snapshot is kept, so clients can still return it; only fresh reports false
        // afterwards.
        if (snapshot != null) snapshot.fresh = false;
        changed();
    }

    static synchronized void stale() {
        for (Snapshot snapshot : snapshots.values()) snapshot.fresh = false;
        changed();
    }

    static synchronized void clear() {
        snapshots.clear();
        changed();
    }

    private static void changed() {
        Runnable listener = onChange;
        if (listener != null) listener.run();
    }

    // Returns clients only for a saved origin whose current session cookie matches the snapshot.
    static synchronized JSONArray clients(Context context, String origin) {
        Snapshot snapshot = snapshots.get(origin);
        SharedPreferences prefs = context.getSharedPreferences("bridge", Context.MODE_PRIVATE);
        // Any failed check gives an empty array: no snapshot, origin missing from the saved
        // origins set, or EventClient.sessionCookie of the WebView cookie for origin + "/"
        // differing from the snapshot's cookie.
        if (snapshot == null ||
            !prefs.getStringSet("origins", Collections.emptySet()).contains(origin) ||
            !snapshot.cookie.equals(EventClient.sessionCookie(
                CookieManager.getInstance().getCookie(origin + "/"),
                origin))) {
            return new JSONArray();
        }
        // A snapshot whose JSON had no clients array also yields an empty array.
        return snapshot.clients != null ? snapshot.clients : new JSONArray();
    }

    static synchronized boolean fresh(String origin) {
        Snapshot snapshot = snapshots.get(origin);
        return snapshot != null && snapshot.fresh;
    }
}
