/*
 * Builds a themed popup menu of tappable icon-and-label rows and thin divider lines, stacked
 * vertically inside a rounded scroll view. Colors start from the current theme's attributes and
 * can later be replaced from a JSON payload, which repaints the existing rows and dividers in
 * place. Rows are built by add and relabelled by updateRow, and both rely on each row holding its
 * icon at child index 0 and its label at index 1. show and resize size the popup from the widest
 * visible label and the room around the anchor, then place it below the anchor.
 */
package io.github.raltanix.codexbridge;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

final class GatewayMenu extends PopupWindow {
    private final Context context;
    private final LinearLayout content;
    private final ScrollView scroll;
    /**
     * The five colors are set together, first from the theme and later by palette.
     */
    private int surface;
    private int text;
    private int muted;
    private int line;
    private int pressed;

    GatewayMenu(Context context) {
        super(context);
        this.context = context;
        // The attribute order here fixes the getColor indices 0 to 3; each default applies when
        // the theme lacks that attribute.
        TypedArray attrs = context.obtainStyledAttributes(new int[]{
                android.R.attr.colorBackground,
                android.R.attr.textColorPrimary,
                android.R.attr.textColorSecondary,
                android.R.attr.colorControlHighlight
        });
        try {
            surface = attrs.getColor(0, 0xffffffff);
            text = attrs.getColor(1, 0xff24262b);
            muted = attrs.getColor(2, 0xff777d88);
            pressed = attrs.getColor(3, 0x18000000);
        } finally {
            attrs.recycle();
        }
        // The divider color is the text color's RGB with alpha 0x20, so 0xff24262b becomes
        // 0x2024262b.
        line = (text & 0x00ffffff) | 0x20000000;
        content = column();
        content.setPadding(dp(6), dp(6), dp(6), dp(6));
        scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        // The scroll view clips to its rounded outline, so row ripples stay inside the corners;
        // palette casts this and the popup background to GradientDrawable.
        scroll.setBackground(face(surface, 18));
        scroll.setClipToOutline(true);
        scroll.addView(content);
        setContentView(scroll);
        setBackgroundDrawable(face(surface, 18));
        setElevation(dp(12));
        setFocusable(true);
        setOutsideTouchable(true);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
    }

    private int dp(float value) {
        // With a density of 2.75, for example, 14 becomes 38.5 and rounds to 39 pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private GradientDrawable face(int color, int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radiusDp));
        return shape;
    }

    private TextView label(String value) {
        TextView item = new TextView(context);
        item.setText(MobileStrings.text(context, value));
        item.setTextSize(15);
        item.setTextColor(text);
        item.setIncludeFontPadding(false);
        return item;
    }

