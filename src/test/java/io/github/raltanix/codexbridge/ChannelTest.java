/*
 * Drives MainActivity's move between a gateway's two endpoints, origin and alias, when a page
 * fails to load. Setup signs in, reads the deviceId from the saved channel record and returns to
 * the list. Each test then opens the computer, takes an endpoint down on the test gateway and
 * reports a load error through the WebView's own client.
 */
package io.github.raltanix.codexbridge;

import static io.github.raltanix.codexbridge.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidKeyStoreProvider;
import stubs.Gateway;

/** Issue 7: a channel computer opens on an endpoint that proves itself and moves when it fails. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private Gateway gateway;
    private MainActivity activity;
    private SharedPreferences prefs;
    private String deviceId;

    @Before public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        gateway = Gateway.start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("bridge", 0);
        addAndSignIn(gateway, activity);
        // deviceId keys both the root credential's vault and the disabled-channels preference set
        // used below.
        deviceId = GatewayChannels.record(prefs, gateway.origin()).getString("deviceId");
        activity.onBackPressed();
    }

    @After public void stop() {
        gateway.stop();
    }

    /**
     * The error goes to the WebViewClient the activity installed, as a real load failure would.
     * The error argument is null.
     */
    private void fail(String url) {
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onReceivedError(web, request(url), null);
    }

    @Test public void movesToTheOtherEndpointWhenTheOneInUseFails() throws Exception {
        // This opens the saved computer from the list by its loopback address.
        click(activity.getWindow().getDecorView(), "127.0.0.1");
        // The move has set the endpoint in use once the WebView loads it.
        until(() -> !activity.endpoint.isEmpty() && (activity.endpoint + "/").equals(loaded(activity)));
        String used = activity.endpoint;
        // Either endpoint may be picked first, so the expected target is whichever one was not
        // used.
        String other = used.equals(gateway.origin()) ? gateway.alias() : gateway.origin();
        gateway.down(used, true);
        fail(used + "/?thread=t1&host=local");
        // The move keeps the thread and host query, so the same page reopens on the other
        // endpoint.
        until(() -> (other + "/?thread=t1&host=local").equals(loaded(activity)));
        DeviceBinding.Credential root = DeviceBinding.load(activity, GatewayChannels.vault(deviceId));
        // The cookie on the new endpoint must carry a token derived from the root token, the
        // origin and that endpoint, not the root token itself.
        assertEquals(root.name + "=" + GatewayChannels.token(root.token, gateway.origin(), other),
                EventClient.sessionCookie(CookieManager.getInstance().getCookie(other), other));
    }

    @Test public void aDisabledChannelIsNeverChosenAndNoneLeftOffersTheList() {
        // With the alias disabled, the origin is the only endpoint left to choose.
        prefs.edit().putStringSet("disabled-channels:" + deviceId, Set.of(gateway.alias())).apply();
        click(activity.getWindow().getDecorView(), "127.0.0.1");
        until(() -> gateway.origin().equals(activity.endpoint) && (gateway.origin() + "/").equals(loaded(activity)));
        // With the origin down and the alias disabled, no endpoint remains, so the activity must
        // show the unreachable-channel dialog.
        gateway.down(gateway.origin(), true);
        fail(gateway.origin() + "/");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "当前信道不可达") != null);
        // The disabled alias must not appear among the dialog's choices.
        assertNull(text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), gateway.alias()));
        assertNotNull(text(activity.getWindow().getDecorView(), "暂时无法连接电脑"));
        // Once the origin is back, picking the first dialog item reloads it, and the
        // cannot-connect text must then clear.
        gateway.down(gateway.origin(), false);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> (gateway.origin() + "/").equals(loaded(activity)) && text(activity.getWindow().getDecorView(), "暂时无法连接电脑") == null);
    }
}
