/*
 * Covers MainActivity's computer list: the empty start and the monitor service's lifecycle,
 * address rules in the add dialog, adding and signing in with channel enrollment, opening a saved
 * computer with its stored cookie and its error screen, removing a computer with everything kept
 * for it, and the settings page rebuilding on a theme change. Setup installs the key-store
 * provider, starts a Gateway, sets up the activity and keeps the "bridge" preferences. The app and
 * the tests share these preferences as saved state: origins, channel anchors and theme.
 */
package io.github.raltanix.codexbridge;

import static io.github.raltanix.codexbridge.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreProvider;
import stubs.Gateway;

/** Issue 5: the start, adding, signing in, opening and removing a computer, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Gateway gateway;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        gateway = Gateway.start(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        prefs = activity.getSharedPreferences("bridge", 0);
    }

    @After public void stop() {
        gateway.stop();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private void addAndSignIn() {
        TestApp.addAndSignIn(gateway, activity);
    }

    @Test public void startShowsTheListAndItsLifecycleJoins() throws Exception {
        assertNotNull(text(screen(), "还没有连接的电脑"));
        // MonitorService.visible and exactly one bound service connection follow the activity
        // while it is visible; pause and stop clear both.
        assertTrue(MonitorService.visible);
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        // A saved origin is written straight into preferences and a client list is pushed through
        // ComputerNotifications. Idling the looper lets the list redraw the row with the host, the
        // full origin and an online status that names the client.
        prefs.edit().putStringSet("origins", Set.of(gateway.origin())).apply();
        ComputerNotifications.update(gateway.origin(), "", new JSONObject().put("clients",
                new JSONArray().put(new JSONObject().put("name", "Codex"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(text(screen(), "127.0.0.1"));
        assertNotNull(text(screen(), gateway.origin()));
        assertNotNull(text(screen(), "在线 · Codex"));
        controller.pause().stop();
        assertFalse(MonitorService.visible);
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test public void refusesBadAddressesInTheDialog() {
        click(screen(), "输入网关地址");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = first(dialog.getWindow().getDecorView(), EditText.class);
        // There is one case per rule: plain HTTP to a public host, a path, user info in the
        // authority, and a query string.
        String[][] cases = {
                {"http://example.com", "公网地址必须使用 HTTPS；HTTP 仅限局域网"},
                {"https://example.com/chat", "网关地址不应包含路径"},
                {"https://user@example.com", "请填写完整网关地址，不含账号或参数"},
                {"https://example.com/?token=1", "请填写完整网关地址，不含账号或参数"}};
        for (String[] item : cases) {
            input.setText(item[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Each refusal keeps the dialog open and shows that rule's message inside it.
            assertTrue(dialog.isShowing());
            assertNotNull(item[0], text(dialog.getWindow().getDecorView(), item[1]));
        }
    }

    @Test public void addsSignsInAndEnrollsChannels() throws Exception {
        addAndSignIn();
        assertEquals(gateway.origin() + "/", loaded(activity));
        // Enrollment keeps a per-origin record holding a deviceId. The preference
        // channel-anchor:<deviceId> points back to the origin, and vault(deviceId) holds the root
        // credential.
        JSONObject record = GatewayChannels.record(prefs, gateway.origin());
        String deviceId = record.getString("deviceId");
        assertEquals(gateway.origin(), prefs.getString("channel-anchor:" + deviceId, ""));
        assertNotNull(DeviceBinding.load(activity, GatewayChannels.vault(deviceId)));
        // refresh uploaded the other endpoint's binding, so its route token signs in there.
        DeviceBinding.Credential root = DeviceBinding.load(activity, GatewayChannels.vault(deviceId));
        assertEquals(Boolean.TRUE, DeviceBinding.verify(gateway.alias(), new DeviceBinding.Credential(root.name,
                GatewayChannels.token(root.token, gateway.origin(), gateway.alias()))));
    }

    @Test public void opensASavedComputerWithItsStoredCookie() throws Exception {
        String cookie = gateway.pair();
        String[] parts = cookie.split("=", 2);
        // The computer is saved by hand here: a paired cookie in DeviceBinding, its origin in the
        // origins set, then a call to bindingsChanged.
        DeviceBinding.save(activity, gateway.origin(), parts[0], parts[1]);
        prefs.edit().putStringSet("origins", Set.of(gateway.origin())).apply();
        MonitorService.bindingsChanged();
        click(screen(), "127.0.0.1");
        until(() -> (gateway.origin() + "/").equals(loaded(activity)));
        // Opening the row puts the stored cookie into the WebView's CookieManager, so
        // sessionCookie reads back exactly the paired value.
        assertEquals(cookie, EventClient.sessionCookie(CookieManager.getInstance().getCookie(gateway.origin()), gateway.origin()));

        WebView web = web(activity);
        // A main-frame load error with a null error object brings up the cannot-connect screen;
        // going back to the list removes it.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(gateway.origin() + "/"), null);
        assertNotNull(text(screen(), "暂时无法连接电脑"));
        click(screen(), "返回电脑列表");
        assertNotNull(text(screen(), "我的电脑"));
        assertNull(text(screen(), "暂时无法连接电脑"));
    }

    @Test public void removesAComputerAndWhatItKept() throws Exception {
        addAndSignIn();
        String deviceId = GatewayChannels.record(prefs, gateway.origin()).getString("deviceId");
        activity.onBackPressed();
        View row = text(screen(), "127.0.0.1");
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        // Confirming must clear the saved list, the channel record, the vault credential, the
        // anchor preference and the WebView cookie, and must show the empty list again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.saved().isEmpty());
        assertNull(GatewayChannels.record(prefs, gateway.origin()));
        assertNull(DeviceBinding.load(activity, GatewayChannels.vault(deviceId)));
        assertFalse(prefs.contains("channel-anchor:" + deviceId));
        assertEquals("", EventClient.sessionCookie(CookieManager.getInstance().getCookie(gateway.origin()), gateway.origin()));
        assertNotNull(text(screen(), "还没有连接的电脑"));
    }

    @Test public void settingsOpenAndRebuildOnThemeChange() {
        click(screen(), "设置");
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof SettingsPage);
        assertNotNull(text(page.getWindow().getDecorView(), activity.appVersion()));
        // Changing settingsTheme in preferences makes the app replace the showing SettingsPage
        // with a new one and close the old one.
        prefs.edit().putString("settingsTheme", "dark").apply();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog next = ShadowDialog.getLatestDialog();
        assertNotSame(page, next);
        assertTrue(next instanceof SettingsPage && next.isShowing());
        assertFalse(page.isShowing());
    }
}
