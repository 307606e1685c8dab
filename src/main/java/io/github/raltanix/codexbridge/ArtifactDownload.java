package io.github.raltanix.codexbridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.UUID;

/** Downloads of update APKs, checked against their release's size and SHA-256. */
final class ArtifactDownload {
    private static final String REDIRECT = "更新下载地址发生跳转，已取消。";
    private static final String SIZE = "更新文件大小与发布信息不一致，请重新下载。";

    interface Cookies {
        String read();
    }

    enum State { RUNNING, COMPLETE, FAILED, CANCELLED }

    static final class Result {
        final File file;

        Result(File file) {
            this.file = file;
        }
    }

    /** A failure whose message is the user's text. */
    private static final class Refusal extends IOException {
        Refusal(String message) {
            super(message);
        }
    }

    static final class Task {
        volatile State state = State.RUNNING;
        volatile long downloaded;
        volatile long total;
        volatile String error = "";
        private final File file;
        private volatile HttpURLConnection active;

        private Task(File file, long total) {
            this.file = file;
            this.total = total;
        }

        Result result() {
            if (state != State.COMPLETE) throw new IllegalStateException("Download not complete");
            return new Result(file);
        }

        void cancel() {
            synchronized (this) {
                state = State.CANCELLED;
            }
            HttpURLConnection current = active;
            // Disconnecting unblocks a connect or read on the download thread.
            if (current != null) current.disconnect();
            file.delete();
        }

        /** Only the first end counts, so a cancel is never overwritten by the download thread. */
        private synchronized void end(State end, String message) {
            if (state != State.RUNNING) return;
            error = message;
            state = end;
        }

        static Task restoreUpdate(MobileRelease release, File directory, String fileName) throws IOException {
            // The name alone, without separators, keeps the file directly in directory.
            if (fileName == null || !fileName.matches("bridge-download-[a-zA-Z0-9-]+\\.part"))
                throw new IOException("Invalid update file");
            Task task = new Task(new File(directory, fileName), release.size);
            if (!task.file.isFile() || task.file.length() != release.size) throw new IOException("Update size changed");
            MessageDigest digest = sha256();
            try (InputStream input = new FileInputStream(task.file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            if (!ConnectionDiscovery.hex(digest.digest()).equals(release.sha256)) throw new IOException("Update changed");
            task.downloaded = release.size;
            task.state = State.COMPLETE;
            return task;
        }

        /**
         * Starts downloading release into directory/bridge-download-&lt;id&gt;.part on its own thread: from
         * GitHub when cookies is null (redirects followed only to https), else from the gateway with
         * that cookie (no redirects). changed runs on that thread after each step.
         */
        static Task update(MobileRelease release, File directory, String url, Cookies cookies, Runnable changed) {
            Task task = new Task(new File(directory, "bridge-download-" + UUID.randomUUID() + ".part"), release.size);
            Thread thread = new Thread(() -> {
                try {
                    task.transfer(release, url, cookies, changed);
                } catch (Refusal refusal) {
                    task.end(State.FAILED, refusal.getMessage());
                } catch (IOException | RuntimeException failure) {
                    task.end(State.FAILED, "下载中断，请检查网络和存储后重试");
                } finally {
                    // The part file is kept only once it passed both checks.
                    if (task.state != State.COMPLETE) task.file.delete();
                    changed.run();
                }
            }, "update-download");
            thread.setDaemon(true);
            thread.start();
            return task;
        }

        private void transfer(MobileRelease release, String url, Cookies cookies, Runnable changed) throws IOException {
            URL target = new URL(url);
            for (int hops = 0; ; hops++) {
                if (state != State.RUNNING) return;
                // GitHub hands the asset on to its storage host; the cookie never leaves the gateway.
                if (cookies == null && (hops > 5 || !target.getProtocol().equals("https"))) throw new Refusal(REDIRECT);
                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                active = connection;
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(30_000);
                    if (cookies != null) {
                        connection.setRequestProperty("Cookie", cookies.read());
                        connection.setRequestProperty("Origin", GatewayURL.httpOrigin(target.getProtocol() + "://" + target.getAuthority()));
                    }
                    int status = connection.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String location = connection.getHeaderField("Location");
                        if (cookies != null || location == null) throw new Refusal(REDIRECT);
                        target = new URL(target, location);
                        continue;
                    }
                    if (status != 200) throw new Refusal("更新下载被拒绝，请稍后重试");
                    receive(connection, release, changed);
                    return;
                } finally {
                    connection.disconnect();
                    active = null;
                }
            }
        }

        private void receive(HttpURLConnection connection, MobileRelease release, Runnable changed) throws IOException {
            MessageDigest digest = sha256();
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (state != State.RUNNING) return;
                    if (downloaded + read > release.size) throw new Refusal(SIZE);
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    downloaded += read;
                    changed.run();
                }
                // Synced before the file counts as complete, so a restore after a crash finds it whole.
                output.getFD().sync();
            }
            if (downloaded != release.size) throw new Refusal(SIZE);
            if (!ConnectionDiscovery.hex(digest.digest()).equals(release.sha256))
                throw new Refusal("更新文件校验失败，请重新下载。");
            end(State.COMPLETE, "");
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
