/*
 * Drives MainActivity under Robolectric against a local Gateway that offers a 9.0.0 release built
 * from 150,000 seeded random bytes, while a proxy selector sends every github.com request to an
 * unresolvable proxy. The test signs in, opens the "设置" dialog, starts "检查更新", accepts the offer
 * and clicks the second item of the list that follows. It then waits until the downloaded file
 * matches those bytes and the activity has asked for the unknown-app-sources setting. Granting
 * that and cycling pause/resume must leave one installer session, and a newly built activity must
 * restore the 9.0.0 release and show its ready dialog.
 */
package io.github.raltanix.codexbridge;

import static io.github.raltanix.codexbridge.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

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

/** Issue 9: checking for an update, downloading it through the computer and installing it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Captured when the test object is created, before start replaces the default, so stop can put
     * it back; otherwise the GitHub-blocking selector would stay in place for later tests in the
     * same JVM.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    private Gateway gateway;
    private byte[] apk;

    @Before public void start() throws Exception {
        // Done before any activity is built, so a provider named AndroidKeyStore is already
        // registered when the app looks one up.
        AndroidKeyStoreProvider.install();
        apk = new byte[150_000];
        // The fixed seed gives the same release bytes on every run; 150,000 bytes make the gateway
        // copy them in four steps of 37,500.
        new Random(7).nextBytes(apk);
        File file = File.createTempFile("release", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        // Port 0 lets the system choose a free port, and the gateway offers this file as version
        // 9.0.0.
        gateway = Gateway.start(0, file, "9.0.0");
        // The phone cannot reach GitHub here; this makes sure of it, so the computer answers.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Only GitHub hosts get the unresolvable proxy, so requests to the local gateway
                // still go direct.
                return uri.getHost().endsWith("github.com")
                        ? List.of(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("github.invalid", 1)))
                        : List.of(Proxy.NO_PROXY);
            }

            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) { }
        });
    }

    @After public void stop() {
        ProxySelector.setDefault(proxies);
        gateway.stop();
    }

    @Test public void updatesThroughTheComputerAndRestoresAfterRestart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        addAndSignIn(gateway, activity);
        activity.onBackPressed();
        click(activity.getWindow().getDecorView(), "设置");
        Dialog page = ShadowDialog.getLatestDialog();
        click(page.getWindow().getDecorView(), "检查更新");
        assertNotNull(text(page.getWindow().getDecorView(), "正在检查更新…"));
        // The offer dialog arrives only after the gateway has answered, so it is polled for rather
        // than asserted at once.
        until(() -> text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "发现新版本 9.0.0") != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the next alert dialog exists
        // before its item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // The verified file waits for the install permission, which the system settings grant.
        until(() -> activity.update != null && activity.update.waitingPermission());
        // The file the task produced must hold exactly the bytes the gateway served.
        assertArrayEquals(apk, Files.readAllBytes(activity.update.task.result().file.toPath()));
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.getAction());
        // After the grant, pause and resume must end the wait and leave one installer session.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        assertFalse(activity.update.waitingPermission());
        assertEquals(1, activity.getPackageManager().getPackageInstaller().getAllSessions().size());

        // A fresh activity must rebuild the ready release from what the first one left behind.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("9.0.0", restarted.update.release.version);
        assertNotNull(text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "更新已就绪，可安装或保存 APK"));
    }
}
