package io.github.raltanix.codexbridge;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class UURemote {
  private static final String PACKAGE = "com.netease.uuremote";
  private static final String PENDING = "uu.pending";
  private final Context context;
  private final SharedPreferences prefs;
  /**
   * The current scope id, set by callers. When it is empty, enabled() is false and settings()
   * reports the feature as unsupported.
   */
  String scope = "";

  UURemote(Context context, SharedPreferences prefs) {
    this.context = context;
    this.prefs = prefs;
  }

  /**
   * A value of the exact form codex_mobile_session_ plus 24 lowercase hex digits maps to the first
   * 32 characters of ConnectionDiscovery.hash of that value. Null, any other input, or a thrown
   * exception gives "".
   */
  static String device(String value) {
    try {
      return value != null && value.matches("codex_mobile_session_[0-9a-f]{24}")
          ? ConnectionDiscovery.hash(value).substring(0, 32)
          : "";
    } catch (Exception ignored) {
      return "";
    }
  }

  boolean enabled() {
    return !scope.isEmpty() && prefs.getBoolean("uu.enabled:" + scope, false);
  }

  // Returns the stored pending request, or an empty object once it has expired.
  private JSONObject pending() {
    try {
      JSONObject value = new JSONObject(prefs.getString(PENDING, ""));
      // A missing or non-numeric until, or malformed JSON, throws and falls through to the empty
      // object, the same result as an expired entry.
      if (System.currentTimeMillis() < value.getLong("until")) {
        return value;
      }
    } catch (Exception ignored) {
    }
    return new JSONObject();
  }

  /**
   * Drops the scope's binding, and also the pending request if that request belongs to the same
   * scope, in a single editor apply.
   */
  private void unlink(String scopeId) {
    SharedPreferences.Editor editor = prefs.edit().remove("uu.binding:" + scopeId);
    if (scopeId.equals(pending().optString("scope"))) {
      editor.remove(PENDING);
    }
    editor.apply();
  }

  /**
   * Fully forgets a scope: its binding, its pending request and its enabled flag. It also clears
   * the current scope when that scope is the one removed.
   */
  void remove(String scopeId) {
    if (scopeId.isEmpty()) {
      return;
    }
    unlink(scopeId);
    prefs.edit().remove("uu.enabled:" + scopeId).apply();
    if (scopeId.equals(scope)) {
      scope = "";
    }
  }

  /**
   * Applies enable, disable or forget to the current scope, then reports status as JSON; unknown
   * actions only report. With an empty scope nothing changes. Any exception returns "{}".
   */
  String settings(String action) {
    try {
      if (!scope.isEmpty()) {
        if ("enable".equals(action) || "disable".equals(action)) {
          prefs.edit().putBoolean("uu.enabled:" + scope, "enable".equals(action)).apply();
          // Disabling also drops an in-flight request from this scope.
          if ("disable".equals(action) && scope.equals(pending().optString("scope"))) {
            prefs.edit().remove(PENDING).apply();
          }
        } else if ("forget".equals(action)) {
          unlink(scope);
        }
      }
      return new JSONObject()
          .put("supported", !scope.isEmpty())
          .put("enabled", enabled())
          .put("bound", !prefs.getString("uu.binding:" + scope, "").isEmpty())
          .put("pip", context.getPackageManager().hasSystemFeature(
              PackageManager.FEATURE_PICTURE_IN_PICTURE))
          .toString();
    } catch (Exception ignored) {
      return "{}";
    }
  }

  private String installedVersion() {
    try {
      return context.getPackageManager().getPackageInfo(PACKAGE, 0).versionName;
    } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
      return null;
    }
  }

  // True only when the version can be parsed and is below 4.42.
  private static boolean knownTooOld(String version) {
    if (version == null) {
      return false;
    }
    // Only the leading major.minor is read. For example, "4.41.3" gives 4 and 41, which is too
    // old, while "4.42" or "5.0" is not. Digit runs that overflow parseInt count as not too old.
    Matcher matcher = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(version);
    if (!matcher.find()) {
      return false;
    }
    try {
      int major = Integer.parseInt(matcher.group(1));
      int minor = Integer.parseInt(matcher.group(2));
      return major < 4 || major == 4 && minor < 42;
    } catch (NumberFormatException ignored) {
      return false;
    }
  }

  private String scheme() {
    // callback() requires exactly this scheme: the package name with ".uu" appended.
    return context.getPackageName() + ".uu";
  }

  private Uri.Builder base(String path) {
    return new Uri.Builder()
        .scheme("uuremote")
        .authority("external")
        .appendPath("device")
        .appendPath(path);
  }

  /**
   * Returns "" when the launch succeeds or nothing applies (a disabled scope or a mode other than
   * full or pip), and otherwise a user-facing message. Without a stored binding, a bind request is
   * sent instead of the requested mode.
   */
  String open(String mode) {
    if (!enabled() || !"full".equals(mode) && !"pip".equals(mode)) {
      return "";
    }
    if ("pip".equals(mode)
        && !context.getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
      return "\u5F53\u524D\u8BBE\u5907\u4E0D\u652F\u6301 UU \u5C0F\u7A97\uFF0C\u8BF7\u4F7F\u7528\u5168\u5C4F\u8FDC\u63A7";
    }
    // Only one request may be in flight across all scopes, until its callback arrives or it
    // expires.
    if (pending().has("nonce")) {
      return "UU \u8BF7\u6C42\u6B63\u5728\u5904\u7406\u4E2D";
    }
    String binding = prefs.getString("uu.binding:" + scope, "");
    String kind = binding.isEmpty() ? "bind" : mode;
    String nonce = UUID.randomUUID().toString();
    Uri callback = new Uri.Builder().scheme(scheme()).authority("result").build();
    // Bind uses the authorize path with a callback and a nonce. Full and pip use the control path
    // with the binding id, and window_type is 1 for pip and 0 for full.
    Uri.Builder uri = kind.equals("bind")
        ? base("authorize")
            .appendQueryParameter("callback", callback.toString())
            .appendQueryParameter("nonce", nonce)
        : base("control")
            .appendQueryParameter("anonymous_device_id", binding)
            .appendQueryParameter("window_type", mode.equals("pip") ? "1" : "0");
    // Only pip gets a callback, and the nonce rides inside the callback URI; full-screen launches
    // expect no result.
    if (kind.equals("pip")) {
      uri.appendQueryParameter(
          "callback",
          callback.buildUpon().appendQueryParameter("nonce", nonce).build().toString());
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, uri.build()).setPackage(PACKAGE);
    String version = installedVersion();
    // A null or unparsable version passes this check, so the launch attempt itself decides.
    if (knownTooOld(version)) {
      return "\u8BF7\u5B89\u88C5\u6216\u66F4\u65B0 UU \u8FDC\u7A0B\u81F3 4.42.0 \u53CA\u4EE5\u4E0A\u7248\u672C";
    }
    try {
      // The pending entry is stored before startActivity and expires ten minutes later. Full
      // launches store nothing.
      if (!kind.equals("full")) {
        prefs.edit().putString(
            PENDING,
            new JSONObject()
                .put("scope", scope)
                .put("kind", kind)
                .put("nonce", nonce)
                .put("until", System.currentTimeMillis() + 10 * 60 * 1000)
                .toString()).apply();
      }
      context.startActivity(intent);
      return "";
    } catch (ActivityNotFoundException ignored) {
      // Each failure path removes the pending entry so that later open() calls are not blocked.
      prefs.edit().remove(PENDING).apply();
      return version != null
          ? "\u7CFB\u7EDF\u672A\u80FD\u6253\u5F00\u5DF2\u5B89\u88C5\u7684 UU \u8FDC\u7A0B\u7684\u8FDC\u63A7\u5165\u53E3"
          : "\u627E\u4E0D\u5230 UU \u8FDC\u63A7\u5165\u53E3\uFF0C\u8BF7\u786E\u8BA4 UU \u5B89\u88C5\u5728\u5F53\u524D\u624B\u673A\u7528\u6237\u4E0B";
    } catch (SecurityException ignored) {
      prefs.edit().remove(PENDING).apply();
      return "\u7CFB\u7EDF\u963B\u6B62\u4E86\u5E94\u7528\u8DF3\u8F6C\uFF0C\u8BF7\u5141\u8BB8 Codex Bridge \u6253\u5F00 UU \u8FDC\u7A0B";
    } catch (Exception ignored) {
      prefs.edit().remove(PENDING).apply();
      return "\u65E0\u6CD5\u6253\u5F00 UU \u8FDC\u7A0B";
    }
  }

  /**
   * Returns the value only when the parameter occurs exactly once; an absent or repeated parameter
   * gives null.
   */
  private static String one(Uri uri, String name) {
    List<String> values = uri.getQueryParameters(name);
    return values.size() == 1 ? values.get(0) : null;
  }

  /**
   * Returns null for URIs not aimed at this app's result endpoint, "" for results that are
   * rejected or need no message, and otherwise a user-facing message.
   */
  String callback(Uri uri) {
    if (uri == null || !scheme().equals(uri.getScheme())
        || !"result".equals(uri.getEncodedAuthority())) {
      return null;
    }
    JSONObject pending = pending();
    String nonce = one(uri, "nonce");
    String sourceScope = pending.optString("scope");
    // The URI needs no path or fragment, a length of at most 8192, a single nonce equal to the
    // pending one, and an issuing scope that is still enabled. If any check fails, the pending
    // entry is kept.
    if (!uri.getPath().isEmpty()
        || uri.getFragment() != null
        || uri.toString().length() > 8192
        || nonce == null
        || !nonce.equals(pending.optString("nonce"))
        || !prefs.getBoolean("uu.enabled:" + sourceScope, false)) {
      return "";
    }
    // A matching nonce consumes the pending entry even when the current scope has changed since;
    // in that case the result is then dropped.
    prefs.edit().remove(PENDING).apply();
    if (!scope.isEmpty() && !scope.equals(sourceScope)) {
      return "";
    }
    if ("bind".equals(pending.optString("kind"))) {
      String binding = one(uri, "anonymous_device_id");
      // A bind result needs one non-empty anonymous_device_id of at most 4096 characters and no
      // error parameter. A user_cancel error stays silent.
      if (binding == null || binding.isEmpty() || binding.length() > 4096
          || uri.getQueryParameterNames().contains("error")) {
        return "user_cancel".equals(one(uri, "error"))
            ? ""
            : "UU \u7ED1\u5B9A\u672A\u5B8C\u6210\uFF0C\u8BF7\u5728 UU \u4E2D\u786E\u8BA4\u8D26\u53F7\u548C\u8BBE\u5907";
      }
      prefs.edit().putString("uu.binding:" + sourceScope, binding).apply();
      return "UU \u8BBE\u5907\u5DF2\u7ED1\u5B9A\uFF0C\u8BF7\u518D\u6B21\u9009\u62E9\u5C0F\u7A97\u6216\u8FDC\u63A7";
    }
    // The remaining results are pip outcomes. Success needs status=success and no reason
    // parameter; a missing or unknown status gets the generic message.
    if ("success".equals(one(uri, "status"))
        && !uri.getQueryParameterNames().contains("reason")) {
      return "UU \u5C0F\u7A97\u5DF2\u5F00\u542F";
    }
    if (!"failure".equals(one(uri, "status"))) {
      return "UU \u5C0F\u7A97\u672A\u80FD\u5F00\u542F\uFF0C\u8BF7\u68C0\u67E5\u8BBE\u5907\u6216\u91CD\u8BD5";
    }
    String reason = one(uri, "reason");
    if ("device_not_found".equals(reason)) {
      // The binding is dropped so that the next open() binds again.
      unlink(sourceScope);
      return "UU \u8BBE\u5907\u5DF2\u5931\u6548\uFF0C\u8BF7\u91CD\u65B0\u7ED1\u5B9A";
    }
    if ("device_offline".equals(reason)) {
      return "UU \u8BBE\u5907\u79BB\u7EBF";
    }
    if ("pip_unsupported".equals(reason)) {
      return "\u5F53\u524D\u8BBE\u5907\u4E0D\u652F\u6301 UU \u5C0F\u7A97\uFF0C\u8BF7\u4F7F\u7528\u5168\u5C4F\u8FDC\u63A7";
    }
    if (!"user_cancel".equals(reason)) {
      return "UU \u5C0F\u7A97\u672A\u80FD\u5F00\u542F\uFF0C\u8BF7\u68C0\u67E5\u8BBE\u5907\u6216\u91CD\u8BD5";
    }
    return "";
  }
}
