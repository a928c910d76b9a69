/*
 * Shows a full-screen boot video once per process, then opens the activity named by MAIN_CLASS.
 * onCreate reads and sets the static played flag. The first entry builds a black layout with a
 * FillVideoView and a skip hint, arms a 9 s guard and calls prepare. Later entries only post
 * gotoMain. prepare plays a cached copy of the asset if one exists, or copies it on a worker
 * thread through extract and posts the result back. Completion, playback error, the guard, an
 * early key or touch and a failed copy all lead to gotoMain, and the forwarding flag makes that
 * run only once.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 开机播放（单次）。
 *
 * 第一次启动时播放 assets/boot.mp4（单次），随后自动转发到
 * com.github.tvbox.osc.ui.activity.LoginActivity；之后再进入时直接转发。
 *
 * - 仅在进程生命周期内第一次进入时播放一次（static 标记）
 * - 播放结束 / 播放出错 / 按键或触摸 / 9 秒兜底，都会跳到宿主登录页
 * - 启动 600ms 后任意按键或触摸可提前跳过
 */
public class IkdsBootActivity extends Activity {

    private static final String TAG = "IkdsBoot";
    private static final String MAIN_CLASS = "com.github.tvbox.osc.ui.activity.LoginActivity";

    private static final String ASSET_VIDEO = "boot.mp4";
    private static final String CACHE_VIDEO = "ikds_boot.mp4";

    /**
     * Upper bound on the boot screen: the guard posted in onCreate forwards after 9000 ms even if
     * the video never completes or reports an error.
     */
    private static final long MAX_MS = 9000L;
    /**
     * Keys and touches in the first 600 ms after onCreate get default handling instead of
     * skipping, so a key at 400 ms does not skip and one at 700 ms forwards.
     */
    private static final long SKIP_AFTER_MS = 600L;

    /** 同一进程内只播放一次开机视频（单次）。 */
    private static volatile boolean played = false;

    /**
     * The guard, the deferred forward and the extract result are all posted here, so
     * removeCallbacksAndMessages(null) cancels whichever are still pending.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private FillVideoView video;
    private long beginAt;
    /**
     * Set by gotoMain and onDestroy and read only on the main thread; once it is true, no further
     * forward, playback start or skip happens.
     */
    private boolean forwarding;

