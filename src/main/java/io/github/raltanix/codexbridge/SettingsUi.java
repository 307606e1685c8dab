/*
 * Builds settings screens in code rather than from layout files. A caller wraps its context with
 * themed so the stored light, dark or system choice applies, then constructs SettingsUi, which
 * reads its palette once from named color resources of that context. section adds a heading and a
 * rounded card to a parent column and returns the card. action and toggle build rows through row
 * and attach them with append, which puts a hairline divider between neighbouring rows. Toggle
 * rows are driven from outside: a click only runs the caller's action, and the shown state changes
 * only through ToggleRow.checked.
 */
package io.github.raltanix.codexbridge;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class SettingsUi {
    final Context context;
    /**
     * True when the context's night bits equal UI_MODE_NIGHT_YES. With a context from themed, this
     * reflects the override applied there rather than the device setting.
     */
    final boolean dark;
    final int page;
    /**
     * Palette values are resolved once in the constructor against this context's configuration, so
     * a context from themed yields the night or day variants of the same named colors. Later
     * configuration changes are not picked up.
     */
    final int surface;
    final int pressed;
    final int line;
    final int muted;
    final int text;
    final int accent;
    final int danger;
    final int track;

    SettingsUi(Context source) {
        context = source;
        dark = (source.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
        page = color("settings_page");
        surface = color("settings_surface");
        pressed = color("settings_pressed");
        line = color("settings_line");
        muted = color("settings_muted");
        text = color("settings_text");
        accent = color("settings_accent");
        danger = color("settings_danger");
        track = color("settings_track");
    }

    /**
     * Any stored value other than "light" or "dark", including a missing key, is reported as
     * "system".
     */
    static String theme(Context context) {
        SharedPreferences settings = context.getSharedPreferences("bridge", Context.MODE_PRIVATE);
        String value = settings.getString("settingsTheme", "system");
        if ("light".equals(value) || "dark".equals(value)) return value;
        return "system";
    }

    /**
     * Returns a wrapper whose configuration forces night mode on or off per the stored choice and
     * which has the settings style applied. For "system" the override configuration stays empty,
     * so the base configuration remains in effect.
     */
    static Context themed(Context source) {
        Configuration configuration = new Configuration();
        String mode = theme(source);
        if (!"system".equals(mode)) {
            // Keeps the non-night bits of the current uiMode and replaces only the night bits. For
            // example, a normal-type device in night mode (0x21) with "light" stored becomes 0x01
            // | UI_MODE_NIGHT_NO = 0x11.
            int value = source.getResources().getConfiguration().uiMode & ~Configuration.UI_MODE_NIGHT_MASK;
            configuration.uiMode = value | ("dark".equals(mode)
                ? Configuration.UI_MODE_NIGHT_YES
                : Configuration.UI_MODE_NIGHT_NO);
        }
        ContextThemeWrapper context = new ContextThemeWrapper(source, 0);
        // Must run before the getResources call on the next line, because overriding the
        // configuration after the wrapper's resources exist throws IllegalStateException.
        context.applyOverrideConfiguration(configuration);
        context.setTheme(context.getResources().getIdentifier("SettingsTheme", "style", source.getPackageName()));
        return context;
    }

    /**
     * Converts dp to whole pixels with rounding. At density 2.75, dp(16) is 44 and dp(0.5) rounds
     * 1.375 to 1.
     */
    int dp(float value) {
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    /**
     * Looks the color up by resource name at runtime and resolves it against this context, so
     * night-qualified values apply when the context's configuration is in night mode.
     */
    private int color(String name) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return context.getColor(id);
    }

    /**
     * text, hint and ToggleRow route their label strings through here to MobileStrings.text with
     * this context.
     */
    String L(String value) {
        return MobileStrings.text(context, value);
    }

    LinearLayout column() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * size is in sp. Font padding is turned off so the text box hugs the glyphs and the fixed dp
     * paddings of rows stay accurate.
     */
    TextView text(String value, int size, int color) {
        TextView view = new TextView(context);
        view.setText(L(value));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        return view;
    }

    GradientDrawable face(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * Replaces any existing background of the view with a ripple in the pressed color that has no
     * content layer, and makes the view focusable. The listener ignores the clicked view and just
     * runs action.
     */
    void clickable(View view, Runnable action) {
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(pressed), face(0, 0), null));
        view.setFocusable(true);
        view.setOnClickListener((ignored) -> action.run());
    }

    /**
     * Adds a titled group to parent and returns the rounded card that rows go into. The first
     * group gets an 8dp top margin and later ones 24dp, based on how many children parent already
     * holds.
     */
    LinearLayout section(LinearLayout parent, String title) {
        LinearLayout shell = column();
        LinearLayout.LayoutParams shellParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        shellParams.topMargin = dp(parent.getChildCount() == 0 ? 8 : 24);
        parent.addView(shell, shellParams);
        TextView heading = text(title, 12, muted);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(dp(16), 0, dp(16), dp(8));
        shell.addView(heading, labelParams);
        LinearLayout body = column();
        body.setBackground(face(surface, 12));
        // Clips children to the card's rounded outline, so row ripples and edges stay inside the
        // 12dp corners.
        body.setClipToOutline(true);
        shell.addView(body);
        return body;
    }

    /**
     * Adds row to a card. When the card already holds a row, a divider is inserted first, so
     * dividers sit only between rows and never above the first one.
     */
    void append(LinearLayout body, View row) {
        if (body.getChildCount() > 0) {
            View divider = new View(context) {
                private final Paint paint = new Paint();
                @Override protected void onDraw(Canvas canvas) {
                    paint.setColor(line);
                    canvas.drawRect(0, 0, getWidth(), 0.5f * getResources().getDisplayMetrics().density, paint);
                }
            };
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f)));
            params.setMargins(dp(16), 0, dp(16), 0);
            body.addView(divider, params);
        }
        body.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Stacks the title and an optional hint in a column inside a horizontal row. An empty hint
     * gives a 56dp minimum height, otherwise 80dp.
     */
    LinearLayout row(String title, String hint) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(14), dp(16), dp(14));
        row.setMinimumHeight(dp(hint.isEmpty() ? 56 : 80));
        LinearLayout labels = column();
        labels.addView(text(title, 15, text));
        if (!hint.isEmpty()) {
            TextView description = text(hint, 12, muted);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(4);
            labels.addView(description, params);
        }
        // The zero width with weight 1 makes the label column take the leftover width, so anything
        // added later (value text, chevron, switch) sits at the end of the row.
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    TextView value(LinearLayout row, String value) {
        TextView view = text(value, 12, muted);
        view.setGravity(Gravity.END);
        // Caps the value at 42% of the screen width minus 72dp. On a 1080px screen at density 2.75
        // that is (1080 - 198) * 0.42, which rounds to 370px.
        view.setMaxWidth(Math.round((context.getResources().getDisplayMetrics().widthPixels - dp(72)) * 0.42f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(dp(12));
        row.addView(view, params);
        return view;
    }

    /**
     * Builds a tappable row ending in a chevron and appends it to body. valueText is shown before
     * the chevron only when it is non-empty.
     */
    LinearLayout action(LinearLayout body, String title, String valueText, Runnable action) {
        LinearLayout row = row(title, "");
        if (!valueText.isEmpty()) {
            value(row, valueText);
        }
        row.addView(icon("chevron", muted), new LinearLayout.LayoutParams(dp(24), dp(24)));
        clickable(row, action);
        append(body, row);
        return row;
    }

    /**
     * Expects body to be a row from row: its first child must be the label column, and that
     * column's first child must be the title TextView, or the casts fail. The title moves into a
     * new horizontal row beside a 44dp info icon that runs action and is announced with title.
     * That row is inserted at index 0 so any description stays below it, and the padding then
     * replaces the row's 14dp vertical padding with 6dp.
     */
    void hint(LinearLayout body, String title, Runnable action) {
        LinearLayout text = (LinearLayout) body.getChildAt(0);
        TextView label = (TextView) text.getChildAt(0);
        text.removeView(label);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View info = icon("info", muted);
        info.setContentDescription(L(title));
        clickable(info, action);
        row.addView(info, new LinearLayout.LayoutParams(dp(44), dp(44)));
        text.addView(row, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.setPadding(dp(16), dp(6), dp(16), dp(6));
    }

    /**
     * Builds a row with a custom switch and appends it to body. Tapping the row only runs action;
     * the switch changes state only when the caller calls checked on the returned ToggleRow.
     */
    ToggleRow toggle(LinearLayout body, String title, boolean checked, Runnable action) {
        LinearLayout row = row(title, "");
        // Vertical padding shrinks to 6dp here; the 56dp minimum height set by row still applies.
        row.setPadding(dp(16), dp(6), dp(16), dp(6));
        ((TextView) ((LinearLayout) row.getChildAt(0)).getChildAt(0))
            .setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        AnimatedSwitch toggle = new AnimatedSwitch(checked);
        row.addView(toggle, new LinearLayout.LayoutParams(dp(48), dp(44)));
        // The switch is hidden from accessibility, so the row reports itself as a checkable
        // Switch. It reads the checked state from the switch each time its node info is built.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Switch.class.getName());
                info.setCheckable(true);
                info.setChecked(toggle.isChecked());
            }
        });
        clickable(row, action);
        append(body, row);
        ToggleRow result = new ToggleRow(row, toggle, title);
        // The switch already starts in this state, so this call does not animate; it only sets the
        // row's content description.
        result.checked(checked);
        return result;
    }

    /**
     * Pairs a toggle row with its switch so callers update the drawn state and the spoken
     * description together.
     */
    final class ToggleRow {
        final LinearLayout row;
        private final AnimatedSwitch toggle;
        private final String title;

        ToggleRow(LinearLayout row, AnimatedSwitch toggle, String title) {
            this.row = row;
            this.toggle = toggle;
            this.title = title;
        }

        void checked(boolean value) {
            toggle.setChecked(value);
            // The description is the localized title followed by one of two fixed status strings,
            // both passed through L.
            row.setContentDescription(L(title) + ", " + L(value ? "\u5df2\u5f00\u542f" : "\u5df2\u5173\u95ed"));
        }
    }

    /**
     * Switch subclass that paints its own track and thumb and animates a position from 0 (off) to
     * 1 (on). It takes no clicks, focus or accessibility role of its own; the enclosing row
     * handles those.
     */
    private final class AnimatedSwitch extends Switch {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ArgbEvaluator colors = new ArgbEvaluator();
        private ValueAnimator animator;
        private float position;
        /**
         * Stays false while the Switch constructor runs, so setChecked calls made during
         * construction return before animating. It is set only after position matches the initial
         * state.
         */
        private boolean ready;

        AnimatedSwitch(boolean checked) {
            super(context);
            setShowText(false);
            setThumbDrawable(null);
            setTrackDrawable(null);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            super.setChecked(checked);
            position = checked ? 1 : 0;
            ready = true;
        }

        /**
         * Animates from the current position, so reversing a toggle mid-animation continues from
         * where the thumb is instead of snapping to an end. An unchanged value does nothing beyond
         * the super call.
         */
        @Override public void setChecked(boolean checked) {
            boolean changed = checked != isChecked();
            super.setChecked(checked);
            jumpDrawablesToCurrentState();
            if (!ready || !changed) return;
            if (animator != null) animator.cancel();
            float from = position;
            float to = checked ? 1 : 0;
            // Without layout, visibility or enabled motion, the position jumps straight to the end
            // and the view redraws once.
            if (isLaidOut() && isShown() && SettingsMotion.enabled()) {
                // Each animation value scales the distance from the starting position to the
                // target, and the end callback clears animator.
                animator = SettingsMotion.animate(SettingsMotion.TOGGLE, (value) -> {
                    position = from + (to - from) * value;
                    invalidate();
                }, () -> animator = null);
            } else {
                position = to;
                invalidate();
            }
        }

        /**
         * The track color blends from track to accent by position and is drawn as a 28dp pill
         * across the full width. The 10dp white thumb's center moves from 14dp to the width minus
         * 14dp; for a 48dp-wide switch at position 0.5 it sits at 14 + 20 * 0.5 = 24dp, the
         * middle.
         */
        @Override protected void onDraw(Canvas canvas) {
            float center = getHeight() / 2f;
            paint.setColor((int) colors.evaluate(position, track, accent));
            canvas.drawRoundRect(0, center - dp(14), getWidth(), center + dp(14), dp(14), dp(14), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(dp(14) + (getWidth() - dp(28)) * position, center, dp(10), paint);
        }

        /**
         * Cancels any running animation and snaps position to the checked state, so a switch that
         * is attached again is not drawn frozen mid-way.
         */
        @Override protected void onDetachedFromWindow() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            position = isChecked() ? 1 : 0;
            super.onDetachedFromWindow();
        }
    }

    /**
     * Returns a view that draws a line icon centered in its bounds: "back" is an arrow, "info" a
     * circled dot and bar, and any other kind a chevron.
     */
    View icon(String kind, int color) {
        return new View(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                canvas.save();
                // After centering and scaling by dp(1), the path coordinates and the 1.5 stroke
                // width are in dp around the view's center. Because dp(1) rounds the density, the
                // scale at density 2.75 is 3.
                canvas.translate(getWidth() / 2f, getHeight() / 2f);
                canvas.scale(dp(1), dp(1));
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.5f);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                Path path = new Path();
                if ("back".equals(kind)) {
                    path.moveTo(3, -6); path.lineTo(-3, 0); path.lineTo(3, 6);
                    path.moveTo(-3, 0); path.lineTo(8, 0);
                    canvas.drawPath(path, paint);
                } else if ("info".equals(kind)) {
                    canvas.drawCircle(0, 0, 7, paint);
                    canvas.drawLine(0, -3, 0, 1, paint);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(0, 4, 0.8f, paint);
                } else {
                    path.moveTo(-2, -4); path.lineTo(2, 0); path.lineTo(-2, 4);
                    canvas.drawPath(path, paint);
                }
                canvas.restore();
            }
        };
    }
}
