// Stand-in for the gateway that runs on the user's computer (see gateway-api.md): one computer
// reachable at two endpoints, http://127.0.0.1:<port> and http://localhost:<port>, with sessions,
// channel proofs and route bindings, the task inbox and update downloads, all in memory.
// Run by hand: java stubs/Gateway.java [port] [--release <apk file> <version>]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Gateway {
    private static final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "gateway-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final String cookieName = "codex_mobile_session_" + hex(12);
    private final String deviceId = hex(16);
    private final String streamId = hex(16);
    private final List<Object> clients = List.of(
        map("id", hex(8), "name", "Codex", "provider", "codex"),
        map("id", hex(8), "name", "Claude", "provider", "claude"));
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Set<String> down = ConcurrentHashMap.newKeySet();
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> items = new ArrayList<>();
    private long sequence;
    private final File apk;
    private final String version;
    private final String sha256;
    private final long size;

    private static final class Session {
        final String root = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32));
        final String csrf = hex(16);
        final Map<String, String> routes = new ConcurrentHashMap<>();
        volatile String anchor;
    }

    private static final class Job {
        final String id = hex(32);
        volatile String state = "downloading";
        volatile String error;
        volatile long downloaded;
        volatile byte[] data;
    }

    /** A reply other than 200, with its error text. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    private Gateway(int port, File apk, String version) throws IOException {
        this.apk = apk;
        this.version = version;
        byte[] release = apk == null ? new byte[0] : Files.readAllBytes(apk.toPath());
        sha256 = sha256(release);
        size = release.length;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static Gateway start(int port) throws IOException {
        return start(port, null, null);
    }

    public static Gateway start(int port, File apk, String version) throws IOException {
        return new Gateway(port, apk, version);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8787;
        int at = List.of(args).indexOf("--release");
        Gateway gateway = at < 0 ? start(port) : start(port, new File(args[at + 1]), args[at + 2]);
        System.out.println(gateway.origin());
        System.out.println(gateway.alias());
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String alias() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public String cookieName() {
        return cookieName;
    }

    /** What GET /pair does: a new session; returns its cookie as name=token. */
    public String pair() {
        Session session = new Session();
        sessions.put(session.root, session);
        return cookieName + "=" + session.root;
    }

    /** While down, every request that came to endpoint is answered 503. */
    public void down(String endpoint, boolean down) {
        if (down) this.down.add(endpoint);
        else this.down.remove(endpoint);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private List<String> endpoints() {
        return List.of(origin(), alias());
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            try {
                serve(exchange);
            } catch (Refusal refusal) {
                send(exchange, refusal.status, map("error", refusal.getMessage()));
            } catch (RuntimeException bad) {
                send(exchange, 400, map("error", "Bad request: " + bad));
            }
        } catch (Exception ignored) {
            // The client went away or the stand-in stopped.
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        String endpoint = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (down.contains(endpoint)) throw new Refusal(503, "Endpoint down");
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Map<String, Object> body = route.startsWith("POST ")
            ? parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
        String cookie = cookie(exchange.getRequestHeaders().getFirst("Cookie"));
        Session root = cookie == null ? null : sessions.get(cookie);
        Session session = root;
        // A route token is accepted only on the endpoint it was bound to.
        if (session == null && cookie != null) for (Session item : sessions.values())
            if (hash(cookie).equals(item.routes.get(endpoint))) session = item;
        if (route.equals("GET /pair")) {
            String pair = pair();
            exchange.getResponseHeaders().add("Set-Cookie", pair + "; Path=/; HttpOnly");
            page(exchange, "<p>Signed in. <a href=\"/\">Open</a>");
        } else if (route.equals("GET /")) {
            String chat = query.containsKey("thread")
                ? "<p>Chat " + escape(query.get("thread")) + " on " + escape(query.getOrDefault("host", "local")) : "";
            page(exchange, session == null ? "<p><a href=\"/pair\">Sign in</a>"
                : "<p>Signed in on " + escape(endpoint) + "." + chat);
        } else if (route.equals("GET /api/auth")) {
            send(exchange, session == null ? map("authenticated", false) : auth(session, endpoint, root != null));
        } else if (route.equals("GET /api/connection/prove")) {
            send(exchange, prove(query, endpoint));
        } else if (route.equals("POST /stub/notify")) {
            send(exchange, append(body));
        } else if (route.startsWith("GET /api/mobile/") || route.startsWith("POST /api/")) {
            if (session == null) throw new Refusal(401, "Not signed in");
            if (body != null && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
                throw new Refusal(403, "Bad CSRF token");
            signedIn(exchange, route, query, body, session);
        } else {
            throw new Refusal(404, "Not found");
        }
    }

    private Map<String, Object> auth(Session session, String endpoint, boolean root) {
        List<String> unbound = new ArrayList<>();
        // The anchor uses the root token: the one that came here, or the one bindings named.
        for (String item : endpoints())
            if (!item.equals(session.anchor) && !(root && item.equals(endpoint)) && !session.routes.containsKey(item))
                unbound.add(item);
        return map("authenticated", true, "cookieName", cookieName, "csrf", session.csrf, "trustedDevice", true,
            "mobileRoutes", map("deviceId", deviceId, "endpoints", endpoints(), "unbound", unbound,
                "renewal", "anchor", "race", map("parallel", 2)));
    }

    private Map<String, Object> prove(Map<String, String> query, String endpoint) throws Exception {
        String challenge = query.getOrDefault("challenge", "");
        if (!challenge.matches("[A-Za-z0-9]{16,256}")) throw new Refusal(400, "Bad challenge");
        String key = null;
        // The phone sends a double hash; the single hash is the key both sides share.
        if (deviceId.equals(query.get("device"))) for (Session session : sessions.values()) {
            if (hash(hash(session.root)).equals(query.get("id"))) key = hash(session.root);
            String digest = session.routes.get(endpoint);
            if (digest != null && hash(digest).equals(query.get("id"))) key = digest;
        }
        if (key == null) throw new Refusal(404, "Unknown credential");
        return map("deviceId", deviceId, "proof", sign(key, deviceId + "\n" + endpoint + "\n" + challenge));
    }

    private synchronized Map<String, Object> append(Map<String, Object> body) {
        if (!(body.get("title") instanceof String) || !(body.get("body") instanceof String))
            throw new Refusal(400, "title and body are required");
        Map<String, Object> item = map("id", hex(8), "sequence", ++sequence,
            "kind", body.getOrDefault("kind", "complete"), "title", body.get("title"), "body", body.get("body"),
            "threadId", body.getOrDefault("threadId", ""), "host", body.getOrDefault("host", "local"),
            "provider", body.getOrDefault("provider", "codex"));
        items.add(item);
        notifyAll();
        return item;
    }

    private void signedIn(HttpExchange exchange, String route, Map<String, String> query, Map<String, Object> body,
                          Session session) throws Exception {
        if (route.equals("POST /api/connection/routes")) {
            send(exchange, bind(session, body));
        } else if (route.equals("GET /api/mobile/inbox")) {
            send(exchange, inbox(query));
        } else if (route.equals("POST /api/mobile/inbox/clear")) {
            synchronized (this) {
                items.clear();
                send(exchange, map("streamId", streamId, "cursor", sequence));
            }
        } else if (route.equals("GET /api/mobile/update")) {
            String current = query.getOrDefault("current", "");
            send(exchange, map("supported", true, "release", apk != null && newer(version, current)
                ? map("version", version, "notes", "Codex Bridge " + version + " (" + apk.getName() + ")",
                    "size", size, "sha256", sha256, "prerelease", false) : null));
        } else if (route.equals("POST /api/mobile/update/prepare")) {
            if (apk == null) throw new Refusal(409, "No update on this computer");
            if (!version.equals(body.get("version")) || !sha256.equals(body.get("sha256"))
                    || !(body.get("size") instanceof Long) || (Long) body.get("size") != size)
                throw new Refusal(409, "This release does not match the one on the computer");
            Job job = new Job();
            jobs.put(job.id, job);
            pool.execute(() -> copy(job));
            send(exchange, status(job));
        } else if (route.startsWith("GET /api/mobile/update/status/")) {
            send(exchange, status(job(route)));
        } else if (route.startsWith("GET /api/mobile/update/download/")) {
            Job job = job(route);
            if (job.data == null) throw new Refusal(409, "Not ready");
            reply(exchange, 200, "application/vnd.android.package-archive", job.data);
        } else {
            throw new Refusal(404, "Not found");
        }
    }

    private Map<String, Object> bind(Session session, Map<String, Object> body) throws Exception {
        String anchor = String.valueOf(body.get("anchor"));
        if (!deviceId.equals(body.get("deviceId")) || !endpoints().contains(anchor))
            throw new Refusal(400, "Unknown device or anchor");
        // Computed as GatewayChannels.refresh does for renewal "anchor": from the root and the anchor.
        String authorization = hash("cmbroute1_" + sign(session.root, "gateway-route-v1\n" + anchor));
        Map<String, String> accepted = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) body.get("bindings")).entrySet()) {
            String endpoint = (String) entry.getKey(), digest = String.valueOf(((Map<?, ?>) entry.getValue()).get("digest"));
            String proof = sign(authorization, "route-grant-v1\n" + deviceId + "\n" + endpoint + "\n" + digest);
            if (!endpoints().contains(endpoint) || !digest.matches("[a-f0-9]{64}") || !MessageDigest.isEqual(proof.getBytes(
                    StandardCharsets.UTF_8), String.valueOf(((Map<?, ?>) entry.getValue()).get("proof")).getBytes(StandardCharsets.UTF_8)))
                throw new Refusal(403, "Bad route binding for " + endpoint);
            accepted.put(endpoint, digest);
        }
        session.routes.putAll(accepted);
        session.anchor = anchor;
        return map("bound", new ArrayList<>(accepted.keySet()));
    }

    private synchronized Map<String, Object> inbox(Map<String, String> query) throws InterruptedException {
        String stream = query.getOrDefault("stream", "");
        long after = Long.parseLong(query.getOrDefault("after", "0"));
        long deadline = System.currentTimeMillis() + Math.min(20, Long.parseLong(query.getOrDefault("wait", "0"))) * 1000;
        while (true) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> item : items)
                if (!stream.equals(streamId) || (Long) item.get("sequence") > after) found.add(item);
            long left = deadline - System.currentTimeMillis();
            // Another stream is answered at once: the phone must learn the current one.
            if (!found.isEmpty() || !stream.equals(streamId) || left <= 0)
                return map("streamId", streamId, "cursor", sequence, "items", found, "clients", clients);
            wait(left);
        }
    }

    private Job job(String route) {
        Job job = jobs.get(route.substring(route.lastIndexOf('/') + 1));
        if (job == null) throw new Refusal(404, "Unknown update job");
        return job;
    }

    private Map<String, Object> status(Job job) {
        Map<String, Object> status = map("id", job.id, "state", job.state, "size", size, "downloaded", job.downloaded);
        if (job.error != null) status.put("error", job.error);
        return status;
    }

    /** Copies the release in four steps, as a computer downloading it would, then checks it. */
    private void copy(Job job) {
        try (InputStream input = new FileInputStream(apk)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] step = new byte[(int) Math.max(1, (size + 3) / 4)];
            int read;
            while ((read = input.readNBytes(step, 0, step.length)) > 0) {
                Thread.sleep(400);
                output.write(step, 0, read);
                job.downloaded = Math.min(output.size(), size);
            }
            byte[] data = output.toByteArray();
            if (!sha256(data).equals(sha256)) throw new IOException("The release file changed on the computer");
            job.data = data;
            job.state = "ready";
        } catch (Exception error) {
            job.error = String.valueOf(error.getMessage());
            job.state = "failed";
        }
    }

    /** Dotted numbers; a "-suffix" sorts before the plain version. */
    private static boolean newer(String release, String current) {
        String[] a = release.split("-", 2)[0].split("\\."), b = current.split("-", 2)[0].split("\\.");
        for (int index = 0; index < Math.max(a.length, b.length); index++) {
            long x = index < a.length ? Long.parseLong(a[index]) : 0, y = index < b.length ? Long.parseLong(b[index]) : 0;
            if (x != y) return x > y;
        }
        return current.contains("-") && !release.contains("-");
    }

    private String cookie(String header) {
        if (header != null) for (String part : header.split(";"))
            if (part.trim().startsWith(cookieName + "=")) return part.trim().substring(cookieName.length() + 1);
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) query.put(URLDecoder.decode(pair.substring(0, at), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void page(HttpExchange exchange, String html) throws IOException {
        reply(exchange, 200, "text/html; charset=utf-8", ("<!doctype html><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>Gateway stand-in</title>" + html).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, json);
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        reply(exchange, status, "application/json", write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) map.put((String) pairs[index], pairs[index + 1]);
        return map;
    }

    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(int count) {
        return hex(bytes(count));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format("%02x", item & 0xff));
        return text.toString();
    }

    private static String sha256(byte[] data) throws IOException {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    private static String hash(String text) throws IOException {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sign(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes maps, collections, strings, numbers, booleans and null as JSON. */
    private static String write(Object value) {
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                text.append(text.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
            return text.append('}').toString();
        }
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (Collection<?>) value) text.append(text.length() > 1 ? "," : "").append(write(item));
            return text.append(']').toString();
        }
        if (!(value instanceof String)) return String.valueOf(value);
        StringBuilder text = new StringBuilder("\"");
        for (char item : ((String) value).toCharArray())
            text.append(item == '"' || item == '\\' ? "\\" + item : item < 0x20 ? String.format("\\u%04x", (int) item) : String.valueOf(item));
        return text.append('"').toString();
    }

    /** Reads one JSON object; any malformed input throws a RuntimeException (a 400). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String text) {
        if (text.isBlank()) return new LinkedHashMap<>();
        int[] at = {0};
        Map<String, Object> value = (Map<String, Object>) read(text, at);
        if (skip(text, at) != text.length()) throw new IllegalArgumentException("Trailing data");
        return value;
    }

    private static int skip(String text, int[] at) {
        while (at[0] < text.length() && Character.isWhitespace(text.charAt(at[0]))) at[0]++;
        return at[0];
    }

    /** Steps over the next non-blank character when it is expected. */
    private static boolean next(String text, int[] at, char expected) {
        boolean found = text.charAt(skip(text, at)) == expected;
        if (found) at[0]++;
        return found;
    }

    private static Object read(String text, int[] at) {
        char first = text.charAt(skip(text, at)), end = first == '{' ? '}' : ']';
        if (first == '{' || first == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            if (!next(text, at, end)) {
                do {
                    if (first == '[') {
                        list.add(read(text, at));
                    } else {
                        String key = (String) read(text, at);
                        if (!next(text, at, ':')) throw new IllegalArgumentException("Expected :");
                        map.put(key, read(text, at));
                    }
                } while (next(text, at, ','));
                if (!next(text, at, end)) throw new IllegalArgumentException("Expected " + end);
            }
            return first == '{' ? map : list;
        }
        if (first == '"') {
            StringBuilder value = new StringBuilder();
            for (char item; (item = text.charAt(++at[0])) != '"'; ) {
                if (item != '\\') {
                    value.append(item);
                } else if ((item = text.charAt(++at[0])) == 'u') {
                    value.append((char) Integer.parseInt(text.substring(at[0] + 1, at[0] + 5), 16));
                    at[0] += 4;
                } else {
                    value.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(item)));
                }
            }
            at[0]++;
            return value.toString();
        }
        for (String word : new String[] {"true", "false", "null"})
            if (text.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        int start = at[0];
        while (at[0] < text.length() && "+-0123456789.eE".indexOf(text.charAt(at[0])) >= 0) at[0]++;
        String number = text.substring(start, at[0]);
        return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
    }
}
