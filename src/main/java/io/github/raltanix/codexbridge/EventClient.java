package io.github.raltanix.codexbridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Polls one saved computer's inbox and posts its task notifications. */
final class EventClient {
    final String subject;
    // A first poll may be held by the gateway for 20 s, so a new client counts as receiving until a poll fails.
    volatile NotificationReceiver.Status status = NotificationReceiver.Status.RECEIVING;
    private final Context context;
    private final Runnable changed;
    private final String binding;
    private final String record;
    private final Semaphore wake = new Semaphore(0);
    private volatile boolean closed;

    EventClient(Context context, String subject, Runnable changed) {
        this.context = context;
        this.subject = subject;
        this.changed = changed;
        DeviceBinding.Credential credential = binding(context, subject);
        binding = credential == null ? null : credential.cookie();
        record = prefs(context).getString("channels:" + subject, "");
        Thread thread = new Thread(this::run, "EventClient");
        thread.setDaemon(true);
        thread.start();
    }

    /** The session cookie's name=value in a Cookie header, "" when there is none. */
    static String sessionCookie(String cookieHeader, String origin) {
        // The header is already the one sent to origin, so only the names need checking.
        if (cookieHeader == null) return "";
        String plain = "";
        for (String item : cookieHeader.split(";")) {
            String cookie = item.trim();
            int split = cookie.indexOf('=');
            // A cookie cleared to an empty value holds no session.
            if (split < 0 || split + 1 == cookie.length() || !BindingSelection.validName(cookie.substring(0, split))) continue;
            // The gateway's suffixed name wins; the plain name only stands in when it is absent.
            if (split > "codex_mobile_session".length()) return cookie;
            if (plain.isEmpty()) plain = cookie;
        }
        return plain;
    }

    /**
     * {endpoint, cookie} for the subject now, null when no credential or no enabled endpoint other
     * than avoid answers. MainActivity chooses a channel the same way.
     */
    static String[] route(Context context, String subject, String avoid) {
        SharedPreferences prefs = prefs(context);
        JSONObject channels = GatewayChannels.record(prefs, subject);
        DeviceBinding.Credential root = binding(context, subject);
        if (root == null) return null;
        if (channels == null) return new String[] {GatewayURL.httpOrigin(subject), root.cookie()};
        try {
            String deviceId = channels.getString("deviceId");
            List<String> endpoints = new ArrayList<>();
            for (String endpoint : GatewayChannels.endpoints(channels))
                if (!endpoint.equals(avoid) && GatewayChannels.enabled(prefs, deviceId, endpoint)) endpoints.add(endpoint);
            String[] chosen = new String[1];
            try {
                // The first proof to arrive wins; throwing out of the sample cancels the slower probes.
                GatewayChannels.probe(channels, root.token, endpoints, (endpoint, latency) -> {
                    if (latency < 0) return;
                    chosen[0] = endpoint;
                    throw new CancellationException();
                });
            } catch (CancellationException found) {
            }
            return chosen[0] == null ? null : new String[] {chosen[0],
                root.name + "=" + GatewayChannels.token(root.token, channels.getString("anchor"), chosen[0])};
        } catch (Exception ignored) {
            return null;
        }
    }

    /** The root credential of a channel computer, else the one saved under the subject. */
    private static DeviceBinding.Credential binding(Context context, String subject) {
        JSONObject channels = GatewayChannels.record(prefs(context), subject);
        return DeviceBinding.load(context, channels == null ? subject
                : GatewayChannels.vault(channels.optString("deviceId")));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bridge", Context.MODE_PRIVATE);
    }

    /** True when the saved credential or channel record is no longer the one this client started with. */
    boolean outdated() {
        DeviceBinding.Credential credential = binding(context, subject);
        return !Objects.equals(credential == null ? null : credential.cookie(), binding)
                || !record.equals(prefs(context).getString("channels:" + subject, ""));
    }

    /** Ends a back-off or a signed-out pause at once. */
    void wake() {
        wake.release();
    }

    void close() {
        closed = true;
        wake();
    }

    private void run() {
        SharedPreferences prefs = prefs(context);
        String[] route = null;
        long delay = 1000;
        // Without a credential there is nothing to poll; the receiver restarts the client once one is saved.
        if (binding == null) { report(NotificationReceiver.Status.SIGNED_OUT); return; }
        while (!closed) {
            long revision = NotificationSources.revision(prefs, subject);
            NotificationCheckpoint stored = NotificationCheckpoint.restore(
                    prefs.getString("notificationCheckpoint:" + subject, null), binding);
            boolean signedOut;
            try {
                // The endpoint is kept until it fails, then chosen again.
                if (route == null) route = route(context, subject, "");
                if (route == null) throw new IOException("No endpoint answers");
                JSONObject reply = new ConnectionDiscovery().request(route[0] + "/api/mobile/inbox?stream="
                        + URLEncoder.encode(stored.stream, "UTF-8") + "&after=" + stored.cursor + "&wait=20",
                        null, route[1], null, null);
                if (closed) return;
                ComputerNotifications.update(subject, route[1], reply);
                NotificationCheckpoint next = NotificationCheckpoint.read(reply);
                // The first sync of a stream only records where it stands.
                JSONArray items = reply.optJSONArray("items");
                if (next.follows(stored) && items != null) for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    if (item.optLong("sequence") > stored.cursor)
                        TaskNotifications.show(context, subject, item.optString("kind"), item, "foreground-tasks");
                }
                synchronized (EventClient.class) {
                    // A source toggled meanwhile has reset its checkpoint; this one must not bring it back.
                    if (NotificationSources.revision(prefs, subject) == revision)
                        prefs.edit().putString("notificationCheckpoint:" + subject, next.encode(binding)).apply();
                }
                report(NotificationReceiver.Status.RECEIVING);
                delay = 1000;
                continue;
            } catch (Exception error) {
                // An item that could not be posted also lands here: the checkpoint stays back, so it is tried again.
                int httpStatus = error instanceof ConnectionDiscovery.Refused ? ((ConnectionDiscovery.Refused) error).status : 0;
                signedOut = httpStatus == 401 || httpStatus == 403;
            }
            if (closed) return;
            route = null;
            report(signedOut ? NotificationReceiver.Status.SIGNED_OUT : NotificationReceiver.Status.RETRYING);
            if (signedOut) ComputerNotifications.forget(subject);
            try {
                // Signed out waits for refresh or reconnect; a back-off ends early on reconnect.
                if (signedOut) wake.acquire(); else wake.tryAcquire(delay, TimeUnit.MILLISECONDS);
            } catch (InterruptedException stopped) {
                return;
            }
            wake.drainPermits();
            if (!signedOut) delay = Math.min(delay * 2, 30_000);
        }
    }

    private void report(NotificationReceiver.Status next) {
        if (closed || status == next) return;
        status = next;
        changed.run();
    }
}
