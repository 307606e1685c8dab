/*
 * Runs NotificationReceiver's per-computer clients against a live test gateway. The tests cover
 * checkpoint storage, muting, status reporting and endpoint routing. Setup pairs a device, stores
 * the cookie as a DeviceBinding, lists the origin under "origins" and turns "alerts" on; these are
 * the preferences the receiver reads to decide what to run. notify queues a finished task on the
 * gateway, and await polls a condition for up to ten seconds. Teardown clears the static hook and
 * closes the receiver, so no client outlives its test.
 */
package io.github.raltanix.codexbridge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.Gateway;

@RunWith(RobolectricTestRunner.class)
public class EventClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("bridge", Context.MODE_PRIVATE);
    private final AtomicInteger changes = new AtomicInteger();
    /**
     * Counts every status callback from the receiver, for the signed-out test below.
     */
    private final NotificationReceiver receiver = new NotificationReceiver(context, changes::incrementAndGet);
    private Gateway gateway;
    private String origin;
    private String binding;

    @Before public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        gateway = Gateway.start(0);
        origin = gateway.origin();
        binding = save(origin, gateway.pair());
        prefs.edit().putBoolean("alerts", true).apply();
    }

    @After public void stop() {
        // onChange is static, so a hook left set would fire in later tests.
        ComputerNotifications.onChange = null;
        receiver.close();
        gateway.stop();
    }

    private String save(String subject, String cookie) throws Exception {
        // A limit of 2 keeps any '=' inside the token.
        String[] parts = cookie.split("=", 2);
        DeviceBinding.save(context, subject, parts[0], parts[1]);
        // The stored set is copied before adding, because a set returned by SharedPreferences must
        // not be modified in place.
        Set<String> origins = new HashSet<>(prefs.getStringSet("origins", new HashSet<>()));
        origins.add(subject);
        prefs.edit().putStringSet("origins", origins).apply();
        return cookie;
    }

    private void notify(String title) throws Exception {
        new ConnectionDiscovery().request(origin + "/stub/notify", null, null, null, new JSONObject()
                .put("kind", "done").put("title", title).put("body", "b").put("threadId", "t").put("host", "local"));
    }

    /**
     * The condition is checked first, then the deadline, then the loop sleeps 20 ms. A condition
     * that never holds fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue("timed out", System.currentTimeMillis() < end);
    }

    /**
     * The checkpoint is decoded with the same binding it was encoded with.
     */
    private NotificationCheckpoint stored() {
        return NotificationCheckpoint.restore(prefs.getString("notificationCheckpoint:" + origin, null), binding);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test public void postsTasksAfterTheFirstSyncOfAStream() throws Exception {
        // This item is queued before the receiver starts, so the first sync must count it (cursor
        // 1) without posting it.
        notify("before");
        // A checkpoint of another stream counts as no checkpoint: the first sync only stores its own.
        prefs.edit().putString("notificationCheckpoint:" + origin,
                new NotificationCheckpoint("old-stream", 0).encode(binding)).apply();
        receiver.configure(true, false);
        await(() -> stored().cursor == 1);
        assertTrue(posted().isEmpty());
        assertEquals(NotificationReceiver.Status.RECEIVING, receiver.status());
        // The computer's clients are shown while the page holds the session the inbox was read with.
        CookieManager.getInstance().setCookie(origin + "/", "theme=dark");
        CookieManager.getInstance().setCookie(origin + "/", binding);
        assertEquals(2, ComputerNotifications.clients(context, origin).length());

        // Only items arriving after the first sync are posted, so this one shows up with its title
        // and moves the cursor to 2.
        notify("finished");
        await(() -> posted().size() == 1);
        assertEquals("finished", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        await(() -> stored().cursor == 2);
    }

    @Test public void keepsTheCheckpointOnlyWhenTheSourceRevisionHeld() throws Exception {
        // This gives the first poll one item, so a stored checkpoint would show cursor 1.
        notify("before");
        AtomicInteger polls = new AtomicInteger();
        // Each reply arrives as if the source had been toggled while it was on its way.
        ComputerNotifications.onChange = () -> prefs.edit()
                .putLong("notificationSourceRevision:" + origin, polls.incrementAndGet()).apply();
        receiver.configure(true, false);
        // Three polls with a changing revision each time, and still nothing is stored.
        await(() -> polls.get() >= 3);
        assertNull(prefs.getString("notificationCheckpoint:" + origin, null));

        ComputerNotifications.onChange = null;
        // With the revision steady again, the next sync stores its checkpoint.
        await(() -> stored().cursor == 1);
    }

    @Test public void aMutedSourcePostsNothing() throws Exception {
        notify("before");
        receiver.configure(true, false);
        await(() -> stored().cursor == 1);
        // Muted while the client waits on the inbox: the item that ends the wait is dropped.
        NotificationSources.setEnabled(prefs, origin, false);
        // The muted item still advances the cursor to 2, so it is consumed without a notification.
        notify("muted");
        await(() -> stored().cursor == 2);
        assertTrue(posted().isEmpty());

        // refresh drops any client whose source is disabled, so the muted computer leaves no
        // connection state.
        receiver.refresh();
        assertTrue(receiver.connectionStates().isEmpty());
    }

    @Test public void reportsSignedOutAndUnreachableComputers() throws Exception {
        // An origin whose gateway has stopped gets no answer, so its client keeps retrying.
        Gateway other = Gateway.start(0);
        String unreachable = other.origin();
        other.stop();
        save(unreachable, gateway.cookieName() + "=" + "x".repeat(43));
        // This overwrites the origin's working binding with a made-up 43-character token, so the
        // gateway refuses it.
        String refused = save(origin, gateway.cookieName() + "=" + "y".repeat(43));
        ComputerNotifications.update(origin, refused, new JSONObject());

        receiver.configure(true, false);
        await(() -> receiver.connectionStates().size() == 2
                && receiver.connectionStates().get(origin) == NotificationReceiver.Status.SIGNED_OUT
                && receiver.connectionStates().get(unreachable) == NotificationReceiver.Status.RETRYING);
        assertFalse(ComputerNotifications.fresh(origin));
        // Signed-out outranks retrying in the overall status.
        assertEquals(NotificationReceiver.Status.SIGNED_OUT, receiver.status());
        // Adding clients changed the set of computers, so the callback ran at least once.
        assertTrue(changes.get() > 0);
    }

    @Test public void routesAChannelComputerToAnEnabledEndpointThatProves() throws Exception {
        String[] cookie = binding.split("=", 2);
        DeviceBinding.Credential root = new DeviceBinding.Credential(cookie[0], cookie[1]);
        // This builds a channel record from the gateway's mobileRoutes, anchored at the origin,
        // and stores it under the same keys the activity uses.
        JSONObject record = GatewayChannels.refresh(new ConnectionDiscovery().request(origin + "/api/auth", null, binding,
                null, null).getJSONObject("mobileRoutes").put("anchor", origin), origin, root);
        String deviceId = record.getString("deviceId");
        DeviceBinding.save(context, GatewayChannels.vault(deviceId), root.name, root.token);
        prefs.edit().putString("channels:" + origin, record.toString()).apply();
        // With the origin down, only the alias can prove itself, and its cookie carries the token
        // derived for the alias.
        gateway.down(origin, true);
        assertArrayEquals(new String[] {gateway.alias(), root.name + "="
                + GatewayChannels.token(root.token, origin, gateway.alias())}, EventClient.route(context, origin, ""));

        // Disabling the only working endpoint leaves no route, so route returns null.
        prefs.edit().putStringSet("disabled-channels:" + deviceId, Set.of(gateway.alias())).apply();
        assertNull(EventClient.route(context, origin, ""));
    }
}
