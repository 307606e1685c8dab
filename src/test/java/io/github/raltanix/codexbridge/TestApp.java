/*
 * Shared helpers for driving MainActivity under Robolectric. until polls a condition while idling
 * the main looper, first and text search the shown view tree depth first, and click finds a label
 * and taps its nearest clickable ancestor. signIn and addAndSignIn replay the gateway's sign-in
 * page, so an origin ends up saved with a session cookie.
 */
package io.github.raltanix.codexbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Gateway;

/** What the tests share: waiting for the app's threads, finding views, and playing the gateway's page. */
final class TestApp {
    /** Runs the main looper until done holds, for at most 15 seconds of the app's own threads. */
    static void until(BooleanSupplier done) {
        // The deadline uses wall-clock time because the app's other threads run in real time. Each
        // pass idles, checks and sleeps 20 ms, so a condition met after about 300 ms takes some 15
        // passes.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    static <T extends View> T first(View view, Class<T> type) {
        // Pre-order search: a shown match at the root wins before any child, and views that are
        // not shown, including those under hidden parents, never match.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            T found = first(((ViewGroup) view).getChildAt(index), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown TextView whose text starts with text, or null. */
    static TextView text(View view, String text) {
        // Matches by prefix, so a label whose text continues past the given words still matches.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            TextView found = text(((ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the nearest clickable view that holds text. */
    static void click(View root, String text) {
        // Idles first so that pending posted work has drawn the label; a label that is not found,
        // or one with no clickable ancestor, ends in an exception.
        shadowOf(Looper.getMainLooper()).idle();
        View view = text(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Idles after the click so that work the click posts runs before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView web(MainActivity activity) {
        return first(activity.getWindow().getDecorView(), WebView.class);
    }

    static String loaded(MainActivity activity) {
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** Plays the gateway's page on origin: it signs in, sets its cookie and finishes loading. */
    static void signIn(Gateway gateway, MainActivity activity, String origin) {
        // Sets a freshly paired cookie for the origin with Path=/, then reports the page as
        // finished so the app reads that cookie.
        CookieManager.getInstance().setCookie(origin, gateway.pair() + "; Path=/");
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = web(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, origin + "/");
    }

    /** Adds the stand-in through the address dialog and signs in on its page. */
    static void addAndSignIn(Gateway gateway, MainActivity activity) {
        click(activity.getWindow().getDecorView(), "输入网关地址");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(gateway.origin());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once the address is accepted a second dialog follows, and its positive button is pressed
        // too.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        signIn(gateway, activity, gateway.origin());
        // Returns only when the origin is saved and the activity holds a non-empty cookie.
        until(() -> activity.saved().contains(gateway.origin()) && !activity.cookie.isEmpty());
    }

    static WebResourceRequest request(String url) {
        // A fixed main-frame GET with no redirect, no gesture and no headers, as passed to
        // onReceivedError.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
