/*
 * Records how far Inbox delivery has got for one binding as a stream id and cursor. These are
 * saved as versioned JSON that holds a SHA-256 hex of the binding rather than the binding itself.
 * restore gives the empty checkpoint for any value that is oversized, malformed, of another
 * version or saved for a different binding.
 */
package io.github.raltanix.codexbridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Durable, stream-scoped Inbox progress per binding. */
final class NotificationCheckpoint {
    final String stream;
    final long cursor;

    NotificationCheckpoint(String stream, long cursor) {
        this.stream = stream;
        this.cursor = cursor;
    }

    static NotificationCheckpoint empty() {
        return new NotificationCheckpoint("", 0);
    }

    static NotificationCheckpoint restore(String raw, String binding) {
        // Null or over 2048 characters is treated as empty without parsing.
        if (raw == null || raw.length() > 2048) return empty();
        try {
            JSONObject object = new JSONObject(raw);
            return object.getInt("version") == 1
                    && hash(binding).equals(object.getString("binding"))
                    ? read(object) : empty();
        } catch (Exception ignored) {
            return empty();
        }
    }

    static NotificationCheckpoint read(JSONObject object) throws Exception {
        String stream = object.getString("streamId");
        long cursor = object.getLong("cursor");
        // An empty stream is kept for empty(), so a stored checkpoint must name a real stream.
        if (stream.isEmpty() || stream.length() > 128 || cursor < 0) throw new IOException("Invalid inbox checkpoint");
        return new NotificationCheckpoint(stream, cursor);
    }

    /**
     * Example: previous ("a", 5) is followed by ("a", 7) and by ("a", 5), but not by ("a", 4) or
     * ("b", 9); an empty previous is never followed.
     */
    boolean follows(NotificationCheckpoint previous) {
        return !previous.stream.isEmpty() && stream.equals(previous.stream) && cursor >= previous.cursor;
    }

    String encode(String binding) throws Exception {
        return new JSONObject()
                .put("version", 1)
                .put("binding", hash(binding))
                .put("streamId", stream)
                .put("cursor", cursor)
                .toString();
    }

    private static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        // Masking with 0xff keeps negative bytes from sign-extending, so the 32 digest bytes give
        // 64 lowercase hex characters.
        for (byte item : digest) text.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return text.toString();
    }
}
