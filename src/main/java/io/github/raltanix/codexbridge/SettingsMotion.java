/*
 * Supplies shared animation durations, an easing curve, a helper that feeds an eased 0-to-1 value
 * to a frame callback, and a bottom-sheet dialog built on it. When system animators are off,
 * animate jumps straight to the final frame and returns null. Sheet stores whichever animator is
 * running so that close can cancel an opening animation and reverse from wherever it stopped.
 */
package io.github.raltanix.codexbridge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;

import java.util.function.Consumer;

final class SettingsMotion {
    static final int ENTER = 220;
    static final int EXIT = 180;
    static final int TOGGLE = 160;
    static final int THEME = 180;
    static final int LAYOUT = 180;
    static final int SHEET = 200;
    static final PathInterpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);

    static boolean enabled() { return ValueAnimator.areAnimatorsEnabled(); }

    static ValueAnimator animate(int duration, Consumer<Float> frame, Runnable end) {
        // With animations off, frame(1) and then end run synchronously, so callers see the same
        // final state either way.
        if (!enabled()) { frame.accept(1f); if (end != null) end.run(); return null; }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setInterpolator(EASE);
        animator.addUpdateListener(animation -> frame.accept((Float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            // The end action runs only on natural completion; cancel still fires onAnimationEnd,
            // and this flag keeps end from running then.
            private boolean cancelled;
            @Override public void onAnimationCancel(Animator animator) { cancelled = true; }
            @Override public void onAnimationEnd(Animator animator) { if (!cancelled && end != null) end.run(); }
        });
        animator.start();
        return animator;
    }

    static Bitmap capture(View view) {
        if (!enabled() || view.getWidth() == 0 || view.getHeight() == 0) return null;
        // Caps the snapshot at about 1.2 million pixels. Example: a 1080 by 2400 view has
        // 2,592,000 pixels, giving scale ≈ 0.680 and a bitmap of about 735 by 1633.
        float scale = (float) Math.min(1d, Math.sqrt(1_200_000d / ((double) view.getWidth() * view.getHeight())));
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(Math.max(1, Math.round(view.getWidth() * scale)),
                    Math.max(1, Math.round(view.getHeight() * scale)), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.scale(scale, scale);
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError | RuntimeException ignored) {
            if (bitmap != null) bitmap.recycle();
            return null;
        }
    }

    static final class Sheet extends Dialog {
        private final View content;
        /**
         * Pixel offset below its resting place from which the content slides in and to which it
         * slides out.
         */
        private final int distance;
        private ValueAnimator animator;
        private boolean closing;

        Sheet(Context context, View content, int distance) {
            super(context);
            this.content = content;
            this.distance = distance;
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(content);
            setCanceledOnTouchOutside(true);
            Window window = getWindow();
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The dim flag is set with amount zero so the animation can fade the dim up to 0.32.
            window.setDimAmount(0f);
            window.setGravity(Gravity.BOTTOM);
            // Window animations are removed so only the content animation runs.
            window.setWindowAnimations(0);
        }

        @Override public void show() {
            closing = false;
            // The hidden start state is applied before the window appears, so the first frame does
            // not flash the content at rest.
            content.setAlpha(enabled() ? 0f : 1f);
            content.setTranslationY(enabled() ? distance : 0f);
            super.show();
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            animator = animate(SHEET, value -> {
                content.setAlpha(value);
                content.setTranslationY(distance * (1f - value));
                getWindow().setDimAmount(0.32f * value);
            }, () -> animator = null);
        }

        void close(Runnable finished) {
            // Repeat calls, and calls while not showing, are ignored. Capturing the current alpha,
            // offset and dim lets an interrupted open reverse smoothly: with distance 100 and
            // offset 40, halfway gives 70.
            if (closing || !isShowing()) return;
            closing = true;
            if (animator != null) animator.cancel();
            float alpha = content.getAlpha();
            float offset = content.getTranslationY();
            float dim = getWindow().getAttributes().dimAmount;
            animator = animate(EXIT, value -> {
                content.setAlpha(alpha * (1f - value));
                content.setTranslationY(offset + (distance - offset) * value);
                getWindow().setDimAmount(dim * (1f - value));
            }, () -> {
                animator = null;
                dismiss();
                if (finished != null) finished.run();
            });
        }

        /**
         * Outside taps and back both take the animated close instead of an instant dismiss.
         */
        @Override public void cancel() { close(null); }
        @Override public void onBackPressed() { close(null); }
        /**
         * While closing, touches are consumed so the fading content cannot be used.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) { return closing || super.dispatchTouchEvent(event); }
        /**
         * Any running animation is cancelled first so its frames stop touching a dismissed window.
         */
        @Override public void dismiss() { if (animator != null) { animator.cancel(); animator = null; } super.dismiss(); }
    }
}
