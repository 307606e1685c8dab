/*
 * Asks a desktop gateway, reached at a base origin and authenticated by a stored cookie, to look
 * up a mobile release and download it on the gateway's side. check() asks whether a release is
 * available, and prepare() posts a prepare request and then polls its status once a second until
 * it is ready, fails or times out. Every HTTP exchange goes through request(), which calls
 * stopped() repeatedly to abort on cancellation, thread interrupt or a changed login cookie.
 * cancel() may be called from another thread; it sets a flag and disconnects whatever connection
 * is in flight.
 */
package io.github.raltanix.codexbridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

final class GatewayUpdate {
    /**
     * Receives downloaded and total byte counts from prepare() for every status response,
     * including the first one returned by the prepare request itself.
     */
    interface Progress {
        void changed(long downloaded, long total);
    }

    final String base;
    private final ArtifactDownload.Cookies cookies;
    private final String cookie;
    /**
     * Holds the in-flight connection so that cancel() on another thread can disconnect it;
     * volatile so that thread sees the latest assignment.
     */
    private volatile HttpURLConnection active;
    private volatile boolean cancelled;

    GatewayUpdate(String base, ArtifactDownload.Cookies cookies) throws IOException {
        try {
            // The base must equal the value GatewayURL.origin returns for it, and any exception
            // from that check is reported as the same not-logged-in error.
            if (!GatewayURL.origin(base).equals(base))
                throw new IOException();
        } catch (Exception e) {
            throw new IOException("请先连接并登录电脑网关", e);
        }
        this.base = base;
        this.cookies = cookies;
        // This snapshot is what stopped() compares against, so a login change during an update
        // aborts it instead of mixing two sessions.
        cookie = cookies.read();
        if (cookie == null || cookie.isEmpty())
            throw new IOException("请先连接并登录电脑网关");
    }

    void cancel() {
        cancelled = true;
        HttpURLConnection current = active;
        if (current != null)
            current.disconnect();
    }

