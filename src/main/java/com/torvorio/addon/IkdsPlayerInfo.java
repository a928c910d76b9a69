/*
 * Adds a small label to the playing activity's info bar, showing a resolution tag and frame rate
 * such as "1080P | 25FPS". attach() starts a main-thread loop that first runs after 1.5 s and then
 * every second until the activity finishes or is destroyed. Each update() reads the bar and the
 * player from activity fields by reflection, builds the text, then creates or rewrites a TextView
 * found again by EXTRA_ID. videoFps() tries a no-arg getVideoFps() first, then walks a chain of
 * fields down to an fps numerator and denominator. A failure at any step just gives no label or an
 * empty one.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * 播放信息叠加（显示分辨率/帧率）：
 *
 * - 通过反射读取播放 Activity 的信息栏容器（LinearLayout）与 VideoView 字段，
 *   在信息栏里追加一个 TextView，显示如 "1080P | 25FPS"。
 *     · 分辨率 tag 取自 VideoView.getVideoSize()
 *     · 帧率优先取播放器的 getVideoFps()，否则取 ijkplayer 底层 mMeta.mVideoStream
 *
 * - 显隐：跟随信息栏——其容器可见时才显示数值，否则清空。
 *
 * - 由 Hawk 开关 KEY_SHOW_INFO 控制是否挂载，挂载后每秒刷新一次。
 */
public class IkdsPlayerInfo {

    private static final String FIELD_VIDEO = "videoView";    // Activity 上的 VideoView 字段
    private static final String FIELD_INFO_BAR = "infoBar";   // Activity 上的信息栏 LinearLayout 字段

    /**
     * Fixed view id used to find the label again on later ticks, so it is added to the bar only
     * once.
     */
    private static final int EXTRA_ID = 0x01D5A003;

    /**
     * Read with a default of true, so the label is on until the value is stored as false.
     */
    public static final String KEY_SHOW_INFO = "ikds_show_info";

