package io.github.raltanix.codexbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class TaskNotifications {
    /**
     * Shortcut that posts with kind "test" on the "foreground-tasks" channel.
     */
    static void show(Context context, String origin, JSONObject event) throws Exception {
        show(context, origin, "test", event, "foreground-tasks");
    }

    static void show(
        Context context,
        String origin,
        String kind,
        JSONObject event,
        String channelId
    ) throws Exception {
        // The whole post runs under the EventClient class lock, so two posts cannot interleave
        // between the active-notification check and notify.
        synchronized (EventClient.class) {
            SharedPreferences settings = context.getSharedPreferences("bridge", Context.MODE_PRIVATE);
            // A disabled source is dropped silently, whereas disabled app notifications raise an
            // IOException for the caller.
            if (!NotificationSources.enabled(settings, origin)) {
                return;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE
            );
            if (!manager.areNotificationsEnabled()) {
                throw new IOException("Notifications disabled");
            }
            createChannel(context, channelId);
            String chatId = event.optString("threadId");
            String host = event.optString("host", "local");
            String sourceIdentity = gatewayIdentity(context, origin);
            // The fallback is evaluated eagerly, so "id" must exist even when "sequence" is
            // present, or getString throws.
            String sequence = event.optString("sequence", event.getString("id"));
            // The tag keys a notification by source, host and chat, so a later event in the same
            // chat replaces its earlier notification and clearChat can cancel it.
            String tag = chatTag(sourceIdentity, host, chatId);
            // A JSON array of kind and sequence is stored in extras and compared against the
            // active notification with the same tag. An identical record makes the repost silent
            // through setOnlyAlertOnce, while a new event for the chat alerts again.
            String eventRecord = new JSONArray().put(kind).put(sequence).toString();
            StatusBarNotification[] active = manager.getActiveNotifications();
            boolean silent = false;
            for (StatusBarNotification item : active) {
                if (tag.equals(item.getTag())) {
                    silent = eventRecord.equals(item.getNotification().extras
                        .getString("bridgeEvent"));
                    break;
                }
            }
            // Masking the sign bit keeps the id non-negative; a hash of -5 becomes 2147483643.
            // clearChat derives the same id from the same tag.
            int notificationId = tag.hashCode() & Integer.MAX_VALUE;
            Uri target = new Uri.Builder()
                .scheme("codexbridge")
                .authority("open")
                .appendQueryParameter("origin", origin)
                .appendQueryParameter("thread", chatId)
                .appendQueryParameter("host", host)
                .appendQueryParameter("event", tag)
                .build();
            // Using the notification id as the request code gives each chat its own PendingIntent.
            PendingIntent pending = PendingIntent.getActivity(
                context,
                notificationId,
                new Intent(context, MainActivity.class)
                    .setData(target)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            Bundle extras = new Bundle();
            extras.putString("bridgeOrigin", origin);
            // optLong yields 0 when the sequence is missing or not a number.
            extras.putLong("bridgeSequence", event.optLong("sequence"));
            extras.putString("bridgeEvent", eventRecord);
            // A provider named in the event wins when it is one of the five listed. Otherwise host
            // decides: "desktop:claude" or "desktop:deepseek", optionally followed by a colon and
            // 32 lowercase hex digits, yields the second segment. The two exact desktop hosts map
            // to zcode and antigravity, and everything else falls back to codex. For example,
            // "desktop:deepseek:" followed by 32 hex digits gives "deepseek".
            String requestedProvider = event.optString("provider");
            String provider = Arrays.asList(
                "codex",
                "claude",
                "deepseek",
                "zcode",
                "antigravity"
            ).contains(requestedProvider)
                ? requestedProvider
                : host.matches("desktop:(claude|deepseek)(:[0-9a-f]{32})?")
                    ? host.split(":")[1]
                    : host.equals("desktop:zcode")
                        ? "zcode"
                        : host.equals("desktop:antigravity")
                            ? "antigravity"
                            : "codex";
            // Display name shown as the sub-text, covering the same five providers.
            String providerName = provider.equals("claude")
                ? "Claude"
                : provider.equals("deepseek")
                    ? "DeepSeek Harness"
                    : provider.equals("zcode")
                        ? "ZCode"
                        : provider.equals("antigravity")
                            ? "Antigravity"
                            : "Codex";
            Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(context.getResources()
                    .getIdentifier("ic_notification", "drawable", context.getPackageName()))
                .addExtras(extras)
                .setContentTitle(event.getString("title"))
                .setContentText(event.getString("body"))
                .setSubText(providerName)
                .setOnlyAlertOnce(silent)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(pending)
                .setAutoCancel(true);
            // The large icon comes from an asset named after the provider, such as claude.png. A
            // missing asset leaves the notification without a large icon.
            try (InputStream icon = context.getAssets().open(provider + ".png")) {
                builder.setLargeIcon(BitmapFactory.decodeStream(icon));
            } catch (IOException ignored) {
                // The provider icon is optional.
            }
            manager.notify(tag, notificationId, builder.build());
        }
    }

    /**
     * Returns the deviceId from the stored gateway record for this identity when one exists, and
     * otherwise the identity itself, so show and clearChat build matching tags.
     */
    private static String gatewayIdentity(Context context, String identity) {
        JSONObject channel = GatewayChannels.record(
            context.getSharedPreferences("bridge", Context.MODE_PRIVATE),
            identity
        );
        return channel != null ? channel.optString("deviceId", identity) : identity;
    }

    /**
     * Building the tag from a JSON array quotes and escapes each field, so values that contain
     * separators cannot merge into the same tag the way plain concatenation could.
     */
    private static String chatTag(String identity, String host, String chatId) {
        return "chat|" + new JSONArray().put(identity).put(host).put(chatId);
    }

    /**
     * Takes chatId before host, unlike chatTag. The tag and id are rebuilt exactly as in show, so
     * this cancels that chat's notification for the given source.
     */
    static void clearChat(Context context, String identity, String chatId, String host) {
        String sourceIdentity = gatewayIdentity(context, identity);
        String tag = chatTag(sourceIdentity, host, chatId);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
            .cancel(tag, tag.hashCode() & Integer.MAX_VALUE);
    }

    /**
     * Creates a high-importance channel with the default notification sound only when none exists
     * with this id. An existing channel is left unchanged, so later edits to the name or sound
     * here do not reach channels already created.
     */
    static void createChannel(Context context, String channelId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        if (manager.getNotificationChannel(channelId) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            channelId,
            MobileStrings.text(context, "\u4efb\u52a1\u63d0\u9192"),
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setSound(
            Settings.System.DEFAULT_NOTIFICATION_URI,
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        manager.createNotificationChannel(channel);
    }
}
