/*
 * Shows the app's settings as a full-screen dialog over MainActivity, with a notification section
 * whose permission rows depend on live system state, and an app section for theme and updates. The
 * constructor builds the views once, and buildNotifications rebuilds only the system-permission
 * block inside systemHost. While the page is started, a 3-second poll and a preference listener
 * both call refresh, which rebuilds that block only when statusSignature has changed. A theme
 * change makes the owner swap in a replacement page, which cross-fades a captured frame of the old
 * page over itself. Opening and closing play their own alpha and slide animations, and closing is
 * guarded so it runs only once.
 */
package io.github.raltanix.codexbridge;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

final class SettingsPage extends Dialog implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final MainActivity owner;
    private final SharedPreferences prefs;
    private final SettingsUi ui;
    /**
     * Bound to the main looper so the status poll and posted scroll restores run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Scroll offset applied once, on the first pre-draw after the dialog shows, so a replacement
     * page opens at the same place as the page it replaces.
     */
    private final int initialScroll;
    private final ScrollView scroll;
    private final LinearLayout body;
    private final LinearLayout notificationHost;
    private final LinearLayout systemHost;
    private final FrameLayout screen;
    /**
     * The notification section's two toggles, kept so buildNotifications can sync their checked
     * state with the stored preferences.
     */
    private final SettingsUi.ToggleRow taskToggle;
    private final SettingsUi.ToggleRow backgroundToggle;
    /**
     * Taken as child 1 of the alerts section and hidden or shown together with the background
     * toggle row.
     */
    private final View backgroundDivider;
    /**
     * False for replacement pages, which skip the slide-in and rely on the theme cross-fade
     * instead.
     */
    private final boolean entering;
    private SettingsMotion.Sheet themePicker;
    private ValueAnimator themeAnimator;
    private ValueAnimator pageAnimator;
    /**
     * Set once close starts; it blocks further closes, refreshes and touches until the exit
     * animation dismisses the dialog.
     */
    private boolean closing;
    private BitmapDrawable previousDrawable;
    /**
     * Snapshot of the page being replaced, drawn in this page's overlay until the cross-fade ends,
     * then recycled in releaseFrame.
     */
    private Bitmap previousFrame;
    /**
     * Last statusSignature the notification block was built from; refresh compares against it to
     * skip rebuilds that would change nothing.
     */
    private String signature = "";
    /**
     * Polls system status every 3000 ms while the dialog is showing, because permission and
     * channel changes made in system settings fire no preference callback. It stops rescheduling
     * once the dialog is hidden, and onStop also clears it.
     */
    private final Runnable refreshStatus = new Runnable() {
        @Override public void run() {
            if (isShowing()) {
                refresh();
                handler.postDelayed(this, 3000);
            }
        }
    };

    SettingsPage(MainActivity owner, int initialScroll) {
        this(owner, initialScroll, true, null);
    }

    SettingsPage(MainActivity owner, int initialScroll, boolean entering) {
        this(owner, initialScroll, entering, null);
    }

    /**
     * Only replacement passes a non-null frame; the public constructors start with no frame to
     * fade from.
     */
    private SettingsPage(MainActivity owner, int initialScroll,
                         boolean entering, Bitmap previousFrame) {
        // The style is looked up by name in the owner's package at runtime and applied over the
        // themed context.
        super(
                SettingsUi.themed(owner),
                owner.getResources().getIdentifier("SettingsTheme", "style", owner.getPackageName()));
        this.owner = owner;
        this.initialScroll = initialScroll;
        this.entering = entering;
        this.previousFrame = previousFrame;
        prefs = owner.getSharedPreferences("bridge", Context.MODE_PRIVATE);
        ui = new SettingsUi(getContext());
        setOwnerActivity(owner);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout column = ui.column();
        column.setBackgroundColor(ui.page);
        LinearLayout top = new LinearLayout(getContext());
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        top.setBackgroundColor(ui.surface);
        View back = ui.icon("back", ui.text);
        back.setContentDescription(ui.L("返回"));
        ui.clickable(back, this::close);
        top.addView(back, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        TextView title = ui.text("设置", 20, ui.text);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        top.addView(title);
        column.addView(top);
        scroll = new ScrollView(getContext());
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        body = ui.column();
        body.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(24));
        scroll.addView(body);
        column.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        notificationHost = ui.column();
        body.addView(notificationHost);
        LinearLayout alerts = ui.section(notificationHost, "通知");
        taskToggle = ui.toggle(alerts, "任务通知", prefs.getBoolean("alerts", false), owner::toggleNotifications);
        backgroundToggle = ui.toggle(
                alerts,
                "后台通知",
                prefs.getBoolean("backgroundNotifications", false),
                owner::toggleBackgroundNotifications);
        // Index 1 sits between the task toggle at index 0 and the background toggle row.
        backgroundDivider = alerts.getChildAt(1);
        ui.hint(backgroundToggle.row, "后台通知功能说明", () -> new AlertDialog.Builder(getContext())
                .setTitle(ui.L("后台通知功能说明"))
                .setMessage(ui.L(
                        "后台通知仍在完善中，开启后可能增加耗电或发热。\n"
                                + "遇到问题或有改进建议，欢迎提交 Issue 或 PR。感谢支持！"))
                .setPositiveButton(ui.L("关闭"), null)
                .show());
        systemHost = ui.column();
        systemHost.setPadding(0, ui.dp(16), 0, 0);
        // systemHost lives inside notificationHost, so the permission rows appear under the
        // notification toggles and are hidden together when alerts are off.
        notificationHost.addView(systemHost);
        buildNotifications();
        LinearLayout app = ui.section(body, "应用");
        themeRow(app);
        // Created with an empty action, because the click listener set below needs the value view,
        // which only exists after the row is made.
        LinearLayout updateRow = ui.action(app, "检查更新", "", () -> {
        });
        TextView value = ui.value(updateRow, owner.appVersion());
        ViewGroup.LayoutParams valueLayout = value.getLayoutParams();
        // Re-adds the version text just before the row's last child, keeping the layout params it
        // was created with.
        updateRow.removeView(value);
        updateRow.addView(value, updateRow.getChildCount() - 1, valueLayout);
        updateRow.setOnClickListener(v -> owner.checkUpdate(this, updateRow, value));
        screen = new FrameLayout(getContext());
        screen.addView(column, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(screen);
        // Transparent background, no dim and no window animations, because the page animates its
        // own content view instead.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setWindowAnimations(0);
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        new SystemBars(getWindow(), screen, () -> {
        }).update(ui.surface, ui.page);
        // Runs after the window exists, so the full-screen size can be set and the hidden starting
        // state for the slide-in applied before the first frame.
        setOnShowListener(dialog -> {
            getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            if (this.entering && SettingsMotion.enabled()) {
                screen.setAlpha(0);
                screen.setTranslationX(ui.dp(24));
            }
            // Waits for the first pre-draw so the scroll content and the screen size are measured
            // before scrolling and before appear sizes the overlay; the listener removes itself so
            // it fires once.
            screen.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    screen.getViewTreeObserver().removeOnPreDrawListener(this);
                    scroll.scrollTo(0, SettingsPage.this.initialScroll);
                    appear();
                    return true;
                }
            });
        });
    }

    int scrollPosition() {
        return scroll.getScrollY();
    }

    boolean isClosing() {
        return closing;
    }

    /**
     * Captures the current screen only when this page's background color differs from the one a
     * fresh themed SettingsUi would give, that is, when the theme really changed; otherwise the
     * new page appears with no cross-fade.
     */
    SettingsPage replacement() {
        Bitmap frame = ui.page == new SettingsUi(SettingsUi.themed(owner)).page ? null
                : SettingsMotion.capture(screen);
        return new SettingsPage(owner, scrollPosition(), false, frame);
    }

    /**
     * Chooses one animation: a cross-fade when a previous frame exists, otherwise the slide-in
     * only for entering pages. It does nothing if close already started or the dialog is gone.
     */
    private void appear() {
        if (closing || !isShowing()) return;
        if (previousFrame != null) {
            previousDrawable = new BitmapDrawable(getContext().getResources(), previousFrame);
            previousDrawable.setBounds(0, 0, screen.getWidth(), screen.getHeight());
            screen.getOverlay().add(previousDrawable);
            // Fades the old snapshot out over the new page: at progress 0.25 the alpha is
            // round(0.75 × 255) = 191.
            themeAnimator = SettingsMotion.animate(SettingsMotion.THEME,
                    value -> previousDrawable.setAlpha(Math.round((1 - value) * 255)),
                    () -> {
                        themeAnimator = null;
                        releaseFrame();
                    });
            return;
        }
        if (!entering) return;
        pageAnimator = SettingsMotion.animate(SettingsMotion.ENTER, value -> {
            screen.setAlpha(value);
            screen.setTranslationX(ui.dp(24) * (1 - value));
        }, () -> pageAnimator = null);
    }

    /**
     * Frees everything the cross-fade holds. It can be called from close, onStop or the animation
     * end, and each step checks for null first, so repeated calls are harmless.
     */
    private void releaseFrame() {
        if (themeAnimator != null) {
            themeAnimator.cancel();
            themeAnimator = null;
        }
        if (previousDrawable != null) {
            screen.getOverlay().remove(previousDrawable);
            previousDrawable = null;
        }
        // Recycling is deferred until the drawable is out of the overlay, so the bitmap is never
        // drawn after it is freed.
        if (previousFrame != null) {
            previousFrame.recycle();
            previousFrame = null;
        }
    }

    /**
     * Starts the exit from the current alpha and offset rather than from 1 and 0, so closing
     * mid-entry does not jump. For example, from alpha 0.5 and offset 12 dp, progress 0.5 gives
     * alpha 0.25 and offset 18 dp; dismiss runs only at the end.
     */
    private void close() {
        if (closing || !isShowing()) return;
        closing = true;
        if (pageAnimator != null) pageAnimator.cancel();
        releaseFrame();
        TransitionManager.endTransitions(body);
        float start = screen.getAlpha();
        float startX = screen.getTranslationX();
        pageAnimator = SettingsMotion.animate(SettingsMotion.EXIT, value -> {
            screen.setAlpha(start * (1 - value));
            screen.setTranslationX(startX + (ui.dp(24) - startX) * value);
        }, () -> {
            pageAnimator = null;
            dismiss();
        });
    }

    /**
     * Back presses and cancel both route to close, so every exit path plays the animation.
     */
    @Override public void onBackPressed() {
        close();
    }

    @Override public void cancel() {
        close();
    }

    /**
     * Returning true while closing consumes every touch, so rows cannot be tapped during the exit
     * animation.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        return closing || super.dispatchTouchEvent(ev);
    }

    /**
     * Listener and poll are paired with onStop, so neither runs while the dialog is stopped.
     */
    @Override protected void onStart() {
        super.onStart();
        prefs.registerOnSharedPreferenceChangeListener(this);
        handler.post(refreshStatus);
    }

    @Override protected void onStop() {
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Clears the status poll and any pending posted scroll restore.
        handler.removeCallbacksAndMessages(null);
        if (pageAnimator != null) {
            pageAnimator.cancel();
            pageAnimator = null;
        }
        releaseFrame();
        TransitionManager.endTransitions(body);
        if (themePicker != null) themePicker.dismiss();
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A theme change is handled by the owner replacing this page, so no local rebuild follows
        // it.
        if ("settingsTheme".equals(key)) {
            owner.reopenSettings(this);
            return;
        }
        // Toggle changes come from the user, so they rebuild with an animated transition, while
        // the poll rebuilds without one.
        if ("alerts".equals(key) || "backgroundNotifications".equals(key)) {
            refresh(true);
        }
    }

    void refresh() {
        refresh(false);
    }

    /**
     * Skips the rebuild when closing or when nothing in the signature changed. The transition runs
     * only after layout, and any running one is ended first so they do not overlap.
     */
    private void refresh(boolean animate) {
        if (closing || statusSignature().equals(signature)) return;
        if (animate && SettingsMotion.enabled() && body.isLaidOut()) {
            TransitionManager.endTransitions(body);
            TransitionSet transition = new TransitionSet().setOrdering(TransitionSet.ORDERING_TOGETHER);
            transition.addTransition(new ChangeBounds()).addTransition(new Fade());
            transition.setDuration(SettingsMotion.LAYOUT);
            transition.setInterpolator(SettingsMotion.EASE);
            TransitionManager.beginDelayedTransition(body, transition);
        }
        int position = scroll.getScrollY();
        buildNotifications();
        // Posted so the saved offset is restored after the rebuilt rows are laid out; restoring
        // right away could be clamped to the old content height.
        scroll.post(() -> scroll.scrollTo(0, position));
    }

    /**
     * Combines every input buildNotifications reads into one string. connectionStates returns a
     * TreeMap, so its text form lists entries in key order and stays comparable between calls.
     */
    private String statusSignature() {
        NotificationManager manager = (NotificationManager) owner.getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager power = (PowerManager) owner.getSystemService(Context.POWER_SERVICE);
        return prefs.getBoolean("alerts", false)
                + ":" + prefs.getBoolean("backgroundNotifications", false)
                + ":" + manager.areNotificationsEnabled()
                + ":" + blocked("foreground-tasks")
                + ":" + blocked("background-monitor")
                + ":" + power.isIgnoringBatteryOptimizations(owner.getPackageName())
                + ":" + connectionStates();
    }

    /**
     * Stores the signature before building, so the next refresh compares against the state this
     * build used. Background is treated as on only while task alerts are on, whatever its stored
     * value.
     */
    private void buildNotifications() {
        signature = statusSignature();
        systemHost.removeAllViews();
        boolean enabled = prefs.getBoolean("alerts", false);
        boolean background = enabled && prefs.getBoolean("backgroundNotifications", false);
        taskToggle.checked(enabled);
        backgroundToggle.checked(background);
        backgroundToggle.row.setVisibility(enabled ? View.VISIBLE : View.GONE);
        backgroundDivider.setVisibility(enabled ? View.VISIBLE : View.GONE);
        systemHost.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (!enabled) return;
        LinearLayout system = ui.section(systemHost, "系统权限");
        NotificationManager manager = (NotificationManager) owner.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean appBlocked = !manager.areNotificationsEnabled();
        boolean taskBlocked = blocked("foreground-tasks");
        boolean backgroundBlocked = background && blocked("background-monitor");
        // The app-level switch takes priority: if notifications are off for the whole app, the row
        // shows the grant label even when channels are also off.
        String status = appBlocked ? "前往授权" : taskBlocked || backgroundBlocked ? "需处理" : "已允许";
        LinearLayout row = ui.action(system, "通知权限", status,
                () -> openSetting(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, owner.getPackageName())));
        // Child 1 of an action row is its value text, which turns the danger color for any blocked
        // state.
        if (appBlocked || taskBlocked || backgroundBlocked) {
            ((TextView) row.getChildAt(1)).setTextColor(ui.danger);
        }
        if (taskBlocked || backgroundBlocked) {
            // Names whichever channels are off; the background channel counts only while
            // background notifications are on.
            String detail = taskBlocked
                    ? backgroundBlocked ? "任务提醒与后台运行频道已关闭" : "任务提醒频道已关闭"
                    : "后台运行频道已关闭";
            LinearLayout labels = (LinearLayout) row.getChildAt(0);
            TextView label = ui.text(detail, 12, ui.danger);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = ui.dp(4);
            labels.addView(label, lp);
        }
        if (background) {
            ui.action(system, "后台运行设置", "应用详情", () -> openSetting(detailsIntent()));
            PowerManager power = (PowerManager) owner.getSystemService(Context.POWER_SERVICE);
            boolean exempt = power.isIgnoringBatteryOptimizations(owner.getPackageName());
            ui.action(system, "电池优化", exempt ? "已豁免" : "已启用",
                    () -> openSetting(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        }
        ui.action(system, "通知来源", "", this::showNotificationSources);
        ui.action(system, "发送测试通知", "10 秒后提醒", owner::testNotification);
        Map<String, String> states = connectionStates();
        // allMatch is true on an empty map, so with no saved connections no connection row is
        // added.
        boolean healthy = states.values().stream().allMatch("已连接"::equals);
        if (!healthy) {
            row = ui.action(system, "电脑连接", "需处理", this::showConnections);
            ((TextView) row.getChildAt(1)).setTextColor(ui.danger);
        }
    }

    /**
     * Lists saved connections in sorted order with duplicates removed by the TreeSet, each with a
     * per-source toggle and its address under the name.
     */
    private void showNotificationSources() {
        LinearLayout sources = ui.column();
        sources.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        TextView info = ui.text("仅控制这台手机的任务提醒，不影响聊天和通知收件箱。",
                13, ui.muted);
        info.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(12));
        sources.addView(info);
        if (owner.saved().isEmpty()) {
            sources.addView(ui.text("尚未保存电脑连接", 15, ui.muted));
        }
        LinearLayout list = ui.column();
        sources.addView(list);
        for (String websocket : new TreeSet<>(owner.saved())) {
            // One-element holder lets the click lambda reach the row that the same toggle call is
            // still creating.
            SettingsUi.ToggleRow[] holder = new SettingsUi.ToggleRow[1];
            holder[0] = ui.toggle(list, owner.computerName(websocket),
                    NotificationSources.enabled(prefs, websocket), () -> {
                        // Reads the stored value and flips it, so the row never drifts from the
                        // preference; the monitor service is then told to pick up the change.
                        boolean next = !NotificationSources.enabled(prefs, websocket);
                        NotificationSources.setEnabled(prefs, websocket, next);
                        holder[0].checked(next);
                        holder[0].row.setContentDescription(owner.computerName(websocket)
                                + ", " + websocket + ", "
                                + ui.L(next ? "已开启" : "已关闭"));
                        MonitorService.refresh();
                    });
            LinearLayout labels = (LinearLayout) holder[0].row.getChildAt(0);
            TextView address = ui.text(websocket, 12, ui.muted);
            address.setPadding(0, ui.dp(4), ui.dp(8), 0);
            labels.addView(address);
            holder[0].row.setContentDescription(owner.computerName(websocket)
                    + ", " + websocket + ", "
                    + ui.L(NotificationSources.enabled(prefs, websocket) ? "已开启" : "已关闭"));
        }
        ScrollView view = new ScrollView(getContext());
        view.addView(sources);
        new AlertDialog.Builder(getContext())
                .setTitle(ui.L("通知来源"))
                .setView(view)
                .setPositiveButton(ui.L("完成"), null)
                .show();
    }

    /**
     * A missing channel counts as not blocked; only a channel whose importance is none counts as
     * blocked.
     */
    private boolean blocked(String channelId) {
        NotificationManager manager = (NotificationManager) owner.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Covers only saved connections: one the service has no entry for gets the same label as a
     * failed login, and only RECEIVING counts as connected.
     */
    private Map<String, String> connectionStates() {
        Map<String, NotificationReceiver.Status> runtime = MonitorService.connectionStates();
        Map<String, String> states = new TreeMap<>();
        for (String websocket : owner.saved()) {
            NotificationReceiver.Status status = runtime.get(websocket);
            states.put(websocket, status == NotificationReceiver.Status.RECEIVING
                    ? "已连接"
                    : status == NotificationReceiver.Status.RETRYING ? "正在重试" : "请重新登录");
        }
        return states;
    }

    /**
     * Shows every saved connection as name, address and status, with entries separated by a blank
     * line.
     */
    private void showConnections() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : connectionStates().entrySet()) {
            if (text.length() > 0) text.append("\n\n");
            text.append(owner.computerName(entry.getKey())).append('\n')
                    .append(entry.getKey()).append('\n')
                    .append(ui.L(entry.getValue()));
        }
        new AlertDialog.Builder(getContext())
                .setTitle(ui.L("电脑连接"))
                .setMessage(text)
                .setNegativeButton(ui.L("关闭"), null)
                .setPositiveButton(ui.L("刷新状态"), (d, w) -> {
                    MonitorService.refresh();
                    showConnections();
                })
                .show();
    }

    private Intent detailsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + owner.getPackageName()));
    }

    /**
     * Falls back to the app details screen if the specific settings screen cannot be opened, and
     * to a toast if that fails too.
     */
    private void openSetting(Intent intent) {
        try {
            owner.startActivity(intent);
        } catch (RuntimeException error) {
            try {
                owner.startActivity(detailsIntent());
            } catch (RuntimeException detailsError) {
                Toast.makeText(getContext(), ui.L("请从系统设置打开本应用的详情页。"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void themeRow(LinearLayout group) {
        LinearLayout row = ui.action(group, "主题", themeName(), this::chooseTheme);
        ui.hint(row, "主题功能说明",
                () -> Toast.makeText(getContext(),
                        ui.L("待开发项，暂时只支持设置页主题切换"),
                        Toast.LENGTH_LONG).show());
    }

    private String themeName() {
        String value = SettingsUi.theme(owner);
        // Any stored value other than light or dark shows the follow-system label.
        return "light".equals(value) ? "浅色" : "dark".equals(value) ? "深色" : "跟随系统";
    }

    /**
     * Ignores a second tap while the sheet is showing. Picking an option closes the sheet and only
     * then writes the preference, which reaches onSharedPreferenceChanged and makes the owner
     * reopen settings with the new theme.
     */
    private void chooseTheme() {
        if (themePicker != null && themePicker.isShowing()) return;
        LinearLayout content = ui.column();
        content.setPadding(ui.dp(16), ui.dp(20), ui.dp(16), ui.dp(28));
        GradientDrawable background = ui.face(ui.surface, 20);
        float radius = ui.dp(20);
        // Radii go in top-left, top-right, bottom-right, bottom-left pairs, so only the top
        // corners are rounded.
        background.setCornerRadii(new float[] {
                radius, radius, radius, radius, 0, 0, 0, 0
        });
        content.setBackground(background);
        TextView title = ui.text("主题", 20, ui.text);
        title.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(12));
        content.addView(title);
        String[] values = {"system", "light", "dark"};
        String[] names = {"跟随系统", "浅色", "深色"};
        RadioGroup group = new RadioGroup(getContext());
        content.addView(group, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            RadioButton option = new RadioButton(getContext());
            option.setText(ui.L(names[index]));
            option.setTextSize(15);
            option.setTextColor(ui.text);
            option.setChecked(value.equals(SettingsUi.theme(owner)));
            option.setPadding(ui.dp(16), 0, ui.dp(16), 0);
            option.setMinimumHeight(ui.dp(52));
            // The current choice gets the accent tint and the pressed background; the others use
            // the track tint and the surface color.
            option.setButtonTintList(ColorStateList.valueOf(
                    option.isChecked() ? ui.accent : ui.track));
            option.setBackground(ui.face(option.isChecked() ? ui.pressed : ui.surface, 8));
            option.setOnClickListener(v -> themePicker.close(() ->
                    prefs.edit().putString("settingsTheme", value).apply()));
            group.addView(option, new RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        TextView cancel = ui.text("取消", 15, ui.muted);
        cancel.setGravity(Gravity.CENTER);
        cancel.setMinimumHeight(ui.dp(48));
        // Closing with null dismisses the sheet without changing the theme.
        ui.clickable(cancel, () -> themePicker.close(null));
        content.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        themePicker = new SettingsMotion.Sheet(getContext(), content, ui.dp(24));
        themePicker.show();
    }
}