    private final Runnable guard = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "timeout guard fired");
            gotoMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beginAt = SystemClock.elapsedRealtime();

        // The flag is set before any view is built, so a second instance in the same process takes
        // the forward-only path even if this playback later fails.
        boolean already = played;
        played = true;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        if (!already) {
            video = new FillVideoView(this);
            FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            vlp.gravity = Gravity.CENTER;
            root.addView(video, vlp);

            TextView skip = new TextView(this);
            skip.setText("按 确定 键跳过");
            skip.setTextColor(0x99FFFFFF);
            skip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            slp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            slp.setMargins(0, 0, dp(18), dp(16));
            root.addView(skip, slp);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            main.postDelayed(guard, MAX_MS);
        }

        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The forward is posted rather than called directly, so it runs only after onCreate has
        // returned and the content view is set.
        if (already) {
            // 已经播过一次，本次进入直接转发过去
            main.post(new Runnable() { @Override public void run() { gotoMain(); } });
        } else {
            prepare();
        }
    }

    private void prepare() {
        final File cache = new File(getCacheDir(), CACHE_VIDEO);
        // A non-empty cached file is reused without opening the asset; a zero-length file counts
        // as missing and is extracted again.
        if (cache.exists() && cache.length() > 0) {
            play(cache.getAbsolutePath());
            return;
        }
        // Copying the asset is file I/O, so it runs off the main thread and hands its result back
        // through main.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File extracted = extract(cache);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // The guard, a skip or onDestroy may have set forwarding while the copy
                        // ran; the result is then dropped, so no video starts and no second
                        // forward happens.
                        if (forwarding) return;
                        if (extracted != null) play(extracted.getAbsolutePath());
                        else gotoMain();
                    }
                });
            }
        }).start();
    }

    private File extract(File target) {
        // Data goes to a sibling .tmp file and is renamed onto the target only at the end, so an
        // interrupted copy never leaves a partial file under the name prepare accepts.
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getAssets().open(ASSET_VIDEO);
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            out.close();
            out = null;
            // An empty asset yields null, which makes prepare's callback forward straight away.
            if (tmp.length() <= 0) { tmp.delete(); return null; }
            target.delete();
            // If the rename fails, the complete .tmp copy is played directly; it lacks the cache
            // name, so the next run extracts again.
            if (!tmp.renameTo(target)) return tmp;
            return target;
        } catch (Throwable t) {
            Log.e(TAG, "extract " + ASSET_VIDEO + " failed", t);
            try { tmp.delete(); } catch (Throwable ig) {}
            return null;
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ig) {}
            if (in != null) try { in.close(); } catch (Throwable ig) {}
        }
    }

    private void play(String path) {
        Log.i(TAG, "play boot video after " + (SystemClock.elapsedRealtime() - beginAt) + "ms: " + path);
        try {
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.i(TAG, "boot video completed");
                    gotoMain();
                }
            });
            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "boot video error what=" + what + " extra=" + extra);
                    gotoMain();
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    return true;
                }
            });
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.i(TAG, "boot video prepared");
                    // The decoded size lets FillVideoView remeasure to cover the screen. Both
                    // calls are wrapped, so a failure here still leaves the guard as the fallback.
                    try { video.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight()); } catch (Throwable t) {}
                    try { mp.start(); } catch (Throwable t) {}
                }
            });
            video.setVideoPath(path);
            video.start();
        } catch (Throwable t) {
            Log.e(TAG, "start boot video failed", t);
            gotoMain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try { if (video != null) video.pause(); } catch (Throwable t) {}
    }

    @Override
    protected void onDestroy() {
        // Left without forwarding (Back in the first 600 ms): the guard and a pending extract
        // result must not start the login screen afterwards.
        forwarding = true;
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (forwarding) return super.onKeyDown(keyCode, event);
        // Once the 600 ms window has passed, any key forwards and is consumed; earlier keys,
        // including Back, get default handling.
        if (SystemClock.elapsedRealtime() - beginAt > SKIP_AFTER_MS) {
            gotoMain();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (forwarding) return super.onTouchEvent(event);
        // Only ACTION_DOWN counts, so one tap forwards once rather than once per move or up event.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && SystemClock.elapsedRealtime() - beginAt > SKIP_AFTER_MS) {
            gotoMain();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void gotoMain() {
        // Later triggers, such as completion arriving after a key skip, stop here, so the target
        // is started at most once.
        if (forwarding) return;
        forwarding = true;
        try { main.removeCallbacksAndMessages(null); } catch (Throwable t) {}
        try { if (video != null) video.pause(); } catch (Throwable t) {}
        try {
            Intent it = new Intent();
            it.setClassName(getPackageName(), MAIN_CLASS);
            // The target is addressed by class name inside this app's package. The flags start it
            // as a new task and clear activities above any existing instance.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (getIntent() != null && getIntent().getExtras() != null) {
                it.putExtras(getIntent().getExtras());
            }
            startActivity(it);
        } catch (Throwable t) {
            Log.e(TAG, "start " + MAIN_CLASS + " failed", t);
        }
        // finish runs even when startActivity threw, so the boot screen does not remain after
        // forwarding.
        try { finish(); } catch (Throwable t) {}
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: density 1.5 and 18 dp give 27.5, which truncates to 27.
        return (int) (getResources().getDisplayMetrics().density * v + 0.5f);
    }

    /** VideoView 按宽高比铺满（超出居中裁剪）。 */
    public static class FillVideoView extends VideoView {
        private int videoW, videoH;
        public FillVideoView(Context context) { super(context); }
        public void setVideoSize(int w, int h) {
            if (w > 0 && h > 0 && (w != videoW || h != videoH)) {
                videoW = w; videoH = h; requestLayout();
            }
        }
        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            int w = View.MeasureSpec.getSize(wSpec);
            int h = View.MeasureSpec.getSize(hSpec);
            if (videoW <= 0 || videoH <= 0 || w <= 0 || h <= 0) {
                setMeasuredDimension(w, h); return;
            }
            // The larger ratio makes the video cover the view. A 640x480 video in 1920x1080 gives
            // max(3.0, 2.25) = 3.0, so it measures 1920x1440, and the parent's centre gravity
            // crops the overflow at the top and bottom.
            float scale = Math.max((float) w / videoW, (float) h / videoH);
            setMeasuredDimension(Math.round(videoW * scale), Math.round(videoH * scale));
        }
    }
}
