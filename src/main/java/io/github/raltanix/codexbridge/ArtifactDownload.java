package io.github.raltanix.codexbridge;

import java.io.File;
import java.io.IOException;

/** Downloads of update APKs, checked against their release's size and SHA-256. */
final class ArtifactDownload {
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

    static final class Task {
        volatile State state = State.RUNNING;
        volatile long downloaded;
        volatile long total;
        volatile String error = "";

        Result result() {
            throw new UnsupportedOperationException("TODO");
        }

        void cancel() {
            state = State.CANCELLED;
        }

        static Task restoreUpdate(MobileRelease release, File directory, String fileName) throws IOException {
            throw new IOException("TODO");
        }

        /**
         * Starts downloading release into directory/bridge-download-&lt;id&gt;.part on its own thread: from
         * GitHub when cookies is null (redirects followed only to https), else from the gateway with
         * that cookie (no redirects). changed runs on that thread after each step.
         */
        static Task update(MobileRelease release, File directory, String url, Cookies cookies, Runnable changed) {
            throw new UnsupportedOperationException("TODO");
        }
    }
}
