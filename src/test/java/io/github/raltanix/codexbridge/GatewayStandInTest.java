/*
 * Calls the app's gateway classes directly against a local Gateway, with no activity: cookie
 * verification, channel enrollment with route tokens, latency probing, an update downloaded
 * through the computer, and credentials kept in the key store. Tests that need a gateway start one
 * in the field, and stop() shuts it only when it is set, because the key-store test starts none.
 */
package io.github.raltanix.codexbridge;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.Gateway;

/** The app's own gateway code, pointed at the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class GatewayStandInTest {
    private Gateway gateway;

    @After public void stop() {
        if (gateway != null) gateway.stop();
    }

    private DeviceBinding.Credential pair() {
        // Pairs a new session and splits the returned name=value cookie at the first '=' only, so
        // any '=' inside the token stays in the token.
        String[] cookie = gateway.pair().split("=", 2);
        return new DeviceBinding.Credential(cookie[0], cookie[1]);
    }

    @Test public void verifiesOnlyPairedCookies() throws Exception {
        gateway = Gateway.start(0);
        // A paired cookie verifies on the alias, while a 43-character token the gateway never
        // issued is refused on the origin.
        assertEquals(Boolean.TRUE, DeviceBinding.verify(gateway.alias(), pair()));
        assertEquals(Boolean.FALSE, DeviceBinding.verify(gateway.origin(),
            new DeviceBinding.Credential(gateway.cookieName(), "x".repeat(43))));
    }

    @Test public void channelsBindRouteTokensToTheirEndpoint() throws Exception {
        gateway = Gateway.start(0);
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("bridge", Context.MODE_PRIVATE);
        DeviceBinding.Credential root = pair();
        // enroll needs the gateway's mobileRoutes, which are read from /api/auth using the root
        // cookie.
        JSONObject routes = new ConnectionDiscovery().request(gateway.origin() + "/api/auth", null, root.cookie(), null, null)
            .getJSONObject("mobileRoutes");
        GatewayChannels.Enrollment enrollment = GatewayChannels.enroll(context, preferences, gateway.origin(), routes,
            root.name, root.token);
        JSONObject seed = GatewayChannels.refresh(enrollment.descriptor, gateway.origin(), enrollment.root);
        // The route token is derived from the root token for the alias and is accepted only there;
        // the same value is refused on the origin.
        String route = GatewayChannels.token(root.token, gateway.origin(), gateway.alias());
        assertEquals(Boolean.TRUE, DeviceBinding.verify(gateway.alias(), new DeviceBinding.Credential(root.name, route)));
        assertEquals(Boolean.FALSE, DeviceBinding.verify(gateway.origin(), new DeviceBinding.Credential(root.name, route)));

        gateway.down(gateway.alias(), true);
        Map<String, Long> latency = new ConcurrentHashMap<>();
        // With the alias down, probe reports through the callback a non-negative latency for the
        // origin and -1 for the alias.
        GatewayChannels.probe(seed, root.token, Arrays.asList(gateway.origin(), gateway.alias()), latency::put);
        assertTrue(latency.get(gateway.origin()) >= 0);
        assertEquals(-1L, (long) latency.get(gateway.alias()));
    }

    @Test public void updatesThroughTheComputer() throws Exception {
        File apk = File.createTempFile("release", ".apk");
        // 5000 zero bytes are served as the release file and offered as version 9.1.0.
        Files.write(apk.toPath(), new byte[5000]);
        gateway = Gateway.start(0, apk, "9.1.0");
        String cookie = gateway.pair();
        GatewayUpdate update = new GatewayUpdate(gateway.origin(), () -> cookie);
        MobileRelease release = update.check("0.1.0");
        assertEquals(ConnectionDiscovery.hex(java.security.MessageDigest.getInstance("SHA-256").digest(new byte[5000])),
            release.sha256);
        long[] done = new long[1];
        // prepare reports progress as (downloaded, total) and returns 64 lowercase hex characters;
        // the last progress call carries all 5000 bytes.
        assertTrue(update.prepare(release, (downloaded, total) -> done[0] = downloaded).matches("[a-f0-9]{64}"));
        assertEquals(5000L, done[0]);
        // No release is offered once the current version equals the offered one.
        assertNull(update.check("9.1.0"));
    }

    @Test public void keepsCredentialsInTheKeyStore() throws Exception {
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        DeviceBinding.save(context, "http://127.0.0.1:8787", "codex_mobile_session", "t".repeat(43));
        assertEquals("t".repeat(43), DeviceBinding.load(context, "http://127.0.0.1:8787").token);
    }
}
