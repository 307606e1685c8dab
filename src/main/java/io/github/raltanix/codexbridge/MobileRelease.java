/*
 * Finds the newest Android APK release above the running version in the GitHub releases feed.
 * latest reads the feed, walks each release's assets and keeps one only when eligible accepts its
 * tag, flags, file name and download URL and the asset also has a sha256 digest and a positive
 * size. Among those, compare picks the highest version. eligible builds the expected URL through
 * the constructor, so asset and DOWNLOADS fix the exact name and location a release must use.
 * compare throws on a malformed version, and latest skips that asset.
 */
package io.github.raltanix.codexbridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** One published Android release: its version, notes, APK size and SHA-256, and download URL. */
final class MobileRelease {
    /**
     * Only this first page is fetched, so only the 20 releases it lists can be chosen.
     */
    static final String FEED = "https://api.github.com/repos/raltanix/codexbridge/releases?per_page=20";
    private static final String DOWNLOADS = "https://github.com/raltanix/codexbridge/releases/download/";
    /**
     * Group 1 is the dotted numeric core with at most 9 digits per part, and group 2 is the
     * optional suffix after a hyphen. For example, "1.2.0-beta.3" gives "1.2.0" and "beta.3". A
     * leading "v" does not match.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d{1,9}(?:\\.\\d{1,9})*)(?:-([0-9A-Za-z]+(?:\\.[0-9A-Za-z]+)*))?");

    final String version;
    final String notes;
    final long size;
    final String sha256;
    final String download;

    MobileRelease(String version, String notes, long size, String sha256) {
        this.version = version;
        this.notes = notes;
        this.size = size;
        this.sha256 = sha256;
        // The URL comes from the version alone, so version "1.4.0" gives DOWNLOADS +
        // "v1.4.0/codex-bridge-1.4.0.apk".
        download = DOWNLOADS + "v" + version + "/" + asset(version);
    }

    static String asset(String version) {
        return "codex-bridge-" + version + ".apk";
    }

    /** Numeric dotted versions; a "-suffix" sorts before the plain version. */
    static int compare(String a, String b) {
        Matcher left = VERSION.matcher(a);
        Matcher right = VERSION.matcher(b);
        // matches() requires the whole string to fit, so trailing text such as "1.2 " is rejected.
        if (!left.matches() || !right.matches()) throw new IllegalArgumentException("Invalid version");
        int result = parts(left.group(1), right.group(1));
        if (result != 0) return result;
        // A plain version outranks any suffixed one with the same core, so compare("1.2",
        // "1.2-rc") is 1 and the reverse is -1.
        if (left.group(2) == null || right.group(2) == null)
            return left.group(2) == null ? (right.group(2) == null ? 0 : 1) : -1;
        // Both versions are suffixed here, so suffixes use the same part rules, and "rc.10"
        // outranks "rc.2".
        return parts(left.group(2), right.group(2));
    }

    private static int parts(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        // A missing part counts as "0", so "1.2" equals "1.2.0", and "rc.1" beats "rc" because "1"
        // is compared with "0".
        for (int index = 0; index < Math.max(left.length, right.length); index++) {
            String x = index < left.length ? left[index] : "0";
            String y = index < right.length ? right[index] : "0";
            // Two digit-only parts compare as numbers; nine digits always fit in a long. Any other
            // pair compares as strings, so digits sort before letters.
            int result = x.matches("\\d+") && y.matches("\\d+")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * The version must be strictly newer than current. A prerelease is offered only when current
     * itself has a hyphen suffix. The name and URL must equal exactly what this class would build.
     * compare throws on a malformed tag or current, and the caller absorbs that.
     */
    static boolean eligible(String current, String tag, boolean draft, boolean prerelease, String assetName, String download) {
        if (draft || tag == null || !tag.startsWith("v")) return false;
        String version = tag.substring(1);
        return compare(version, current) > 0 && (!prerelease || current.contains("-"))
                && asset(version).equals(assetName) && new MobileRelease(version, "", 0, "").download.equals(download);
    }

    /** The newest eligible release in the GitHub feed, or null when none is newer. */
    static MobileRelease latest(String current) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(FEED).openConnection();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // With redirects off, a 3xx reply fails the status check below instead of being
            // followed elsewhere.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before each write, so a body over 2 MiB (2,097,152
                    // bytes) fails as a whole rather than being cut short.
                    if (output.size() + read > 2 * 1024 * 1024) throw new IOException("Feed too large");
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            // The connection is released on success as well as when the status or size check
            // throws.
            connection.disconnect();
        }
        MobileRelease best = null;
        try {
            // Parsing starts only after the whole body is read, and the body is decoded as UTF-8.
            JSONArray releases = new JSONArray(output.toString("UTF-8"));
            for (int index = 0; index < releases.length(); index++) {
                JSONObject item = releases.getJSONObject(index);
                JSONArray assets = item.optJSONArray("assets");
                // A release without an "assets" array stops this loop at once.
                for (int at = 0; assets != null && at < assets.length(); at++) {
                    JSONObject asset = assets.getJSONObject(at);
                    // A missing digest gives an empty string, which fails the sha256 pattern
                    // below.
                    String digest = asset.optString("digest");
                    // A RuntimeException from compare or from the JSON getters skips only this
                    // asset, not the whole feed.
                    try {
                        if (!eligible(current, item.optString("tag_name"), item.optBoolean("draft"), item.optBoolean("prerelease"),
                                asset.optString("name"), asset.optString("browser_download_url"))
                                || !digest.matches("sha256:[0-9a-f]{64}") || asset.optLong("size") <= 0) continue;
                    } catch (RuntimeException malformed) {
                        continue;
                    }
                    // This is safe because eligible has already required a tag starting with "v".
                    String version = item.getString("tag_name").substring(1);
                    // Only a strictly higher version replaces best, so among equal versions the
                    // first one listed wins. substring(7) strips "sha256:" and leaves the 64 hex
                    // digits.
                    if (best == null || compare(version, best.version) > 0)
                        best = new MobileRelease(version, item.optString("body"), asset.getLong("size"), digest.substring(7));
                }
            }
        } catch (org.json.JSONException error) {
            // Structural JSON errors, such as a body that is not an array, reach the caller as
            // IOException, the same type as network failures.
            throw new IOException("Invalid feed", error);
        }
        // The result is null when no asset in the feed passed every check.
        return best;
    }
}
