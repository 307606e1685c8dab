/*
 * Drives the signed-in computer screen of MainActivity under Robolectric: the popup menu, the
 * notification inbox and the remote-control hand-off through the page bridge. Before each test a
 * fresh Gateway starts on a free port, the key-store provider is installed, the activity is set up
 * and TestApp.addAndSignIn adds and signs in the gateway's origin, so every test begins on a
 * loaded computer page. menu() is called again whenever an item is needed, and until() is used
 * wherever a result comes from the gateway or from later main-looper work.
 */
package io.github.raltanix.codexbridge;

import static io.github.raltanix.codexbridge.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidKeyStoreProvider;
import stubs.Gateway;

/** Issue 8: the gateway menu, the notification inbox and the UU Remote hand-off on the computer screen. */
@RunWith(RobolectricTestRunner.class)
public class GatewayScreenTest {
    private Gateway gateway;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        gateway = Gateway.start(0);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        addAndSignIn(gateway, activity);
    }

    @After public void stop() {
        gateway.stop();
    }

    /**
     * Taps the view labelled 菜单 (menu), asserts that the newest popup recorded by the application
     * shadow is showing, and returns its content view for text lookups.
     */
    private View menu() {
        click(activity.getWindow().getDecorView(), "菜单");
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    @Test public void menuSwitchesIconsTakesThePaletteAndGoesBack() throws Exception {
        click(menu(), "隐藏底部 APP 图标");
        assertTrue(activity.getSharedPreferences("bridge", 0).getBoolean("appIconsHidden", false));
        // The page's palette reaches the app through the PageBridge object registered as
        // BridgeMobile, and the text colour #fafafa should then recolour the menu labels.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("BridgeMobile");
        ((MainActivity.PageBridge) bridge).palette(new JSONObject().put("surface", "#101010").put("text", "#fafafa")
                .put("muted", "#909090").put("line", "#303030").put("pressed", "#202020").toString());
        TextView show = text(menu(), "显示底部 APP 图标");
        // The colour is polled with until, so any work that the palette call posts to the main
        // looper has run before it is read.
        until(() -> show.getCurrentTextColor() == Color.parseColor("#fafafa"));
        click(menu(), "返回电脑列表");
        assertNotNull(text(activity.getWindow().getDecorView(), "我的电脑"));
    }

    @Test public void inboxListsClearsAndOpensChats() throws Exception {
        // Sends a completed-task event for thread t9 on host local to the gateway's /stub/notify
        // endpoint, which the inbox then lists.
        new ConnectionDiscovery().request(gateway.origin() + "/stub/notify", null, null, null, new JSONObject()
                .put("kind", "complete").put("title", "Build done").put("body", "All tests pass").put("threadId", "t9")
                .put("host", "local").put("provider", "claude"));
        click(menu(), "通知收件箱");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        until(() -> text(dialog.getWindow().getDecorView(), "Build done") != null);
        // A shown label starts with the capitalised provider name, built from the event's
        // lowercase provider field.
        assertNotNull(text(dialog.getWindow().getDecorView(), "Claude"));
        click(dialog.getWindow().getDecorView(), "查看聊天");
        // Opening the chat loads the endpoint's root, with the event's thread and host as query
        // parameters.
        assertEquals(activity.endpoint + "/?thread=t9&host=local", loaded(activity));

        click(menu(), "通知收件箱");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        until(() -> text(again.getWindow().getDecorView(), "Build done") != null);
        // The neutral button clears the inbox, and the same dialog stays open and switches to 暂无通知
        // (no notifications).
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> text(again.getWindow().getDecorView(), "暂无通知") != null);
    }

    @Test public void inboxNeedsASignedInComputer() {
        activity.onBackPressed();
        // After going back, an address with no saved session is opened, so the inbox refuses with
        // a toast asking the user to connect and sign in first.
        activity.open("http://localhost:1", "/");
        click(menu(), "通知收件箱");
        assertEquals("请先连接并登录电脑", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aChannelComputerOpensWithoutTheSessionItHadBefore() {
        activity.onBackPressed();
        // Both the origin and its alias are taken down, so opening the saved row fails on both
        // endpoints and shows the cannot-connect message.
        gateway.down(gateway.origin(), true);
        gateway.down(gateway.alias(), true);
        click(activity.getWindow().getDecorView(), "127.0.0.1");
        until(() -> text(activity.getWindow().getDecorView(), "暂时无法连接电脑") != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(menu(), "通知收件箱");
        // The session held before is not carried over, so the inbox still asks for a signed-in
        // computer.
        assertEquals("请先连接并登录电脑", ShadowToast.getTextOfLatestToast());
    }

    @Test public void uuRemoteBindsThroughItsCallback() throws Exception {
        MainActivity.RemoteBridge uu = (MainActivity.RemoteBridge) shadowOf(web(activity)).getJavascriptInterface("UURemote");
        // settings("enable") answers with JSON that reports the feature as supported and enabled,
        // with no device bound yet.
        JSONObject settings = new JSONObject(uu.settings("enable"));
        assertTrue(settings.getBoolean("supported") && settings.getBoolean("enabled") && !settings.getBoolean("bound"));
        // open returns an empty string and starts an outside activity whose data is a
        // /device/authorize URI carrying a callback and a nonce.
        assertEquals("", uu.open("full"));
        Uri authorize = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/device/authorize", authorize.getPath());
        // Replaying the callback into the activity with the same nonce and a device id completes
        // the binding, which shows as a toast and as bound turning true.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getQueryParameter("callback")
                + "?nonce=" + authorize.getQueryParameter("nonce") + "&anonymous_device_id=phone-1")));
        assertEquals("UU 设备已绑定，请再次选择小窗或远控", ShadowToast.getTextOfLatestToast());
        assertTrue(new JSONObject(uu.settings("")).getBoolean("bound"));
    }
}
