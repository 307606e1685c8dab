/*
 * Stores one session credential per origin, encrypted with an AES-256-GCM key held in the Android
 * Keystore, and checks a credential against the origin's /api/auth endpoint. save writes the IV
 * followed by the ciphertext as Base64 into the bridge-bindings preferences, and load reverses
 * that, returning null rather than throwing on any failure. verify is a blocking network call that
 * answers true, false or null.
 */
package io.github.raltanix.codexbridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class DeviceBinding {
    private static final String ALIAS = "codex-bridge-device-binding-v1";

    static final class Credential {
        final String name;
        final String token;

        Credential(String name, String token) {
            this.name = name;
            this.token = token;
        }

        String cookie() {
            return name + "=" + token;
        }
    }

    static boolean validName(String value) {
        return value != null &&
            value.matches("codex_mobile_session_[a-f0-9]{24}|codex_mobile_session");
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("bridge-bindings", Context.MODE_PRIVATE);
    }

    /**
     * Reuses the key stored under ALIAS if present, otherwise generates it there once, so every
     * save and load shares the same key.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(ALIAS, null);
        if (key != null) return key;
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    static void save(
        Context context,
        String origin,
        String name,
        String token) throws Exception {
        // Invalid input is dropped silently: the origin must come back unchanged from
        // GatewayURL.origin, the name must pass validName, and the token must be 32 to 128
        // letters, digits, '_' or '-'.
        if (!GatewayURL.origin(origin).equals(origin) ||
            !validName(name) ||
            token == null ||
            !token.matches("[A-Za-z0-9_-]{32,128}")) return;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] plain = new JSONObject()
            .put("name", name)
            .put("token", token)
            .toString()
            .getBytes(StandardCharsets.UTF_8);
        // No IV is supplied, so init generates one per save; it is stored in front of the
        // ciphertext because load needs it to decrypt.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(plain);
        byte[] record = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, record, 0, iv.length);
        System.arraycopy(encrypted, 0, record, iv.length, encrypted.length);
        prefs(context).edit()
            .putString(origin, Base64.encodeToString(record, Base64.NO_WRAP))
            .apply();
    }

    static Credential load(Context context, String origin) {
        String value = prefs(context).getString(origin, null);
        if (value == null) return null;
        try {
            byte[] record = Base64.decode(value, Base64.NO_WRAP);
            // Bounds the decoded record before decrypting: 29 is the 12-byte IV plus the 16-byte
            // tag implied by the 128-bit tag length, plus at least one byte of JSON.
            if (record.length < 29 || record.length > 1024) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, record, 0, 12));
            // doFinal checks the GCM tag, so a record altered in storage or written under another
            // key throws and the catch returns null.
            JSONObject object = new JSONObject(new String(
                cipher.doFinal(record, 12, record.length - 12),
                StandardCharsets.UTF_8));
            String name = object.getString("name");
            String token = object.getString("token");
            // Fields are rechecked with the same rules save applies, so a record that decrypts but
            // holds bad values is also rejected.
            return validName(name) && token.matches("[A-Za-z0-9_-]{32,128}") ?
                new Credential(name, token) :
                null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void clear(Context context, String origin) {
        prefs(context).edit().remove(origin).apply();
    }

    /**
     * Returns false when the origin is not normalized, the server says not authenticated, or the
     * cookie name disagrees; null when the answer is unknown, namely a non-200 status, a final URL
     * on another origin, a body over 64 KiB, or any exception; true otherwise.
     */
    static Boolean verify(String origin, Credential credential) {
        // Network callers must run this on a background thread.
        HttpURLConnection connection = null;
        try {
            if (!GatewayURL.origin(origin).equals(origin)) return false;
            connection = (HttpURLConnection) new URL(origin + "/api/auth").openConnection();
            // Redirects are not followed, so a 3xx answer fails the 200 check below and yields
            // null.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setRequestProperty("Cookie", credential.cookie());
            connection.setRequestProperty("Origin", GatewayURL.httpOrigin(origin));
            connection.setRequestProperty("User-Agent", "BridgeMobile/0.1-Android");
            if (connection.getResponseCode() != 200 ||
                !GatewayURL.sameOrigin(connection.getURL().toString(), origin)) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so a body of exactly 65536 bytes is accepted and one
                    // more byte returns null.
                    if (output.size() + read > 64 * 1024) return null;
                    output.write(buffer, 0, read);
                }
            }
            JSONObject response = new JSONObject(output.toString("UTF-8"));
            if (!response.optBoolean("authenticated")) return false;
            String cookieName = response.optString("cookieName", "");
            // Without a cookieName in the response only the plain name passes: a credential named
            // codex_mobile_session gives true, a suffixed name gives false. Otherwise the reported
            // name must equal credential.name.
            String expected = cookieName.isEmpty() ? "codex_mobile_session" : credential.name;
            if (cookieName.isEmpty()) cookieName = credential.name;
            return cookieName.equals(expected);
        } catch (Exception ignored) {
            return null;
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (connection != null) connection.disconnect();
        }
    }
}