    /**
     * The row is returned so callers can later relabel it through updateRow or hide it; size skips
     * rows set to GONE.
     */
    LinearLayout add(String value, String icon, Runnable action) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        ImageView glyph = new ImageView(context);
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(glyph, new LinearLayout.LayoutParams(dp(20), dp(20)));
        TextView item = label(value);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        itemParams.setMarginStart(dp(14));
        row.addView(item, itemParams);
        updateRow(row, value, icon);
        row.setBackground(rowBackground());
        row.setFocusable(true);
        // Accessibility services are told the row is a Button, while the icon is kept out of the
        // tree.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo node) {
                super.onInitializeAccessibilityNodeInfo(host, node);
                node.setClassName(Button.class.getName());
            }
        });
        row.setOnClickListener(view -> {
            // The popup closes first, then the caller's action runs.
            dismiss();
            action.run();
        });
        content.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    void updateRow(LinearLayout row, String value, String icon) {
        TextView item = (TextView) row.getChildAt(1);
        item.setText(MobileStrings.text(context, value));
        // The icon is a drawable resource name resolved at runtime, so it must match an existing
        // drawable; mutate keeps the tint off other users of that drawable.
        Drawable glyph = context.getDrawable(context.getResources().getIdentifier(
                icon, "drawable", context.getPackageName())).mutate();
        glyph.setTint(muted);
        ((ImageView) row.getChildAt(0)).setImageDrawable(glyph);
    }

    void separator() {
        View item = new View(context);
        item.setBackgroundColor(line);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(0.5f)));
        params.setMargins(dp(14), dp(6), dp(14), dp(6));
        content.addView(item, params);
    }

    private Drawable rowBackground() {
        // The white rounded mask limits the ripple to a 10dp rounded shape over a transparent
        // base, using the pressed color.
        return new RippleDrawable(ColorStateList.valueOf(pressed),
                new ColorDrawable(Color.TRANSPARENT), face(Color.WHITE, 10));
    }

    /**
     * The payload must hold all five keys in #RRGGBB form. Missing keys, bad values or invalid
     * JSON return early, and the fields are assigned only after all five parse, so the palette is
     * never left half-changed.
     */
    void palette(String payload) {
        try {
            JSONObject value = new JSONObject(payload);
            int[] next = new int[5];
            String[] keys = {
                    "surface", "text", "muted", "line", "pressed"
            };
            for (int i = 0; i < next.length; ++i) {
                String item = value.getString(keys[i]);
                // Only six-digit hex is accepted, so #AARRGGBB and color names that parseColor
                // would take are rejected.
                if (!item.matches("#[0-9a-fA-F]{6}")) return;
                next[i] = Color.parseColor(item);
            }
            surface = next[0];
            text = next[1];
            muted = next[2];
            line = next[3];
            pressed = next[4];
        } catch (JSONException e) {
            return;
        }
        ((GradientDrawable) scroll.getBackground()).setColor(surface);
        ((GradientDrawable) getBackground()).setColor(surface);
        // LinearLayout children are rows; any other child is a divider.
        for (int i = 0; i < content.getChildCount(); ++i) {
            View child = content.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) child;
                ((TextView) row.getChildAt(1)).setTextColor(text);
                ((ImageView) row.getChildAt(0)).setImageTintList(ColorStateList.valueOf(muted));
                // The pressed color is fixed inside each ripple, so every row needs a new
                // background.
                row.setBackground(rowBackground());
            } else child.setBackgroundColor(line);
        }
    }

    /**
     * Returns {width, height} in pixels, or null when either comes out zero or negative.
     */
    private int[] size(View anchor) {
        Rect frame = new Rect();
        anchor.getWindowVisibleDisplayFrame(frame);
        int widest = 0;
        for (int i = 0; i < content.getChildCount(); ++i) {
            View child = content.getChildAt(i);
            if (!(child instanceof LinearLayout) || child.getVisibility() == View.GONE) {
                continue;
            }
            LinearLayout row = (LinearLayout) child;
            TextView item = (TextView) row.getChildAt(1);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
            int itemWidth = (int) Math.ceil(Layout.getDesiredWidth(
                    item.getText(), item.getPaint()));
            // A row's width is its padding, the icon width, the label margins and padding, and the
            // measured text width.
            widest = Math.max(widest, row.getPaddingLeft() + row.getPaddingRight()
                    + row.getChildAt(0).getLayoutParams().width
                    + params.getMarginStart() + params.getMarginEnd()
                    + item.getTotalPaddingLeft() + item.getTotalPaddingRight()
                    + itemWidth);
        }
        // For example, at density 1, a 150px label gives 14+14+20+14+150 = 212, plus 12 of column
        // padding = 224, capped at min(300, screen width - 24).
        int width = Math.min(widest + content.getPaddingLeft() + content.getPaddingRight(),
                Math.min(dp(300), frame.width() - dp(24)));
        int[] point = new int[2];
        anchor.getLocationOnScreen(point);
        int above = point[1] - frame.top;
        int below = frame.bottom - (point[1] + anchor.getHeight());
        // The larger gap above or below the anchor, less 12dp, bounds the height.
        int height = Math.max(above, below) - dp(12);
        if (width <= 0 || height <= 0) return null;
        // The content is measured at the exact width with unbounded height; a taller list is
        // capped and scrolls.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new int[]{width, Math.min(content.getMeasuredHeight(), height)};
    }

    void show(View anchor) {
        int[] value = size(anchor);
        if (value == null) return;
        setWidth(value[0]);
        setHeight(value[1]);
        // The popup is placed 4dp below the anchor, aligned to the anchor's end edge.
        showAsDropDown(anchor, 0, dp(4), Gravity.END);
    }

    void resize(View anchor) {
        // Nothing happens unless the popup is showing and the anchor is still attached, and the
        // current size is kept when size returns null.
        if (!isShowing() || !anchor.isAttachedToWindow()) return;
        int[] value = size(anchor);
        if (value != null) update(anchor, 0, dp(4), value[0], value[1]);
    }
}