    /**
     * Runs before each request, after each response code, for each chunk read and on each poll, so
     * cancellation or a cookie change is noticed within one step.
     */
    private void stopped() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException();
        if (!cookie.equals(cookies.read()))
            throw new IOException("登录已变化，请重新连接电脑后检查更新");
    }

    private JSONObject request(String path, JSONObject body) throws IOException {
        stopped();
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        active = connection;
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // With redirects off, a 3xx reaches the status checks below and is rejected rather
            // than followed with the cookie attached.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Origin", GatewayURL.httpOrigin(base));
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                // A POST first needs a CSRF token, so it nests a GET to /api/auth. That inner call
                // points active at its own connection and clears it in its finally block, so
                // active is restored to this connection on the next line.
                JSONObject auth = request("/api/auth", null);
                active = connection;
                stopped();
                if (!auth.optBoolean("authenticated") || auth.optString("csrf").isEmpty())
                    throw new IOException("请先连接并登录电脑网关");
                byte[] data = body.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-CSRF-Token", auth.optString("csrf"));
                connection.setDoOutput(true);
                // Sends a Content-Length equal to the UTF-8 byte count instead of buffering or
                // chunking the body.
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int status = connection.getResponseCode();
            stopped();
            if (status == 404 || status == 405)
                throw new IOException("此网关暂不支持协助更新，请先更新电脑网关");
            if (status == 401 || status == 403)
                throw new IOException("电脑登录已失效，请重新连接电脑后检查更新");
            if (status >= 300 && status < 400)
                throw new IOException("电脑更新地址发生跳转，请重新连接电脑");
            // Non-200 bodies come from the error stream, which can be null when the server sent
            // none; that case becomes a generic failure.
            try (InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input == null)
                    throw new IOException("电脑协助更新失败，请重试");
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    stopped();
                    // Caps the body at 262144 bytes: after 32 full 8192-byte chunks any further
                    // byte throws.
                    if (output.size() + read > 262144)
                        throw new IOException("电脑更新响应过大");
                    output.write(chunk, 0, read);
                }
                JSONObject response = new JSONObject(output.toString("UTF-8"));
                if (status != 200) {
                    String error = response.optString("error");
                    // The gateway's own error text is shown only if it is non-empty and at most
                    // 300 characters.
                    throw new IOException(!error.isEmpty() && error.length() <= 300
                        ? error : "电脑协助更新失败，请重试");
                }
                return response;
            }
        } catch (JSONException e) {
            throw new IOException("电脑更新响应无效", e);
        } finally {
            connection.disconnect();
            // The connection is cleared only if active still refers to it, so a later connection
            // is not overwritten.
            if (active == connection)
                active = null;
        }
    }

    /**
     * Returns null when the gateway sends an explicit null release. A false or missing supported
     * flag, or an absent release key, means the gateway lacks the feature.
     */
    MobileRelease check(String current) throws IOException {
        JSONObject payload = request("/api/mobile/update?current="
            + URLEncoder.encode(current, "UTF-8"), null);
        if (!payload.optBoolean("supported") || !payload.has("release"))
            throw new IOException("此网关暂不支持协助更新，请先更新电脑网关");
        if (payload.isNull("release"))
            return null;
        try {
            JSONObject item = payload.getJSONObject("release");
            MobileRelease release = new MobileRelease(item.getString("version"),
                item.optString("notes"), item.getLong("size"), item.getString("sha256"));
            // A missing prerelease flag counts as true. Size must lie between 1 byte and 512 MiB,
            // which is 536870912 bytes.
            if (!MobileRelease.eligible(current, "v" + release.version, false,
                    item.optBoolean("prerelease", true), MobileRelease.asset(release.version),
                    release.download)
                || release.size <= 0L || release.size > 512L * 1024L * 1024L
                || release.sha256 == null)
                throw new IOException("电脑返回的更新信息无效");
            return release;
        } catch (JSONException | RuntimeException e) {
            throw new IOException("电脑返回的更新信息无效", e);
        }
    }

    /**
     * Returns the 64-character lowercase hex id once the gateway reports the download ready with
     * every byte present.
     */
    String prepare(MobileRelease release, Progress progress) throws IOException {
        String id;
        try {
            JSONObject payload = request("/api/mobile/update/prepare", new JSONObject()
                .put("version", release.version)
                .put("size", release.size)
                .put("sha256", release.sha256));
            id = payload.optString("id");
            if (!id.matches("[a-f0-9]{64}"))
                throw new IOException("电脑更新响应无效");
            // The deadline is 11 minutes, 660 seconds, after the prepare response. It is checked
            // only while the state is still downloading.
            long deadline = System.nanoTime() + 11L * 60L * 1_000_000_000L;
            while (true) {
                stopped();
                String state = payload.optString("state");
                long size = payload.optLong("size", -1L);
                long downloaded = payload.optLong("downloaded", -1L);
                // Each poll must echo the same id and expected size, with downloaded between 0 and
                // size.
                if (!id.equals(payload.optString("id")) || size != release.size
                    || downloaded < 0L || downloaded > size)
                    throw new IOException("电脑更新响应无效");
                progress.changed(downloaded, size);
                if (state.equals("ready")) {
                    if (downloaded != size)
                        throw new IOException("电脑更新响应无效");
                    return id;
                }
                if (state.equals("failed")) {
                    String error = payload.optString("error");
                    throw new IOException(!error.isEmpty() && error.length() <= 300
                        ? error : "电脑下载失败，请重试");
                }
                if (!state.equals("downloading"))
                    throw new IOException("电脑更新响应无效");
                if (System.nanoTime() > deadline)
                    throw new IOException("电脑下载超时，请稍后重试");
                try {
                    Thread.sleep(1_000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that Thread.sleep cleared before converting it
                    // to an IOException.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
                // Status polls are GETs, so they skip the CSRF lookup.
                payload = request("/api/mobile/update/status/" + id, null);
            }
        } catch (JSONException e) {
            throw new IOException("更新信息无效", e);
        }
    }
}
