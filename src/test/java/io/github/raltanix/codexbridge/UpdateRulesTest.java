package io.github.raltanix.codexbridge;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Address, release and download rules of the update flow, against a gateway on 127.0.0.1. */
public class UpdateRulesTest {
    private static final String COOKIE = "codex_mobile_session=t";
    private static final String APK = "stand-in apk bytes";
    private static HttpServer server;
    private static String base;
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    private static volatile String offer;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass public static void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/mobile/update", exchange -> answer(exchange, 200, offer));
        // The gateway hands the file only to its own session.
        server.createContext("/apk", exchange -> answer(exchange, COOKIE.equals(exchange.getRequestHeaders().getFirst("Cookie")) ? 200 : 401, APK));
        // /moved answers 302 with a Location of /apk, so that downloads meet a redirect.
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/apk");
            answer(exchange, 302, "");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(UTF_8);
        // A length of -1 tells HttpServer that no body follows, which covers the empty redirect
        // body.
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }

    /**
     * Each URL must throw an IllegalArgumentException with exactly message; the URL serves as the
     * assertion message.
     */
    private static void refused(String message, String... urls) {
        for (String url : urls)
            assertEquals(url, message, assertThrows(IllegalArgumentException.class, () -> GatewayURL.origin(url)).getMessage());
    }

    @Test public void addressRules() {
        // Scheme and host are lowercased and the default port 443 and the trailing slash are
        // dropped. A LAN address keeps its port, and httpOrigin turns ws on port 80 into http with
        // no port.
        assertEquals("https://gw.example", GatewayURL.origin("HTTPS://GW.Example:443/"));
        assertEquals("http://192.168.1.5:8787", GatewayURL.origin("http://192.168.1.5:8787"));
        assertEquals("http://10.0.0.2", GatewayURL.httpOrigin("ws://10.0.0.2:80"));
        refused("请填写完整网关地址，不含账号或参数", "https://me:pw@gw.example", "https://gw.example/?a=1", "https://gw.example#x");
        refused("网关地址不应包含路径", "https://gw.example/app");
        refused("公网地址必须使用 HTTPS；HTTP 仅限局域网", "http://gw.example", "ws://203.0.113.7");
        // Callers take only the canonical origin, so a cookie is never sent to another spelling of it.
        assertEquals(false, DeviceBinding.verify("https://GW.example", new DeviceBinding.Credential("codex_mobile_session", "t")));
        // GatewayUpdate refuses a base with a trailing slash, which is not in canonical form, by
        // throwing an IOException.
        assertEquals("请先连接并登录电脑网关",
                assertThrows(IOException.class, () -> new GatewayUpdate(base + "/", () -> COOKIE)).getMessage());
    }

    private static String offer(String version, boolean prerelease) {
        return "{\"supported\":true,\"release\":{\"version\":\"" + version + "\",\"notes\":\"\",\"size\":3,\"sha256\":\""
                + ConnectionDiscovery.hash("abc") + "\",\"prerelease\":" + prerelease + "}}";
    }

    @Test public void releaseRules() throws IOException {
        // A pre-release sorts before its release, a lower patch sorts first, and a non-numeric
        // part throws.
        assertTrue(MobileRelease.compare("1.2.0-beta", "1.2.0") < 0);
        assertTrue(MobileRelease.compare("1.2.0", "1.2.1") < 0);
        assertThrows(RuntimeException.class, () -> MobileRelease.compare("1.2.x", "1.2.0"));
        GatewayUpdate gateway = new GatewayUpdate(base, () -> COOKIE);
        offer = offer("1.2.0", false);
        assertEquals("1.2.0", gateway.check("1.1.0").version);
        // An offer that is not newer than 1.1.0, or that is marked prerelease, is refused as
        // invalid.
        for (String refused : new String[] {offer("1.1.0", false), offer("1.2.0", true)}) {
            offer = refused;
            assertEquals("电脑返回的更新信息无效", assertThrows(IOException.class, () -> gateway.check("1.1.0")).getMessage());
        }
        String asset = MobileRelease.asset("1.2.0-rc");
        String download = new MobileRelease("1.2.0-rc", "", 1, "").download;
        // Asset name and URL come from the version. A matching pair is eligible; setting the first
        // flag, renaming the asset or adding a query to the URL each makes it ineligible.
        assertTrue(MobileRelease.eligible("1.2.0-beta", "v1.2.0-rc", false, true, asset, download));
        assertFalse(MobileRelease.eligible("1.2.0-beta", "v1.2.0-rc", true, true, asset, download));
        assertFalse(MobileRelease.eligible("1.2.0-beta", "v1.2.0-rc", false, true, "app.apk", download));
        assertFalse(MobileRelease.eligible("1.2.0-beta", "v1.2.0-rc", false, true, asset, download + "?x"));
    }

    /** Downloads from the stand-in gateway and waits until the download thread has ended. */
    private ArtifactDownload.Task download(long size, String sha256, String path, String cookie) throws Exception {
        // The last callback records the download thread. The helper waits up to 1000 × 10 ms for
        // that thread to appear, then joins it for at most 10 s, so the task's state is final when
        // it is read.
        Thread[] worker = new Thread[1];
        ArtifactDownload.Task task = ArtifactDownload.Task.update(new MobileRelease("1.2.0", "", size, sha256),
                folder.getRoot(), base + path, cookie == null ? null : () -> cookie, () -> worker[0] = Thread.currentThread());
        for (int wait = 0; worker[0] == null && wait < 1000; wait++) Thread.sleep(10);
        worker[0].join(10_000);
        return task;
    }

    @Test public void gatewayDownloadIsChecked() throws Exception {
        long size = APK.length();
        String hash = ConnectionDiscovery.hash(APK);
        // Each row gives size, hash, path, cookie and the expected error: a size one byte short or
        // one byte long, a wrong hash, a stale cookie answered 401, a redirect, and no cookie at
        // all.
        String[][] failures = {
                {"" + (size - 1), hash, "/apk", COOKIE, "更新文件大小与发布信息不一致，请重新下载。"},
                {"" + (size + 1), hash, "/apk", COOKIE, "更新文件大小与发布信息不一致，请重新下载。"},
                {"" + size, ConnectionDiscovery.hash("other"), "/apk", COOKIE, "更新文件校验失败，请重新下载。"},
                {"" + size, hash, "/apk", "codex_mobile_session=old", "更新下载被拒绝，请稍后重试"},
                {"" + size, hash, "/moved", COOKIE, "更新下载地址发生跳转，已取消。"},
                // Without a cookie the download is GitHub's, which is https only.
                {"" + size, hash, "/apk", null, "更新下载地址发生跳转，已取消。"}};
        for (String[] failure : failures) {
            ArtifactDownload.Task task = download(Long.parseLong(failure[0]), failure[1], failure[2], failure[3]);
            assertEquals(failure[4], ArtifactDownload.State.FAILED, task.state);
            assertEquals(failure[4], task.error);
            assertThrows(IllegalStateException.class, task::result);
            // A failed task has no result, and the folder is left empty.
            assertArrayEquals(new String[0], folder.getRoot().list());
        }

        // A good download survives a restart through the install session until it is installed.
        ArtifactDownload.Task task = download(size, hash, "/apk", COOKIE);
        assertEquals(ArtifactDownload.State.COMPLETE, task.state);
        File file = task.result().file;
        assertTrue(file.getName().matches("bridge-download-[a-zA-Z0-9-]+\\.part"));
        assertEquals(APK, new String(Files.readAllBytes(file.toPath()), UTF_8));
        new UpdateInstallSession(new MobileRelease("1.2.0", "", size, hash), task, folder.getRoot()).save();
        // Restoring with current version 1.1.0 brings back the completed task, pointing at the
        // same file.
        UpdateInstallSession restored = UpdateInstallSession.restore(folder.getRoot(), "1.1.0");
        assertEquals(ArtifactDownload.State.COMPLETE, restored.task.state);
        assertEquals(file, restored.task.result().file);
        // The upper-case rewrite keeps the length but changes the bytes, and restore then throws
        // an IOException.
        Files.write(file.toPath(), APK.toUpperCase().getBytes(UTF_8));
        assertThrows(IOException.class, () -> UpdateInstallSession.restore(folder.getRoot(), "1.1.0"));
        // With current version 1.2.0, restore returns null, and by the end nothing is left in the
        // folder.
        assertNull(UpdateInstallSession.restore(folder.getRoot(), "1.2.0"));
        assertArrayEquals(new String[0], folder.getRoot().list());
    }
}
