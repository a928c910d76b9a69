/*
 * Builds a side panel that shows the selected live channel's programme guide, appended as the last
 * child of the LinearLayout read from the drawer's field drawerLayout. show() finds the drawer by reflection,
 * creates or reuses the panel, renders it and starts a 600 ms poll. Both the poll and a
 * focus-change hook call renderCurrent. Each render first builds a signature string of the visible
 * state and rebuilds the views only when that string changes. All state is static and used on the
 * main thread, except the request-throttle map, which is synchronized. Every reflective read
 * yields null or -1 on failure, so a missing member only hides parts of the panel.
 */
package com.torvorio.addon;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 直播右侧面板：选中频道的节目单（正在播放 + 剩余时间 + 进度 + 简介 + 接下来）。
 * 追加到直播抽屉字段 drawerLayout 所指的 LinearLayout 末尾，数据来自选中条目
 * getChannelEpgList()。
 */
public final class IkdsEpgPanel {

    /**
     * ARGB colours: PANEL_BG and SUB are partly transparent, ACCENT marks labels and the played
     * part of the progress bar, and TRACK is the unplayed part.
     */
    private static final int PANEL_BG = 0xB30A2C3D;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int SUB = 0xBFFFFFFF;
    private static final int ACCENT = 0xFF59E0F2;
    private static final int TRACK = 0x33FFFFFF;

    /**
     * Held weakly so the panel does not keep the drawer's views alive; when it is cleared or moved
     * to another parent, ensurePanel builds a new one.
     */
    private static WeakReference<LinearLayout> panelRef;
    /**
     * Created lazily on the main looper by ui(); every post in this class goes through it.
     */
    private static Handler ui;
    /**
     * Non-null while a 600 ms poll is scheduled; the poll resets it to null when the drawer is
     * hidden, so a later show() can start a fresh poll.
     */
    private static Runnable ticker;
    /**
     * Compared at the start of render; setting it to null forces the next render to rebuild.
     */
    private static String lastSignature; // 上次渲染签名，变了才重绘，避免盲目重建

    // 跟踪全局焦点变化，焦点一变就延迟重渲面板，和遥控选中同步。
    private static final long FOCUS_DELAY_MS = 150L;
    /**
     * Created by startTicker and posted by the focus listener; while it is still null, focus
     * changes do nothing.
     */
    private static Runnable focusHook;
    private static Runnable focusRelayout;

