/*
 * Tracks one downloaded app update from download completion through install, including a pause
 * while the user grants install permission. That state is persisted to pending.properties so it
 * survives a restart. The instance lock guards the flags; beginInstall() and finishInstall()
 * bracket an install attempt, and awaitPermission() and permissionReturned() mark the permission
 * round trip. restore() rebuilds a session from the file, and drops it when the saved version is
 * not newer than the installed one.
 */
package io.github.raltanix.codexbridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class UpdateInstallSession {
  public final MobileRelease release;
  public final ArtifactDownload.Task task;
  private final File directory;
  private boolean cancelled;
  private boolean completionHandled;
  private boolean opening;
  private boolean permissionPending;

  public UpdateInstallSession(MobileRelease release, ArtifactDownload.Task task, File directory) {
    this.release = release;
    this.task = task;
    this.directory = directory;
  }

  /**
   * Returns true only the first time a non-cancelled download is seen complete. Restored sessions
   * start with this already handled.
   */
  public synchronized boolean completed() {
    if (!cancelled && !completionHandled && task.state == ArtifactDownload.State.COMPLETE) {
      completionHandled = true;
      return true;
    }
    return false;
  }

  public synchronized boolean beginInstall() {
    // The install is refused while cancelled, already opening or waiting for permission, or before
    // the download completes.
    if (cancelled || opening || permissionPending || task.state != ArtifactDownload.State.COMPLETE) {
      return false;
    }
    opening = true;
    return true;
  }

  public synchronized void finishInstall() {
    opening = false;
  }

  public synchronized boolean waitingPermission() {
    return permissionPending;
  }

  /**
   * Switches from opening to waiting for permission and saves. If saving fails, the waiting flag
   * is rolled back and the error rethrown, while opening stays false.
   */
  public synchronized void awaitPermission() throws IOException {
    permissionPending = true;
    opening = false;
    try {
      save();
    } catch (IOException error) {
      permissionPending = false;
      throw error;
    }
  }

  /**
   * Returns false when nothing is pending. If save throws, the flag stays cleared in memory.
   */
  public synchronized boolean permissionReturned() throws IOException {
    if (!permissionPending) {
      return false;
    }
    permissionPending = false;
    save();
    return true;
  }

  public synchronized void save() throws IOException {
    if (cancelled || task.state != ArtifactDownload.State.COMPLETE) {
      throw new IOException("Update not ready");
    }
    ArtifactDownload.Result result = task.result();
    // Compared by canonical paths, the file must sit directly in this directory so its saved name
    // resolves back to it on restore.
    if (!directory.getCanonicalFile().equals(result.file.getCanonicalFile().getParentFile())) {
      throw new IOException("Invalid update directory");
    }
    Properties state = new Properties();
    state.setProperty("version", release.version);
    state.setProperty("size", Long.toString(release.size));
    state.setProperty("sha256", release.sha256);
    state.setProperty("file", result.file.getName());
    state.setProperty("permission", Boolean.toString(permissionPending));
    // Write to a temporary file first, then atomically replace the saved state.
    File temporary = new File(directory, "pending.properties.tmp");
    try (FileOutputStream output = new FileOutputStream(temporary)) {
      state.store(output, null);
      // The temp file's data is flushed to disk before the move makes it the live state.
      output.getFD().sync();
    }
    Files.move(temporary.toPath(), new File(directory, "pending.properties").toPath(),
        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  public synchronized void cancel() {
    cancelled = true;
    permissionPending = false;
    opening = false;
    // Deletion results are ignored; the flags are cleared before the task is cancelled.
    new File(directory, "pending.properties").delete();
    new File(directory, "pending.properties.tmp").delete();
    task.cancel();
  }

  public static UpdateInstallSession restore(File directory, String installed)
      throws IOException {
    File file = new File(directory, "pending.properties");
    // No state file means no session, and any stray part files are removed.
    if (!file.isFile()) {
      discard(directory);
      return null;
    }
    Properties state = new Properties();
    try (InputStream input = new FileInputStream(file)) {
      state.load(input);
    }
    try {
      MobileRelease release = new MobileRelease(state.getProperty("version"), "",
          Long.parseLong(state.getProperty("size")), state.getProperty("sha256"));
      // When comparing the saved version with the installed one gives zero or less, the session
      // and its files are discarded.
      if (MobileRelease.compare(release.version, installed) <= 0) {
        discard(directory);
        return null;
      }
      ArtifactDownload.Task task = ArtifactDownload.Task.restoreUpdate(release, directory,
          state.getProperty("file"));
      // Remove leftover partial downloads other than the restored one.
      File[] children = directory.listFiles();
      if (children != null) {
        for (File child : children) {
          if (child.getName().matches("bridge-download-[a-zA-Z0-9-]+\\.part")
              && !child.getName().equals(state.getProperty("file"))) {
            child.delete();
          }
        }
      }
      UpdateInstallSession session = new UpdateInstallSession(release, task, directory);
      // Marked as handled so that completed() does not report it again; the permission wait is
      // restored from the file.
      session.completionHandled = true;
      session.permissionPending = Boolean.parseBoolean(state.getProperty("permission"));
      return session;
    } catch (RuntimeException error) {
      throw new IOException("Invalid pending update", error);
    }
  }

  public static void discard(File directory) {
    File[] children = directory.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      // Only partial download files and the state file and its temp are deleted; other files are
      // kept.
      if (child.getName().matches(
          "bridge-download-[a-zA-Z0-9-]+\\.part|pending\\.properties(?:\\.tmp)?")) {
        child.delete();
      }
    }
  }
}
