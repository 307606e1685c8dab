/*
 * Runs the background monitor as a foreground service that keeps a NotificationReceiver working
 * while background notifications are wanted. Static helpers reach the single live instance through
 * the volatile service field and post their work to the main looper, so configure, promote and
 * receiver calls all run on the main thread. configure decides whether the service stays in the
 * foreground and tells the receiver whether to be active. promote builds the ongoing notification
 * from the receiver status, or updates it. A new default network causes a reconfigure and a
 * reconnect, and onDestroy unregisters the callback and closes the receiver.
 */
package io.github.raltanix.codexbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;

public final class MonitorService extends Service {
    /**
     * Serves as the notification id and as the request code of both PendingIntents, so notify with
     * this id replaces the ongoing notification in place.
     */
    private static final int ONGOING = -17021;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance;
     * readers copy it to a local first, so a concurrent clear cannot turn into a null dereference.
     */
    private static volatile MonitorService service;
    static volatile boolean visible;
    private final Handler main = new Handler(Looper.getMainLooper());
    private NotificationReceiver receiver;
    private ConnectivityManager connectivity;
    private volatile boolean foreground;
    private String foregroundText;
    /**
     * Posted runnables can run after onDestroy, so each one checks this before touching the
     * receiver.
     */
    private boolean destroyed;
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network available) { main.post(() -> {
            // The callback arrives on a ConnectivityManager thread, so the work is posted to main
            // to stay in line with the other receiver calls.
            if (!destroyed) { configure(); receiver.reconnect(); }
        }); }
    };

    static boolean backgroundRunning() {
        MonitorService current = service;
        return current != null && current.foreground;
    }

    static Map<String, NotificationReceiver.Status> connectionStates() {
        MonitorService current = service;
        // Gives an empty map when no instance exists or its receiver is not yet built.
        return current == null || current.receiver == null ? Collections.emptyMap() : current.receiver.connectionStates();
    }

    static void setVisible(boolean value) {
        visible = value;
        ComputerNotifications.stale();
        refresh();
    }

    static void bindingsChanged() {
        ComputerNotifications.clear();
        refresh();
    }

    static void refresh() {
        MonitorService current = service;
        // Does nothing when no service is running; otherwise reconfigures and refreshes on the
        // main thread.
        if (current != null) current.main.post(() -> {
            if (!current.destroyed) { current.configure(); current.receiver.refresh(); }
        });
    }

    /** Background notifications are wanted: both preferences on and notifications allowed. */
    static boolean backgroundEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("bridge", MODE_PRIVATE);
        return prefs.getBoolean("backgroundNotifications", false)
                && prefs.getBoolean("alerts", false)
                && ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    static boolean startBackground(Context context) {
        // Returns true without starting anything when the preference is off. If the start throws,
        // the preference is switched off and state is refreshed, so the app does not keep
        // retrying, and false is returned.
        if (!context.getSharedPreferences("bridge", MODE_PRIVATE).getBoolean("backgroundNotifications", false)) return true;
        try {
            context.startForegroundService(new Intent(context, MonitorService.class));
            return true;
        } catch (RuntimeException ignored) {
            context.getSharedPreferences("bridge", MODE_PRIVATE).edit()
                    .putBoolean("backgroundNotifications", false).apply();
            refresh();
            return false;
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        // The receiver's status callback only updates an existing foreground notification; it
        // never starts the foreground itself.
        receiver = new NotificationReceiver(this, () -> main.post(() -> { if (!destroyed && foreground) promote(); }));
        service = this;
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivity.registerDefaultNetworkCallback(networkCallback);
        configure();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences("bridge", MODE_PRIVATE);
        // The pause action comes from the notification's own button; clearing the preference makes
        // backgroundEnabled false, so configure below leaves the foreground.
        if (intent != null && "pause".equals(intent.getAction()))
            prefs.edit().putBoolean("backgroundNotifications", false).apply();
        if (backgroundEnabled(this)) {
            try { promote(); } catch (RuntimeException ignored) {
                prefs.edit().putBoolean("backgroundNotifications", false).apply();
            }
        }
        configure();
        // A start that did not reach the foreground stops itself for this startId and asks not to
        // be restarted.
        if (!foreground) stopSelf(startId);
        return foreground ? START_STICKY : START_NOT_STICKY;
    }

    private void configure() {
        boolean enabled = backgroundEnabled(this);
        // Leaving the foreground removes the notification and stops the service, while the
        // receiver is still reconfigured.
        if (!enabled && foreground) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; stopSelf(); }
        // The receiver stays active while the app is visible or the service is in the foreground.
        receiver.configure(visible || foreground, enabled);
    }

    private void promote() {
        String text = localize(statusText(receiver.status()));
        // Skips rebuilding when the shown text would not change.
        if (foreground && text.equals(foregroundText)) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel("background-monitor") == null) {
            NotificationChannel channel = new NotificationChannel("background-monitor", localize("后台通知"),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null); channel.setShowBadge(false); manager.createNotificationChannel(channel);
        }
        PendingIntent open = PendingIntent.getActivity(this, ONGOING, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pause = PendingIntent.getService(this, ONGOING, new Intent(this, MonitorService.class)
                .setAction("pause"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "background-monitor")
                .setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
                .setContentTitle(localize("后台通知运行中")).setContentText(text).setOngoing(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, localize("暂停后台通知"), pause).build()).build();
        // Once in the foreground only the notification is replaced; the first call starts the
        // foreground, with the special-use type from API 34 on.
        if (foreground) manager.notify(ONGOING, notification);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(ONGOING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(ONGOING, notification);
        // Set only after startForeground returns, so a throw leaves foreground false and the
        // caller's catch clears the preference.
        foreground = true; foregroundText = text;
    }

    private static String statusText(NotificationReceiver.Status status) {
        switch (status) {
            case RECEIVING: return "正在接收任务提醒";
            case RETRYING: return "正在重试";
            // Any status other than receiving or retrying shows the re-login message.
            default: return "请重新登录";
        }
    }

    private String localize(String text) { return MobileStrings.text(this, text); }
    @Override public IBinder onBind(Intent intent) { return new Binder(); }
    @Override public void onDestroy() {
        destroyed = true;
        if (service == this) service = null;
        connectivity.unregisterNetworkCallback(networkCallback); receiver.close(); super.onDestroy();
    }
}