    public static void attach(final Activity act) {
        try {
            Boolean on = Hawk.get(KEY_SHOW_INFO, true);
            if (on == null || !on) return; // 总开关关闭则整个功能不挂
            final Handler h = new Handler(Looper.getMainLooper());
            // A one-element array lets the anonymous Runnable re-post itself.
            final Runnable[] r = new Runnable[1];
            r[0] = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (act.isFinishing() || act.isDestroyed()) return;
                        update(act);
                        // Re-posted only after update() returns normally; if it throws, the catch
                        // skips this line and the loop stops for good.
                        h.postDelayed(r[0], 1000L);
                    } catch (Throwable ignored) {
                    }
                }
            };
            h.postDelayed(r[0], 1500L);
        } catch (Throwable ignored) {
        }
    }

    private static void update(Activity act) throws Exception {
        Object infoObj = readField(act, FIELD_INFO_BAR);
        if (!(infoObj instanceof LinearLayout)) return;
        LinearLayout info = (LinearLayout) infoObj;

        // While the bar is hidden the label is kept but emptied.
        if (info.getVisibility() != View.VISIBLE) {
            TextView label = info.findViewById(EXTRA_ID);
            if (label != null) label.setText("");
            return;
        }

        Object vObj = readField(act, FIELD_VIDEO);
        VideoView video = (vObj instanceof VideoView) ? (VideoView) vObj : null;
        // Without a player the label keeps whatever text it last had.
        if (video == null) return;

        StringBuilder sb = new StringBuilder();
        int[] size = video.getVideoSize();
        // The resolution part is used only when both sizes are positive.
        if (size != null && size.length >= 2 && size[0] > 0 && size[1] > 0) {
            String res = resolutionTag(size[0], size[1]);
            if (!TextUtils.isEmpty(res)) sb.append(res);
        }
        int fps = videoFps(video);
        if (fps > 0) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(fps).append("FPS");
        }

        TextView label = info.findViewById(EXTRA_ID);
        if (sb.length() == 0) {
            if (label != null) label.setText("");
            return;
        }
        if (label == null) {
            label = new TextView(act);
            label.setId(EXTRA_ID);
            label.setTextColor(0xFFFFFFFF);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = IkdsAnnounce.dp(act, 6);
            info.addView(label, lp);
        }
        // Set only when the text changes, so an unchanged value triggers no relayout each second.
        if (!sb.toString().contentEquals(label.getText())) {
            label.setText(sb.toString());
        }
    }


    private static final String FIELD_IJK = "mMediaPlayer";

    public static int videoFps(Object videoView) {
        if (videoView == null) return 0;
        // 1) 播放器自带的 getVideoFps()
        try {
            Method m = findMethod(videoView.getClass(), "getVideoFps");
            if (m != null) {
                Object v = m.invoke(videoView);
                // Only values from 1 to 240 are trusted; anything else falls through to the field
                // chain.
                if (v instanceof Integer && (Integer) v > 0 && (Integer) v < 241)
                    return (Integer) v;
            }
        } catch (Throwable ignored) {
        }

        // 2) 回退：读 ijkplayer 媒体信息里的视频流帧率
        try {
            // Each link of the chain must be non-null, or the result is 0.
            Object ijk = readFieldDeep(videoView, FIELD_IJK);
            if (ijk == null) return 0;
            Object player = readFieldDeep(ijk, "mMediaPlayer");
            if (player == null) return 0;

            Method getMediaInfo = findMethod(player.getClass(), "getMediaInfo");
            if (getMediaInfo == null) return 0;
            Object info = getMediaInfo.invoke(player);
            if (info == null) return 0;

            Object meta = readFieldDeep(info, "mMeta");
            if (meta == null) return 0;
            Object video = readFieldDeep(meta, "mVideoStream");
            if (video == null) return 0;

            int num = readInt(video, "mFpsNum");
            int den = readInt(video, "mFpsDen");
            if (num > 0 && den > 0) {
                // Integer division truncates, e.g. 30000/1001 gives 29.
                int fps = num / den;
                if (fps > 0 && fps < 241) return fps;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }


    /**
     * Tries each class from the runtime type up to Object, public field first, then declared
     * field; the first field found is returned even if its value is null.
     */
    private static Object readFieldDeep(Object host, String name) {
        if (host == null) return null;
        for (Class<?> c = host.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return c.getField(name).get(host);
            } catch (Throwable ignored) {
            }
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(host);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the first no-arg method with that name, searching the subclass before its parents,
     * and makes it accessible.
     */
    private static Method findMethod(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        return null;
    }

    private static int readInt(Object host, String name) {
        Object v = readFieldDeep(host, name);
        // Anything but a boxed Integer reads as 0.
        return (v instanceof Integer) ? (Integer) v : 0;
    }

    /**
     * Unlike readFieldDeep, only public fields (including inherited ones) or fields declared on
     * the exact runtime class are found.
     */
    private static Object readField(Object host, String name) {
        try {
            return host.getClass().getField(name).get(host);
        } catch (Throwable ignored) {
        }
        try {
            Field f = host.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(host);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String resolutionTag(int w, int h) {
        // A tag needs either the long or the short side to reach its threshold: 1440×1080 →
        // "1080P" by its short side, and 640×360 → "", so only the frame rate is shown.
        int long_side = Math.max(w, h), short_side = Math.min(w, h);
        if (long_side >= 7680 || short_side >= 4320) return "8K";
        if (long_side >= 3840 || short_side >= 2160) return "4K";
        if (long_side >= 2560 || short_side >= 1440) return "2K";
        if (long_side >= 1920 || short_side >= 1080) return "1080P";
        if (long_side >= 1280 || short_side >= 720) return "720P";
        if (long_side >= 720 || short_side >= 480) return "480P";
        return "";
    }
}
