/*
 * Checks task notifications against the NotificationManager shadow. A gateway event becomes a
 * posted notification whose tap opens the chat; bad or unknown notification links are answered;
 * the background service has a pause action; a restart with alerts off starts nothing; and the
 * test notification is delayed. Setup grants POST_NOTIFICATIONS, signs in, goes back to the list,
 * opens settings, turns on 任务通知 (task notifications) and creates MonitorService, which is
 * destroyed after each test. posted(title) returns the first current notification whose
 * EXTRA_TITLE equals title, or null.
 */
package io.github.raltanix.codexbridge;

import static io.github.raltanix.codexbridge.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStoreProvider;
import stubs.Gateway;

/** Issue 6: task notifications in the app and in the background, the test notification, opening a chat. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Gateway gateway;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ServiceController<MonitorService> service;
    private NotificationManager notifications;
    private Dialog page;

    @Before public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        gateway = Gateway.start(0);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        addAndSignIn(gateway, activity);
        activity.onBackPressed();
        click(activity.getWindow().getDecorView(), "设置");
        // The settings page stays in a field so that tests can toggle further switches on it.
        page = ShadowDialog.getLatestDialog();
        click(page.getWindow().getDecorView(), "任务通知");
        assertTrue(activity.getSharedPreferences("bridge", 0).getBoolean("alerts", false));
        // The system creates the service MainActivity binds while it is visible.
        service = Robolectric.buildService(MonitorService.class).create();
    }

    @After public void stop() {
        service.destroy();
        gateway.stop();
    }

    private Notification posted(String title) {
        for (Notification item : shadowOf(notifications).getAllNotifications())
            if (title.equals(item.extras.getString(Notification.EXTRA_TITLE))) return item;
        return null;
    }

    @Test public void aFinishedTaskIsPostedAndItsTapOpensTheChat() throws Exception {
        // The event is sent only once the preference notificationCheckpoint:<origin> exists.
        until(() -> activity.getSharedPreferences("bridge", 0).contains("notificationCheckpoint:" + gateway.origin()));
        new ConnectionDiscovery().request(gateway.origin() + "/stub/notify", null, null, null, new JSONObject()
                .put("kind", "complete").put("title", "Refactor done").put("body", "3 files").put("threadId", "t7"));
        until(() -> posted("Refactor done") != null);
        // While events arrive, the connection state for the origin is RECEIVING.
        assertEquals(NotificationReceiver.Status.RECEIVING, MonitorService.connectionStates().get(gateway.origin()));
        // The tap is replayed by handing the notification's saved content intent to the activity
        // as a new intent.
        controller.newIntent(shadowOf(posted("Refactor done").contentIntent).getSavedIntent());
        // The event carried no host, yet the opened chat URL ends with host=local.
        until(() -> loaded(activity) != null && loaded(activity).endsWith("/?thread=t7&host=local"));
        assertTrue(GatewayURL.sameOrigin(loaded(activity), activity.endpoint));
        assertNull("opening the chat clears its notification", posted("Refactor done"));
    }

    @Test public void badLinksAndUnsavedComputersAreAnswered() {
        // An origin that is not a URL gets the invalid-link toast. A well-formed but unsaved
        // origin, URL-encoded in the query, gets a toast asking the user to save that computer
        // first.
        controller.newIntent(new Intent(activity, MainActivity.class).setData(Uri.parse("codexbridge://open?origin=x")));
        assertEquals("通知链接无效", ShadowToast.getTextOfLatestToast());
        controller.newIntent(new Intent(activity, MainActivity.class)
                .setData(Uri.parse("codexbridge://open?origin=http%3A%2F%2F127.0.0.1%3A1&thread=t1&host=local")));
        assertEquals("请先扫码保存通知对应的电脑，再打开聊天。", ShadowToast.getTextOfLatestToast());
    }

    @Test public void backgroundNotificationsRunUntilPaused() {
        click(page.getWindow().getDecorView(), "后台通知");
        // Turning on 后台通知 (background notifications) starts MonitorService; Robolectric only
        // records that start, so the test delivers the intent itself.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MonitorService.class.getName(), start.getComponent().getClassName());
        service.withIntent(start).startCommand(0, 1);
        assertTrue(MonitorService.backgroundRunning());
        // The ongoing notification says that task alerts are being received. Its first action,
        // sent back to the service as a start command, turns off both the preference and the
        // running flag.
        Notification ongoing = posted("后台通知运行中");
        assertEquals("正在接收任务提醒", ongoing.extras.getString(Notification.EXTRA_TEXT));
        service.withIntent(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(activity.getSharedPreferences("bridge", 0).getBoolean("backgroundNotifications", true));
        assertFalse(MonitorService.backgroundRunning());
    }

    @Test public void aRestartStartsNoBackgroundServiceWhileTaskNotificationsAreOff() {
        click(page.getWindow().getDecorView(), "后台通知");
        click(page.getWindow().getDecorView(), "任务通知");
        shadowOf(activity.getApplication()).clearStartedServices();
        // Background notifications are turned on and then task notifications off before a fresh
        // activity is set up, so no new start may appear.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records the activity's binding as a started service too; a start would come after it.
        assertNotNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test public void theTestNotificationComesTenSecondsLaterOrSaysItIsBlocked() {
        // The test notification is posted after ten seconds of looper time: nothing at 9 s,
        // present at 10 s. With notifications disabled, the second tap reports at once that it
        // could not be created.
        click(page.getWindow().getDecorView(), "发送测试通知");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(posted("手机通知测试"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(posted("手机通知测试"));
        shadowOf(notifications).setNotificationsEnabled(false);
        click(page.getWindow().getDecorView(), "发送测试通知");
        assertEquals("测试通知未能创建，请检查系统通知设置。", ShadowToast.getTextOfLatestToast());
    }
}
