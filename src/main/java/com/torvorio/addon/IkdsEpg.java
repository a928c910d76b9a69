/*
 * Keeps the EPG state in static fields and turns it into the text of a four-state status card.
 * markFetching, onParsed and onParseError set the state. Until one of them runs, state() infers it
 * once from the configured EPG URL and today's cached entry in Hawk. onParsed also schedules a
 * description rebuild and, on the main thread, clears the live player's loaded-channel set,
 * notifies its channel adapters and force-reloads the selected and playing channels through
 * reflection. The status getters and placeholder checks all read state(), so the card follows the
 * latest transition.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.orhanobut.hawk.Hawk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 节目单（EPG）运行时状态机与诊断面板数据源。
 * 本类作为状态的独立来源，UI 只做投影。
 */
public final class IkdsEpg {

    /** 占位节目名。 */
    public static final String PLACEHOLDER = "精彩节目";

    public static final int CLOSED = 0;   // 未配置 epg（currentEpgUrl 为空）
    public static final int FETCHING = 1;   // 已配置，尚未解析成功
    public static final int READY = 2;   // epg 已拉取并缓存（hawk 当天条目存在）
    public static final int FAILED = 3;   // 解析报错

    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * -1 means not yet known; any value from 0 to 3 is returned by state() without further
     * detection.
     */
    private static volatile int state = -1;   // 懒初始化
    private static volatile int channelCount;
    /**
     * Set by onParsed, and also by the first state() call when detection finds READY; channelCount
     * stays 0 until onParsed runs.
     */
    private static volatile long readyAt;
    private static volatile long failedAt;

    // ──────────── 状态更新 ────────────

    /** EPG 解析完成。置 READY 并刷新频道项。 */
    public static void onParsed(Object playActivity, int channels) {
        try {
            // state is written before the rebuild and refresh, so the redrawn card and lists
            // already read READY.
            state = READY;
            channelCount = channels;
            readyAt = System.currentTimeMillis();
            IkdsEpgDesc.scheduleRebuild();
            refreshAll(playActivity);
        } catch (Throwable ignore) {
        }
    }

    /** EPG 解析异常。置 FAILED。 */
    public static void onParseError() {
        // Unlike onParsed, this redraws nothing; the card shows FAILED on its next render, for
        // example after notifyUi.
        state = FAILED;
        failedAt = System.currentTimeMillis();
    }

    /** 即将拉取 EPG。置 FETCHING。 */
    public static void markFetching() {
        state = FETCHING;
    }

    // ──────────── 状态查询（首次按缓存惰性推断） ────────────

    public static int state() {
        int s = state;
        if (s >= 0) return s;
        // 首次查询时按真实状态惰性检测
        s = detect();
        // The detected value is stored, so detection runs only while the field is still -1.
        state = s;
        if (s == READY) readyAt = System.currentTimeMillis();
        return s;
    }

    private static int detect() {
        try {
            String url = Ikds.currentEpgUrl();
            if (TextUtils.isEmpty(url)) return CLOSED;
            Object v = Hawk.get("xml_epg_key", "");
            // The cached value counts as ready only when it starts with today's date in yyyy-MM-dd
            // format followed by '='; an entry from an earlier day leaves the state FETCHING.
            if (v != null && String.valueOf(v).startsWith(day() + "=")) return READY;
            return FETCHING;
        } catch (Throwable ignore) {
        }
        // Any exception during detection is treated as CLOSED.
        return CLOSED;
    }

    // ──────────── UI 投影文案（卡片 4 态） ────────────

    public static String statusTitle() {
        switch (state()) {
            case CLOSED:
                return "未开启节目单";
            case FETCHING:
                return "正在获取节目单…";
            case FAILED:
                return "节目单获取失败";
            // READY and any unexpected value fall through to the same title.
            case READY:
            default:
                return "暂无节目单";
        }
    }

    public static String statusTime() {
        int s = state();
        if (s == CLOSED) return "EPG未设置";
        if (s == FAILED) return "请检查EPG地址";
        if (s == FETCHING) return "请稍候…";
        return "--:-- - --:--";
    }

    public static String statusDetail() {
        int s = state();
        if (s == FETCHING) return "首次同步整份节目单，通常十几秒完成";
        if (s == FAILED) return "EPG地址无法解析，可在设置里更换";
        if (s == CLOSED) return "可在设置-直播管理中填写EPG地址";
        long at = readyAt;
        // When no ready time has been stored, the no-data line is shown instead of the channel
        // count and HH:mm time.
        if (at <= 0) return "本频道暂无节目数据";
        return "已更新 " + channelCount + " 个频道 · " + hm(new Date(at));
    }

    /** 该标题是否为占位串（含「精彩节目」本体与各状态文案）。 */
    public static boolean isPlaceholder(String s) {
        if (TextUtils.isEmpty(s)) return true;
        if (s.equals(PLACEHOLDER)) return true;
        // current is always one of the four titles. Calling statusTitle may also trigger the first
        // detection.
        String current = statusTitle();
        return s.equals("正在获取节目单…") || s.equals("节目单获取失败")
                || s.equals("未开启节目单") || s.equals("暂无节目单")
                || s.equals(current);
    }

