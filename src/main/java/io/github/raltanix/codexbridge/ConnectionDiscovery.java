package io.github.raltanix.codexbridge;

import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/** JSON requests to a gateway: the session cookie, its origin, no redirects, bounded replies. */
final class ConnectionDiscovery {
    /** A reply other than 200, with its status. */
    static final class Refused extends IOException {
        final int status;

        Refused(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) text.append(Character.forDigit((item >> 4) & 15, 16)).append(Character.forDigit(item & 15, 16));
        return text.toString();
    }

    static String hash(String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    JSONObject read(String url, Network network) throws IOException {
        return request(url, network, null, null, null);
    }

    /** GET, or POST of body; through network when it is not null. */
    JSONObject request(String url, Network network, String cookie, String csrf, JSONObject body) throws IOException {
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) (network == null ? target.openConnection() : network.openConnection(target));
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            // The inbox holds a request for up to 20 seconds before it answers.
            connection.setReadTimeout(35_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Origin", GatewayURL.httpOrigin(target.getProtocol() + "://" + target.getAuthority()));
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (csrf != null) connection.setRequestProperty("X-CSRF-Token", csrf);
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(data);
                }
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new Refused(status);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 256 * 1024) throw new IOException("Reply too large");
                    output.write(buffer, 0, read);
                }
            }
            return new JSONObject(output.toString("UTF-8"));
        } catch (IllegalArgumentException | org.json.JSONException error) {
            throw new IOException(error.getMessage(), error);
        } finally {
            connection.disconnect();
        }
    }
}