    /** 确保面板存在并刷新。全程 try/catch，失败只是不显示节目单。 */
    public static void show() {
        try {
            // Views may only be touched on the main thread, so a call from any other thread
            // re-posts itself there and returns.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                ui().post(new Runnable() {
                    @Override
                    public void run() {
                        IkdsEpgPanel.show();
                    }
                });
                return;
            }
            Object drawer = drawer();
            if (drawer == null) return;
            Object drawerLayout = objectField(drawer, "drawerLayout");
            // Nothing is shown unless field drawerLayout holds a LinearLayout.
            if (!(drawerLayout instanceof LinearLayout)) return;
            LinearLayout parent = (LinearLayout) drawerLayout;
            LinearLayout panel = ensurePanel(parent);
            if (panel == null) return;
            render(drawer, panel);
            // Called on every show(); startTicker returns early while a poll is already pending,
            // so repeated calls don't stack pollers.
            startTicker();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reuses the cached panel only while it is still a child of this parent; otherwise it builds a
     * new vertical panel, 300dp wide and matching the parent's height, with rounded background and
     * padding, and appends it after the existing children. Returns null if there is no context or
     * addView throws.
     */
    private static LinearLayout ensurePanel(LinearLayout parent) {
        LinearLayout cur = panelRef == null ? null : panelRef.get();
        if (cur != null && cur.getParent() == parent) return cur;

        Context ctx = parent.getContext();
        if (ctx == null) return null;
        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClipChildren(true);
        panel.setBackgroundDrawable(round(ctx));
        int pad = dp(ctx, 14);
        panel.setPadding(pad, pad, pad, pad);

        int outerW = dp(ctx, 300);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(outerW, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = dp(ctx, 10);
        try {
            parent.addView(panel, lp);
        } catch (Throwable t) {
            return null;
        }
        watchFocus(parent);
        // The new panel is empty, so the old signature must not suppress its first render.
        lastSignature = null;
        panelRef = new WeakReference<LinearLayout>(panel);
        return panel;
    }

    // 焦点一变就延迟重渲面板，让遥控上/下换台时面板实时跟上。API<18 直接跳过。
    private static void watchFocus(final View parent) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;
            ViewTreeObserver vto = parent.getViewTreeObserver();
            vto.addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
                @Override
                public void onGlobalFocusChanged(View oldFocus, View newFocus) {
                    try {
                        Handler h = ui();
                        Runnable r = focusHook;
                        if (r == null || parent == null || !parent.isShown()) return;
                        h.removeCallbacks(r);
                        h.postDelayed(r, FOCUS_DELAY_MS);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private static Handler ui() {
        if (ui == null) ui = new Handler(Looper.getMainLooper());
        return ui;
    }

    private static GradientDrawable round(Context ctx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(PANEL_BG);
        d.setCornerRadius(dp(ctx, 12));
        return d;
    }

    /**
     * Reads the selected and playing channels, the guide list and the index of the current slot,
     * then decides between four layouts: no channel, a guide of placeholders only (status text
     * plus a load request), no current slot, or the full view with badge, title, time left,
     * progress bar, description and up to 12 following programmes.
     */
    private static void render(Object drawer, LinearLayout panel) {
        Context ctx = panel.getContext();
        Object current = currentItem(drawer);
        Object playing = playingItem(drawer);
        String channel = current == null ? "" : callString(current, "getChannelName");
        List<Object> nodes = epgList(current);
        boolean placeholder = IkdsEpg.allPlaceholder(nodes);
        String nowHm = hm(new Date());
        // -1 when every entry is a placeholder, so the index lookup is skipped.
        int cur = placeholder ? -1 : currentIndex(nodes, nowHm);
        // The value of field start on a programme is used as its "HH:mm" start, and field end as its
        // end, throughout this class.
        String startHm = cur < 0 ? null : programmeField(nodes.get(cur), "start");
        String desc = cur < 0 ? null : IkdsEpgDesc.get(channel, startHm);
        int nowMin = minutes(nowHm);

        // 签名：选中频道 / 节目数 / 当前节目下标 / 当前分钟 / 占位态 / 加载状态 / 简介长度；相同则不重建
        String sig = (current == null ? "-" : String.valueOf(System.identityHashCode(current)))
                + "|" + (nodes == null ? -1 : nodes.size())
                + "|" + cur
                + "|" + nowMin
                + "|" + placeholder
                + "|" + IkdsEpg.state()
                + "|" + (desc == null ? 0 : desc.length());
        // Because nowMin is part of the signature, the 600 ms poll rebuilds at most once per
        // minute, which refreshes the time left and the progress bar. identityHashCode tells
        // channel objects apart without depending on their equals.
        if (sig.equals(lastSignature) && panel.getChildCount() > 0) {
            return;
        }
        lastSignature = sig;
        panel.removeAllViews();

        if (current == null) {
            panel.addView(line(ctx, "暂未播放频道", 15, SUB, false));
            return;
        }
        panel.addView(line(ctx, TextUtils.isEmpty(channel) ? "当前频道" : channel, 16, WHITE, true));

        if (placeholder) {
            // requestEpg throttles itself, so calling it on every rebuild of these states sends at
            // most one load per channel every 20 seconds.
            requestEpg(current);
            TextView st = line(ctx, IkdsEpg.statusTitle(), 15, ACCENT, true);
            st.setPadding(0, dp(ctx, 10), 0, 0);
            panel.addView(st);
            panel.addView(line(ctx, IkdsEpg.statusDetail(), 12, SUB, false));
            return;
        }
        if (cur < 0) {
            requestEpg(current);
            panel.addView(line(ctx, "暂无节目信息", 15, SUB, false));
            return;
        }

        // 正在播放 / 选中标签
        boolean actuallyPlaying = playing != null && playing == current;
        TextView badge = line(ctx, actuallyPlaying ? "正在播放" : "选中频道", 12, ACCENT, false);
        badge.setPadding(0, dp(ctx, 10), 0, 0);
        panel.addView(badge);

        String title = titleOf(nodes.get(cur));
        panel.addView(line(ctx, IkdsEpg.isPlaceholder(title) ? IkdsEpg.statusTitle() : title, 17, WHITE, true));

        String endHm = programmeField(nodes.get(cur), "end");
        // Values are minutes of the day. An end at or before the start means the slot crosses
        // midnight: 23:30-00:30 gives s=1410 and e=30, so dur=30-1410+1440=60. At 23:50
        // nowMin=1430, so left=30-1430+1440=40.
        int s = minutes(startHm), e = minutes(endHm);
        StringBuilder time = new StringBuilder(safe(startHm)).append(" - ").append(safe(endHm));
        if (s >= 0 && e >= 0 && nowMin >= 0) {
            int dur = e - s;
            if (dur <= 0) dur += 1440;
            int left = e - nowMin;
            if (left < 0) left += 1440;
            if (dur > 0) time.append("\u3000剩余 ").append(left).append(" 分钟");
        }
        panel.addView(line(ctx, time.toString(), 13, SUB, false));
        // progress() receives the same s, e and nowMin; when any of them is -1 it draws an empty
        // bar.
        panel.addView(progress(ctx, s, e, nowMin));

        if (!TextUtils.isEmpty(desc)) {
            TextView dTag = line(ctx, "节目简介", 12, ACCENT, false);
            dTag.setPadding(0, dp(ctx, 10), 0, dp(ctx, 2));
            panel.addView(dTag);
            TextView dv = text(ctx, 13, 0xE6FFFFFF, false);
            dv.setMaxLines(3);
            dv.setEllipsize(TextUtils.TruncateAt.END);
            dv.setText(desc);
            full(dv);
            panel.addView(dv);
        }

        TextView nextTag = line(ctx, "接下来", 12, ACCENT, false);
        nextTag.setPadding(0, dp(ctx, 12), 0, dp(ctx, 2));
        panel.addView(nextTag);
        int total = nodes.size();
        int shown = 0;
        // Walks forward from the slot after cur to the last entry; earlier entries have aired.
        // Entries with empty titles are skipped and don't count toward the cap of 12. The
        // 已全部播出 line appears only when no titled entry was found.
        for (int i = 1; cur + i < total && shown < 12; i++) {
            Object n = nodes.get(cur + i);
            String t = titleOf(n);
            if (TextUtils.isEmpty(t)) continue;
            if (IkdsEpg.isPlaceholder(t)) t = "暂无节目信息";
            panel.addView(row(ctx, safe(programmeField(n, "start")), t));
            shown++;
        }
        if (shown == 0) {
            panel.addView(line(ctx, "今日节目已全部播出", 14, SUB, false));
        }
    }

    /** 进度条：已播部分（ACCENT）+ 未播部分（TRACK），比例 = (now-start)/(end-start) */
    private static View progress(Context ctx, int s, int e, int nowMin) {
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(TRACK);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 4));
        lp.topMargin = dp(ctx, 6);
        lp.bottomMargin = dp(ctx, 2);
        bar.setLayoutParams(lp);

        // Uses the same midnight wrap as render. For 20:00-21:00 at 20:15: s=1200, e=1260, dur=60,
        // elapsed=15, pct=25. The clamp keeps a time outside the slot within 0-100.
        int pct = 0;
        if (s >= 0 && e >= 0 && nowMin >= 0) {
            int dur = e - s;
            if (dur <= 0) dur += 1440;
            int elapsed = nowMin - s;
            if (elapsed < 0) elapsed += 1440;
            if (dur > 0) pct = elapsed * 100 / dur;
        }
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;

        View done = new View(ctx);
        done.setBackgroundColor(ACCENT);
        // Both parts have width 0 with weights pct and 100-pct, so they split the bar in
        // proportion. At 100 the remainder view is left out.
        done.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, pct));
        bar.addView(done);
        if (pct < 100) {
            View rest = new View(ctx);
            rest.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 100 - pct));
            bar.addView(rest);
        }
        return bar;
    }

    private static TextView row(Context ctx, String start, String title) {
        TextView t = text(ctx, 14, WHITE, false);
        t.setText(start + "\u3000" + title);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setPadding(0, dp(ctx, 3), 0, dp(ctx, 3));
        full(t);
        return t;
    }

    private static TextView line(Context ctx, String s, int sp, int color, boolean bold) {
        TextView t = text(ctx, sp, color, bold);
        t.setText(s);
        full(t);
        return t;
    }

    private static TextView text(Context ctx, int sp, int color, boolean bold) {
        TextView t = new TextView(ctx);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private static void full(TextView t) {
        t.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    // ---- 反射取值：字段或方法缺失时返回 null / -1 ----

    // 对当前频道主动触发加载，同一频道 20 秒内只请求一次
    private static final HashMap<String, Long> requested = new HashMap<String, Long>();
    private static void requestEpg(Object channel) {
        if (channel == null) return;
        try {
            String key = callString(channel, "getChannelName") + "_" + callString(channel, "getChannelNum");
            long now = System.currentTimeMillis();
            synchronized (requested) {
                Long last = requested.get(key);
                if (last != null && now - last < 20000L) return;
                if (requested.size() > 400) requested.clear();
                requested.put(key, now);
            }
            IkdsEpg.forceLoad(channel);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when the item has no public getChannelEpgList, when the call fails, or when the
     * result is not a List.
     */
    private static List<Object> epgList(Object channelItem) {
        if (channelItem == null) return null;
        try {
            Object r = channelItem.getClass().getMethod("getChannelEpgList").invoke(channelItem);
            return r instanceof List ? (List) r : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 正在播放的频道（字段 playingGroupIndex/playingChannelIndex 为分组/下标）。 */
    public static Object playingItem(Object drawer) {
        return pick(drawer, "playingGroupIndex", "playingChannelIndex");
    }

    /** 选中的频道（selectedGroupIndex/selectedChannelIndex），取不到时退回播放中频道。 */
    public static Object currentItem(Object drawer) {
        Object sel = pick(drawer, "selectedGroupIndex", "selectedChannelIndex");
        return sel != null ? sel : playingItem(drawer);
    }

    /**
     * Reads two static int fields from the drawer's class, calls its public method channelsOf with the
     * first value, and takes the element at the second index. A negative value, a result that is
     * not an ArrayList, an index out of range, or any reflection failure gives null.
     */
    private static Object pick(Object drawer, String groupKey, String itemKey) {
        try {
            Class<?> c = drawer.getClass();
            int grp = intField(c, groupKey);
            int idx = intField(c, itemKey);
            if (grp < 0 || idx < 0) return null;
            Object channels = c.getMethod("channelsOf", int.class).invoke(drawer, grp);
            if (!(channels instanceof ArrayList)) return null;
            ArrayList list = (ArrayList) channels;
            if (idx >= list.size()) return null;
            return list.get(idx);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Compares "HH:mm" strings lexicographically, which matches time order only for zero-padded
     * two-digit times. Boundaries are inclusive, so when one slot ends as the next begins, the
     * earlier slot wins. A slot whose end is before its start crosses midnight and matches when now
     * is at or after its start or at or before its end. With no match, the last index is returned,
     * so only an empty list gives -1.
     */
    private static int currentIndex(List<Object> epg, String nowHm) {
        if (nowHm == null) return -1;
        int n = epg.size();
        for (int i = 0; i < n; i++) {
            String s = programmeField(epg.get(i), "start");
            String e = programmeField(epg.get(i), "end");
            if (s == null || e == null) continue;
            if (e.compareTo(s) >= 0) {
                if (nowHm.compareTo(s) >= 0 && nowHm.compareTo(e) <= 0) return i;
            } else { // 跨零点
                if (nowHm.compareTo(s) >= 0 || nowHm.compareTo(e) <= 0) return i;
            }
        }
        return n - 1;
    }

    public static String titleOf(Object it) {
        // Field title is read as the title; a missing value becomes "" so callers can test with
        // isEmpty.
        String t = programmeField(it, "title");
        return t == null ? "" : t;
    }

    /**
     * getField finds public fields only; any non-null value is turned into text with
     * String.valueOf.
     */
    private static String programmeField(Object it, String name) {
        if (it == null) return null;
        try {
            Object o = it.getClass().getField(name).get(it);
            return o == null ? null : String.valueOf(o);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String callString(Object o, String method) {
        try {
            Object r = o.getClass().getMethod(method).invoke(o);
            return r == null ? null : String.valueOf(r);
        } catch (Throwable t) {
            return null;
        }
    }

    /** "HH:mm" -> 当日分钟；解析失败返回 -1 */
    private static int minutes(String hm) {
        if (hm == null || hm.length() < 5) return -1;
        try {
            int colon = hm.indexOf(':');
            if (colon < 0) return -1;
            int h = Integer.parseInt(hm.substring(0, colon).trim());
            int m = Integer.parseInt(hm.substring(colon + 1).trim());
            return h * 60 + m;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Uses a new formatter on each call, since SimpleDateFormat is not thread-safe; the result
     * uses the device's default time zone.
     */
    private static String hm(Date d) {
        try {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(d);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String safe(String s) {
        // Placeholder shown wherever a start or end time could not be read.
        return s == null ? "--:--" : s;
    }

    /**
     * focusHook is made once and reused by every focus listener. ticker is made only when none is
     * pending. Each run re-renders while the drawer popup is showing and schedules itself again
     * 600 ms later; once the popup is hidden, it clears ticker and stops.
     */
    private static void startTicker() {
        // 焦点变化时由 focusHook 重渲一次
        if (focusHook == null) {
            focusHook = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isShowing()) renderCurrent();
                    } catch (Throwable ignored) {
                    }
                }
            };
        }
        // 抽屉显示期间每 600ms 轮询重渲
        if (ticker != null) return;
        ticker = new Runnable() {
            @Override
            public void run() {
                try {
                    if (isShowing()) {
                        renderCurrent();
                    } else {
                        ticker = null; // 抽屉收起则停止
                        return;
                    }
                } catch (Throwable ignored) {
                }
                // ticker is read again rather than captured, so a run that cleared it ends the
                // loop.
                Runnable r = ticker;
                Handler h = ui();
                if (r != null) h.postDelayed(r, 600L);
            }
        };
        ui().postDelayed(ticker, 600L);
    }

    /** 抽屉可见时用最新选中重渲面板；面板被移走则重建 */
    private static void renderCurrent() {
        Object drawer = drawer();
        if (drawer == null) return;
        LinearLayout panel = panelRef == null ? null : panelRef.get();
        if (panel == null || panel.getChildCount() == 0) {
            show();
            return;
        }
        render(drawer, panel);
    }

    /** 直播抽屉是否可见：字段 channelPopup 的 PopupWindow 正在显示 */
    private static boolean isShowing() {
        try {
            Object drawer = drawer();
            if (drawer == null) return false;
            Object w = objectField(drawer, "channelPopup");
            return w instanceof PopupWindow && ((PopupWindow) w).isShowing();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the static public field liveData of LivePlayActivity by class name; null when the class or
     * field is not present.
     */
    public static Object drawer() {
        try {
            Class<?> act = Class.forName("com.github.tvbox.osc.ui.activity.LivePlayActivity");
            return act.getField("liveData").get(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object objectField(Object obj, String name) {
        try {
            return obj.getClass().getField(name).get(obj);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads a static int, since getInt is passed null; -1 on failure, which pick treats as absent.
     */
    private static int intField(Class<?> c, String name) {
        try {
            Field f = c.getField(name);
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Converts dp to pixels with the display density; if that fails, the raw value is used as
     * pixels.
     */
    private static int dp(Context ctx, int v) {
        try {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                    ctx.getResources().getDisplayMetrics());
        } catch (Throwable t) {
            return v;
        }
    }
}