    /** 列表是否整体为占位。 */
    public static boolean allPlaceholder(List<Object> list) {
        // A null or empty list counts as all placeholder; one title that is not a placeholder
        // makes the result false.
        if (list == null || list.isEmpty()) return true;
        int real = 0;
        for (Object o : list) {
            if (!isPlaceholder(IkdsEpgPanel.titleOf(o))) real++;
        }
        return real == 0;
    }

    // ──────────── 刷新机制 ────────────

    /** 清空已加载集合、通知列表刷新，并重载当前项与正在播放项 */
    private static void refreshAll(final Object playActivity) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Object a = playActivity != null ? playActivity : Ikds.getLivePlayActivity();
                    if (a == null) return;
                    Set<Object> loaded = loadedSet(a);
                    // Clearing the whole set lets every channel load its EPG again on the next
                    // loadEpg call, not only the two forced below.
                    if (loaded != null) loaded.clear();
                    Object panel = IkdsEpgPanel.drawer();
                    if (panel != null) {
                        notifyAdapter(panel, "channelGroupAdapter");
                        notifyAdapter(panel, "channelItemAdapter");
                        // 当前选中项与正在播放项各强制重新加载一次
                        forceLoad(a, loaded, IkdsEpgPanel.currentItem(panel));
                        forceLoad(a, loaded, IkdsEpgPanel.playingItem(panel));
                    }
                    IkdsEpgPanel.show();
                } catch (Throwable ignore) {
                }
            }
        };
        // Runs inline when already on the main thread and posts otherwise, because the adapters
        // and the panel are touched here.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else UI.post(r);
    }

    /** 从已加载集合中移除该频道并触发一次 loadEpg(channel,0) 重新加载 */
    public static void forceLoad(Object playActivity, Set<Object> loaded, Object channel) {
        if (playActivity == null || channel == null) return;
        try {
            if (loaded == null) loaded = loadedSet(playActivity);
            // Removing this channel's num_name key before calling loadEpg(channel, 0) re-runs the
            // load for it.
            if (loaded != null) loaded.remove(loadKey(channel));
            // The method is looked up by the channel's runtime class and an int parameter; any
            // lookup or call failure is swallowed.
            playActivity.getClass().getMethod("loadEpg", channel.getClass(), int.class)
                    .invoke(playActivity, channel, 0);
        } catch (Throwable ignore) {
        }
    }

    /** 对外 forceLoad（自动取当前 PlayActivity 与 loaded 集），用于选中频道等入口。 */
    public static void forceLoad(Object channel) {
        forceLoad(Ikds.getLivePlayActivity(), null, channel);
    }

    private static String loadKey(Object channel) {
        try {
            Object num = channel.getClass().getMethod("getChannelNum").invoke(channel);
            Object name = channel.getClass().getMethod("getChannelName").invoke(channel);
            return num + "_" + name;
        } catch (Throwable t) {
            return "";
        }
    }

    @SuppressWarnings("unchecked")
    public static Set<Object> loadedSet(Object playActivity) {
        try {
            // getField finds only a public field; a missing field or a value that is not a Set
            // returns null, and callers then skip the set.
            Object k = playActivity.getClass().getField("epgLoaded").get(playActivity);
            if (k instanceof Set) return (Set<Object>) k;
        } catch (Throwable ignore) {
        }
        return null;
    }

    private static void notifyAdapter(Object panel, String field) {
        Object a = null;
        try {
            a = panel.getClass().getField(field).get(panel);
        } catch (Throwable ignore) {
        }
        if (a == null) return;
        try {
            a.getClass().getMethod("notifyDataSetChanged").invoke(a);
        } catch (Throwable ignore) {
        }
    }

    /** 主线程重画诊断卡片。 */
    public static void notifyUi() {
        // Always posts, even from the main thread, so the redraw runs after the current message
        // finishes.
        UI.post(new Runnable() {
            @Override
            public void run() {
                IkdsEpgPanel.show();
            }
        });
    }

    // ──────────── 工具 ────────────

    private static String day() {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        } catch (Throwable t) {
            return "";
        }
    }

    private static String hm(Date d) {
        try {
            return new SimpleDateFormat("HH:mm", Locale.US).format(d);
        } catch (Throwable t) {
            return "";
        }
    }

    /** 获取宿主 application context。 */
    static Context appContext() {
        try {
            // Tries the host application's static instance field first, then the live play
            // activity's application context, and returns null if neither is available.
            Object a = Class.forName("androidx.base.App").getField("instance").get(null);
            if (a instanceof Context) return (Context) a;
        } catch (Throwable ignore) {
        }
        try {
            Object pa = Ikds.getLivePlayActivity();
            if (pa instanceof Context) return ((Activity) pa).getApplicationContext();
        } catch (Throwable ignore) {
        }
        return null;
    }
}
