/*
 * Manages a device's gateway endpoints. It checks and stores enrollment credentials, derives a
 * token for each endpoint from one root secret by HMAC, and proves the endpoint holds that secret
 * with a challenge. It also races probes across endpoints and uploads missing route bindings.
 * Everything is keyed on a 32-hex deviceId read from stored "channels:" JSON records. enroll sets
 * the descriptor's anchor, which probe and refresh read later to decide which endpoint uses the
 * root token directly.
 */
package io.github.raltanix.codexbridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class GatewayChannels {
    /**
     * Shared by every probe call; at most four probes run at once even when a race asks for eight,
     * and the rest wait in the pool's queue.
     */
    private static final ExecutorService probePool = Executors.newFixedThreadPool(4);

    /**
     * Resolves the subject through its stored record so several subjects of one device share a
     * key; with no record the raw id is used, e.g. scope "x" and id "d" give "x:d".
     */
    static String preferenceKey(SharedPreferences preferences, String scope, String deviceId) {
        JSONObject record = record(preferences, deviceId);
        return scope + ':' + (record == null ? deviceId : record.optString("deviceId"));
    }

    static String selectionId(String endpoint) {
        // Every HTTPS trycloudflare.com endpoint collapses to one id, so disabling quick tunnels
        // also covers later tunnel addresses.
        return endpoint.startsWith("https://") && endpoint.endsWith(".trycloudflare.com") ? "quick-tunnel" : endpoint;
    }

    static boolean enabled(SharedPreferences preferences, String deviceId, String endpoint) {
        return !preferences.getStringSet(preferenceKey(preferences, "disabled-channels", deviceId), Collections.emptySet())
            .contains(selectionId(endpoint));
    }

    static String vault(String deviceId) { return "https://" + deviceId + ".route.invalid"; }

    static String sign(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Tokens, proofs and binding digests all come from this HMAC-SHA256 over the UTF-8 bytes
        // of key and message.
        return ConnectionDiscovery.hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    static JSONObject record(SharedPreferences preferences, String deviceId) {
        // A missing entry reads as an empty string, which org.json rejects, so missing and
        // malformed records both come back as null.
        try { return new JSONObject(preferences.getString("channels:" + deviceId, "")); }
        catch (Exception ignored) { return null; }
    }

    // The anchor endpoint uses the root token; every other endpoint gets a derived route token.
    static String token(String root, String anchor, String endpoint) throws Exception {
        return endpoint.equals(anchor) ? root : "cmbroute1_" + sign(root, "gateway-route-v1\n" + endpoint);
    }

    static boolean proves(String deviceId, String endpoint, String cookie) throws Exception {
        String cookieHash = ConnectionDiscovery.hash(cookie);
        // Two dash-free UUIDs give a fresh 64-character challenge for each call.
        String challenge = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        // Only the hash of the cookie hash is sent; the reply's proof must be an HMAC keyed by the
        // single cookie hash.
        JSONObject reply = new ConnectionDiscovery().read(endpoint + "/api/connection/prove?device=" + deviceId
            + "&id=" + ConnectionDiscovery.hash(cookieHash) + "&challenge=" + challenge, null);
        return deviceId.equals(reply.optString("deviceId")) && MessageDigest.isEqual(
            sign(cookieHash, deviceId + '\n' + endpoint + '\n' + challenge).getBytes(StandardCharsets.UTF_8),
            reply.optString("proof").getBytes(StandardCharsets.UTF_8));
    }

    static List<String> endpoints(JSONObject routes) throws Exception {
        JSONArray values = routes.getJSONArray("endpoints");
        List<String> endpoints = new ArrayList<>();
        // An entry is kept only if GatewayURL.origin and httpOrigin both return it unchanged and
        // it is not yet listed; entries that make those calls throw are skipped.
        for (int index = 0; index < values.length(); index++) try {
            String endpoint = values.optString(index);
            if (GatewayURL.origin(endpoint).equals(endpoint) && endpoint.equals(GatewayURL.httpOrigin(endpoint))
                    && !endpoints.contains(endpoint)) endpoints.add(endpoint);
        } catch (Exception ignored) {
        }
        return endpoints;
    }

    static final class Enrollment {
        final JSONObject descriptor;
        final DeviceBinding.Credential root;
        final DeviceBinding.Credential previous;

        Enrollment(JSONObject descriptor, DeviceBinding.Credential root, DeviceBinding.Credential previous) {
            this.descriptor = descriptor;
            this.root = root;
            this.previous = previous;
        }
    }

    static Enrollment enroll(Context context, SharedPreferences preferences, String endpoint, JSONObject routes,
                                    String name, String root) throws Exception {
        // Bad input returns null, and so does every later rejection in this method.
        if (routes == null || !routes.optString("deviceId").matches("[a-f0-9]{32}") || !DeviceBinding.validName(name)
                || !endpoints(routes).contains(endpoint)) return null;
        String deviceId = routes.getString("deviceId");
        // With no stored anchor, the endpoint being enrolled counts as the anchor.
        String anchor = preferences.getString("channel-anchor:" + deviceId, endpoint);
        DeviceBinding.Credential stored = DeviceBinding.load(context, vault(deviceId));
        // If the supplied secret equals the token the stored credential yields for this endpoint,
        // the enrollment is reused with no network proof, and previous equals root.
        if (stored != null && stored.name.equals(name) && token(stored.token, anchor, endpoint).equals(root))
            return new Enrollment(new JSONObject(routes.toString()).put("anchor", anchor), stored, stored);

        // A derived route token can't become a new root secret.
        if (root.startsWith("cmbroute1_")) return null;
        // Replacing a stored credential from a non-anchor endpoint requires that endpoint to be known for this device.
        if (stored != null && !endpoint.equals(anchor)) {
            boolean sibling = false;
            for (String key : preferences.getAll().keySet()) {
                if (!key.startsWith("channels:")) continue;
                // substring(9) strips the "channels:" prefix to recover the subject the record was
                // saved under.
                JSONObject saved = record(preferences, key.substring(9));
                if (saved != null && deviceId.equals(saved.optString("deviceId")) && endpoints(saved).contains(endpoint)) {
                    sibling = true;
                    break;
                }
            }
            if (!sibling) return null;
        }
        try {
            // Possession is proved over the network before the new root replaces anything; a
            // network error counts as a failed proof.
            if (!proves(deviceId, endpoint, root)) return null;
        } catch (Exception ignored) {
            return null;
        }
        // This endpoint becomes the anchor; previous keeps the old stored credential, which may be
        // null.
        return new Enrollment(new JSONObject(routes.toString()).put("anchor", endpoint),
            new DeviceBinding.Credential(name, root), stored);
    }

    static String identity(Context context, SharedPreferences preferences, String subject) {
        JSONObject routes = record(preferences, subject);
        if (routes != null) return routes.optString("deviceId");

        DeviceBinding.Credential credential = DeviceBinding.load(context, subject);
        // Without a channel record, a session name of codex_mobile_session_ plus 24 hex digits
        // maps to the first 32 characters of its hash; anything else gives an empty string.
        if (credential != null && credential.name.matches("codex_mobile_session_[a-f0-9]{24}")) try {
            return ConnectionDiscovery.hash(credential.name).substring(0, 32);
        } catch (Exception ignored) {
        }
        return "";
    }

    interface Sample {
        /**
         * latency is milliseconds from when the task began running, or -1 when the proof failed or
         * threw.
         */
        void accept(String endpoint, long latency);
    }

    static void probe(JSONObject routes, String root, List<String> endpoints, Sample sample) throws Exception {
        String deviceId = routes.getString("deviceId");
        String anchor = routes.getString("anchor");
        JSONObject race = routes.optJSONObject("race");
        int parallel = race == null ? 4 : Math.min(8, Math.max(1, race.optInt("parallel", 4)));
        // deviceId and anchor are read first, so a descriptor missing either throws even when
        // there are no endpoints.
        if (endpoints.isEmpty()) return;
        CompletionService<Runnable> samples = new ExecutorCompletionService<>(probePool);
        List<Future<Runnable>> jobs = new ArrayList<>();
        try {
            int completed = 0;
            for (int index = 0; index < endpoints.size(); index++) {
                // Keep at most "parallel" probes in flight; report results on the calling thread.
                if (index >= parallel) samples.take().get().run();
                String endpoint = endpoints.get(index);
                jobs.add(samples.submit(() -> {
                    long started = System.nanoTime();
                    long latency = -1L;
                    try {
                        if (proves(deviceId, endpoint, token(root, anchor, endpoint)))
                            latency = (System.nanoTime() - started) / 1_000_000L;
                    } catch (Exception ignored) {
                    }
                    long finalLatency = latency;
                    // Returning a Runnable keeps callbacks off pool threads; the task catches
                    // proof errors, so get() does not throw for them.
                    return () -> sample.accept(endpoint, finalLatency);
                }));
            }
            // The loop took one result for each endpoint past the window, so min(parallel, size)
            // remain; e.g. 6 endpoints at parallel 4 take 2 there and 4 here.
            while (completed < Math.min(parallel, endpoints.size())) {
                samples.take().get().run();
                completed++;
            }
        } finally {
            // If a callback throws or a wait is interrupted, unfinished probes are cancelled.
            for (Future<Runnable> job : jobs) if (!job.isDone()) job.cancel(true);
        }
    }

    static JSONObject refresh(JSONObject seed, String endpoint, DeviceBinding.Credential credential) throws Exception {
        String deviceId = seed.getString("deviceId");
        String anchor = seed.getString("anchor");
        // The cookie carries this endpoint's token, so a non-anchor endpoint never receives the
        // root secret.
        String cookie = credential.name + '=' + token(credential.token, anchor, endpoint);
        ConnectionDiscovery discovery = new ConnectionDiscovery();
        JSONObject session = discovery.request(endpoint + "/api/auth", null, cookie, null, null);
        JSONObject routes = session.getJSONObject("mobileRoutes");
        // A session that is untrusted or belongs to another device aborts the refresh.
        if (!session.optBoolean("trustedDevice") || !deviceId.equals(routes.optString("deviceId")))
            throw new SecurityException();
        JSONArray misses = routes.optJSONArray("unbound");
        if (misses != null && misses.length() > 0) {
            // The server's renewal field selects the authority: the anchor's route token or a
            // dedicated HMAC of the root. Only its hash is used.
            String proofKey = "anchor".equals(routes.optString("renewal"))
                ? "cmbroute1_" + sign(credential.token, "gateway-route-v1\n" + anchor)
                : sign(credential.token, "gateway-route-renew-v1");
            String authorization = ConnectionDiscovery.hash(proofKey);
            JSONObject bindings = new JSONObject();
            List<String> current = endpoints(routes);
            for (int index = 0; index < misses.length(); index++) {
                String routeEndpoint = misses.getString(index);
                // Unbound endpoints that fail the endpoints() checks get no binding, but a pending
                // batch is still flushed at the last index.
                if (current.contains(routeEndpoint)) {
                    String digest = ConnectionDiscovery.hash("cmbroute1_"
                        + sign(credential.token, "gateway-route-v1\n" + routeEndpoint));
                    bindings.put(routeEndpoint, new JSONObject()
                        .put("digest", digest)
                        .put("proof", sign(authorization, "route-grant-v1\n" + deviceId
                        + "\n" + routeEndpoint + "\n" + digest)));
                }
                // Bindings are uploaded in batches of 32, with the remainder sent after the last entry.
                if (bindings.length() > 0 && (bindings.length() == 32 || index + 1 == misses.length())) {
                    discovery.request(endpoint + "/api/connection/routes", null, cookie,
                        session.getString("csrf"), new JSONObject()
                        .put("deviceId", deviceId).put("anchor", anchor).put("bindings", bindings));
                    bindings = new JSONObject();
                }
            }
        }
        // The anchor comes from the seed, not the server reply, so a refresh can't move it.
        return routes.put("anchor", anchor);
    }
}
