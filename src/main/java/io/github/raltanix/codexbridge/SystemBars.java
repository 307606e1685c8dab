/*
 * Makes a window draw edge to edge behind transparent status and navigation bars while keeping a
 * root view padded clear of them. The constructor clears translucency, makes both bars transparent
 * and turns off contrast enforcement where available. It then installs an insets listener on root
 * that pads it to the system bars, display cutout and keyboard and runs the layout callback after
 * each pass. root's background is a two-color drawable; update sets its top and bottom colors and
 * picks light or dark bar icons to match each.
 */
package io.github.raltanix.codexbridge;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

final class SystemBars {
    private final Window window;
    private final BarBackground background = new BarBackground();

    SystemBars(Activity activity, View root, Runnable layout) {
        this(activity.getWindow(), root, layout);
    }

    SystemBars(Window target, View root, Runnable layout) {
        window = target;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.setNavigationBarDividerColor(Color.TRANSPARENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        // From API 30 the decor stops fitting system windows directly. Older versions get the same
        // layout behind the bars through the legacy layout flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        // On API 30 and later the padding is the union of system bar, cutout and IME insets, so
        // the keyboard also pushes content up. Padding is set before layout runs, so the callback
        // sees the final padding, and the insets are consumed so children do not apply them again.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
                layout.run();
                return WindowInsets.CONSUMED;
            }
            // Older versions take the system window insets and, on API 28 and later when a cutout
            // exists, widen each side to the cutout's safe inset.
            @SuppressWarnings("deprecation") int left = insets.getSystemWindowInsetLeft();
            @SuppressWarnings("deprecation") int top = insets.getSystemWindowInsetTop();
            @SuppressWarnings("deprecation") int right = insets.getSystemWindowInsetRight();
            @SuppressWarnings("deprecation") int bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null) {
                DisplayCutout cutout = insets.getDisplayCutout();
                left = Math.max(left, cutout.getSafeInsetLeft());
                top = Math.max(top, cutout.getSafeInsetTop());
                right = Math.max(right, cutout.getSafeInsetRight());
                bottom = Math.max(bottom, cutout.getSafeInsetBottom());
            }
            view.setPadding(left, top, right, bottom);
            layout.run();
            @SuppressWarnings("deprecation") WindowInsets consumed = insets.consumeSystemWindowInsets();
            return consumed;
        });
        // Until update is called, both halves use the initial light neutral color.
        // requestApplyInsets triggers the first padding pass.
        root.setBackground(background);
        update(0xfff5f5f3, 0xfff5f5f3);
        root.requestApplyInsets();
    }

    /**
     * Repaints the two halves of the root background, then sets the status bar icon style from top
     * and the navigation bar icon style from bottom. On API 30 and later the mask covers both
     * light-appearance bits, so a dark color clears a bit set by an earlier call.
     */
    void update(int top, int bottom) {
        background.top = top;
        background.bottom = bottom;
        background.invalidateSelf();
        boolean topLight = light(top);
        boolean bottomLight = light(bottom);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                    (topLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0)
                    | (bottomLight ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0),
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
            }
        } else {
            // Both flags are cleared before being set again, so a dark color removes a flag left
            // by a lighter one. The status bar flag follows the top color and the navigation bar
            // flag the bottom.
            int flags = window.getDecorView().getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            if (topLight) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (bottomLight) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Uses the weighted sum 0.299R + 0.587G + 0.114B and ignores alpha. 0xfff5f5f3 scores about
     * 244.8, so it counts as light and requests dark icons; black scores 0 and keeps light icons.
     */
    private static boolean light(int color) {
        double luma = 0.299 * Color.red(color)
            + 0.587 * Color.green(color)
            + 0.114 * Color.blue(color);
        return luma >= 128;
    }

    /**
     * Fills the upper half of its bounds with top and the lower half with bottom. When root fills
     * the window, the area under the status bar takes the top color and the area under the
     * navigation bar takes the bottom color.
     */
    private static final class BarBackground extends Drawable {
        private final Paint paint = new Paint();
        private int top;
        private int bottom;
        private int alpha = 0xff;

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int split = bounds.top + bounds.height() / 2;
            paint.setColor(top);
            // setColor also resets the alpha to the color's own alpha, so the drawable's alpha is
            // applied again after each color.
            paint.setAlpha(alpha);
            canvas.drawRect(bounds.left, bounds.top, bounds.right, split, paint);
            paint.setColor(bottom);
            paint.setAlpha(alpha);
            canvas.drawRect(bounds.left, split, bounds.right, bounds.bottom, paint);
        }

        @Override public void setAlpha(int value) {
            alpha = value;
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }

        /**
         * Reports opaque only when the drawable's alpha is full.
         */
        @Override public int getOpacity() {
            return alpha == 0xff
                ? android.graphics.PixelFormat.OPAQUE
                : android.graphics.PixelFormat.TRANSLUCENT;
        }
    }
}
