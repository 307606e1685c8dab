/*
 * Keeps, for each stream, a mute flag and a revision counter in SharedPreferences; a stream is
 * enabled unless it is muted.
 */
package io.github.raltanix.codexbridge;

import android.content.SharedPreferences;

final class NotificationSources {
    static boolean enabled(SharedPreferences preferences, String stream) {
        return !preferences.getBoolean("notificationsMuted:" + stream, false);
    }

    static long revision(SharedPreferences preferences, String stream) {
        return preferences.getLong("notificationSourceRevision:" + stream, 0);
    }

    static void setEnabled(SharedPreferences preferences, String stream, boolean enabled) {
        // Runs under the EventClient class lock. It writes nothing if the state already matches.
        // Otherwise it flips the mute flag, bumps the revision and removes the stream's saved
        // checkpoint in one apply.
        synchronized (EventClient.class) {
            if (enabled(preferences, stream) == enabled) return;
            preferences.edit().putBoolean("notificationsMuted:" + stream, !enabled)
                    .putLong("notificationSourceRevision:" + stream, revision(preferences, stream) + 1)
                    .putString("notificationCheckpoint:" + stream, null).apply();
        }
    }
}
