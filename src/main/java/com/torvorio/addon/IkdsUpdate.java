/*
 * Runs a repeating heartbeat that sends device and client-version details through Ikds.dispatch
 * and acts on the JSON reply. handleUpdate may queue an update dialog, then IkdsNotify.handle gets
 * the same reply. startHeartbeat schedules ticks on the main looper, and each tick does its
 * network call and reply handling on a new thread, returning to the main thread for UI. Prompts
 * are throttled by a version code and timestamp in Hawk, which dismissVersion also writes.
 * downloadAndInstall streams the APK to a cache file on a worker thread, then opens the system
 * installer on it.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Heartbeat + update prompt.
 *
 * Periodically reports the device and client version to the server; the response may
 * announce an update and carries messages handed to IkdsNotify.
 */
public class IkdsUpdate {

    /**
     * Hawk keys for the last prompted version code and the wall-clock time of that prompt.
     * handleUpdate reads them, and both handleUpdate and dismissVersion write them.
     */
    private static final String KEY_REMIND_CODE = "ikds_update_remind_code";
    private static final String KEY_REMIND_TS = "ikds_update_remind_ts";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private static final long REMIND_INTERVAL_MS = 24L * 60 * 60 * 1000;

    // Send the first heartbeat shortly after the player is available, then check again
    // every two minutes. A repeated start only ticks if the last tick is older than RECHECK_MS.
    private static final long HEARTBEAT_INTERVAL_MS = 2L * 60 * 1000;
    private static final long RECHECK_MS = 20_000;

    // FileProvider authority used to hand the downloaded APK to the installer.
    private static final String FILE_PROVIDER = "com.dszb.iinn.fileproviderxh";

    /**
     * Main-looper handler used for the heartbeat schedule and for every hop to the UI thread
     * (dialog, toast).
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a value written on one thread is seen on the others.
     */
    private static volatile boolean started = false;
    private static volatile long lastTickAt = 0L;

    // ===== 版本信息 =====
    public static int localVersionCode(Context ctx) {
        // Returns 0 if the lookup fails, which makes handleUpdate treat any positive latest code
        // as newer.
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
            return 0;
        }
    }

    public static String localVersionName(Context ctx) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Never returns null: an empty string stands for no version name or a failed lookup.
            return p.versionName == null ? "" : p.versionName;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Start periodic heartbeats from the live Activity. Calling it again once heartbeats run
     * triggers an immediate check if the last one is older than RECHECK_MS.
     */
    public static void startHeartbeat(final Activity a) {
        if (a == null) return;
        // Only the application context is captured, so the endlessly re-posted Runnable holds no
        // Activity.
        final Context app = a.getApplicationContext();
        if (started) {
            // On a repeat call, a tick 45 s after the last one runs a heartbeat now, while a call
            // 5 s after does nothing. The 2-minute cycle carries on either way.
            if (SystemClock.elapsedRealtime() - lastTickAt > RECHECK_MS) tick(app);
            return;
        }
        started = true;
        // The first tick comes 6 s after the first call. The Runnable then re-posts itself every 2
        // minutes for as long as the main looper runs.
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                tick(app);
                main.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        }, 6_000);
    }

    private static void tick(final Context app) {
        // The time is stamped on the calling thread before the network call, so a burst of
        // startHeartbeat calls within 20 s starts only one request.
        lastTickAt = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject resp = null;
                try {
                    resp = heartbeat(app);
                } catch (Throwable ignored) {
                }
                // A null reply from a dispatch failure or exception ends this tick silently.
                if (resp == null) return;
                try {
                    // Both calls share one try, so an exception in handleUpdate skips
                    // IkdsNotify.handle for this reply.
                    handleUpdate(app, resp);
                    IkdsNotify.handle(app, resp);
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * Any exception, including one from Ikds.dispatch, gives null.
     */
    private static JSONObject heartbeat(Context ctx) {
        try {
            JSONObject q = new JSONObject();
            q.put("action", "heartbeat");
            q.put("device_id", Ikds.deviceId(ctx));
            q.put("token", Ikds.token());
            q.put("version_code", localVersionCode(ctx));
            q.put("version_name", localVersionName(ctx));
            q.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            q.put("os_version", "Android " + android.os.Build.VERSION.RELEASE);
            return Ikds.dispatch(q);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean handleUpdate(Context ctx, JSONObject resp) {
        // Returns true only when a prompt has been queued. The dialog can still be skipped on the
        // main thread if no Activity is found.
        if (!resp.optBoolean("update_available", false)) return false;
        int latest = resp.optInt("latest_version_code", 0);
        int local = localVersionCode(ctx);
        // The server flag alone is not enough: latest 105 against an installed 105 returns false.
        if (latest <= local) return false;
        boolean mustUpdate = resp.optBoolean("force_update", false);

        long now = System.currentTimeMillis();
        // Example: after a reminder for 105 ten hours ago, latest 105 is suppressed. Latest 106 is
        // prompted at once because it exceeds the stored code, and 105 is prompted again after 25
        // h.
        int alreadyRemindedCode = Hawk.get(KEY_REMIND_CODE, 0);
        long alreadyRemindedTs = Hawk.get(KEY_REMIND_TS, 0L);
        // Each version is reminded at most once per day.
        if (latest <= alreadyRemindedCode && (now - alreadyRemindedTs) < REMIND_INTERVAL_MS) {
            return false;
        }

        // Missing reply fields fall back to these defaults.
        final String title = resp.optString("update_title", "发现新版本");
        final String content = resp.optString("update_content", "");
        final String apkUrl = resp.optString("apk_url", "");
        final String versionName = resp.optString("latest_version_name", "");

        // This method runs on the tick worker thread, and the dialog must be shown on the main
        // thread.
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog needs an Activity; without one the prompt is skipped.
                    Activity act = currentActivity(ctx);
                    if (act == null || act.isFinishing()) return;
                    try {
                        // The throttle state is saved only when the dialog is about to show, so a
                        // prompt skipped for lack of an Activity is retried on the next tick.
                        Hawk.put(KEY_REMIND_CODE, latest);
                        Hawk.put(KEY_REMIND_TS, now);
                    } catch (Throwable ignored) {
                    }
                    IkdsHook.showUpdateDialog(act, title, versionName, content, apkUrl, mustUpdate, latest);
                } catch (Throwable ignored) {
                }
            }
        });
        return true;
    }

    // ===== 找一个 Activity 来弹更新框 =====
    private static Activity currentActivity(Context ctx) {
        // Prefers the live player activity. From tick, ctx is the application context, so the
        // fallback below only helps a caller passing an Activity.
        try {
            Object live = Ikds.getLivePlayActivity();
            if (live instanceof Activity) return (Activity) live;
        } catch (Throwable ignored) {
        }
        if (ctx instanceof Activity) return (Activity) ctx;
        return null;
    }

    // ============================================================
    // 下载新版 APK 并拉起系统安装界面
    // 流程: 后台线程下载 -> FileProvider 生成 uri -> 拉起系统安装器
    // ============================================================
    public static void downloadAndInstall(final Context ctx, final String apkUrl) {
        if (TextUtils.isEmpty(apkUrl)) {
            IkdsLiveManage.toast(ctx, "下载地址为空，请稍后重试");
            return;
        }
        IkdsLiveManage.toast(ctx, "正在下载新版本…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    conn.setConnectTimeout(20_000);
                    conn.setReadTimeout(30_000);
                    conn.setInstanceFollowRedirects(true);
                    // Any status other than 200, including a redirect HttpURLConnection did not
                    // follow, ends with a toast showing the code.
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        fail(ctx, "下载失败(" + code + ")");
                        return;
                    }

                    // 放到外部缓存目录，没有时退回内部缓存目录
                    File dir = ctx.getExternalCacheDir();
                    if (dir == null) dir = ctx.getCacheDir();
                    if (!dir.exists()) dir.mkdirs();
                    // A fixed file name means each download replaces the previous package.
                    File apk = new File(dir, "ikds_update.apk");
                    // 先删除旧的安装包
                    if (apk.exists()) apk.delete();

                    in = conn.getInputStream();
                    fos = new FileOutputStream(apk);
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at end of stream. A blocking stream returns 0 only for a
                    // zero-length buffer, so the loop condition ends at end of stream.
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                    }
                    // Closed and set to null before install so the file is complete on disk and
                    // the finally block skips it.
                    fos.flush();
                    fos.close();
                    fos = null;

                    install(ctx, apk);
                } catch (Throwable t) {
                    // getMessage can be null, which leaves the toast ending in "null".
                    fail(ctx, "下载失败：" + t.getMessage());
                } finally {
                    if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
                    if (in != null) try { in.close(); } catch (Throwable ignored) {}
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    // 拉起系统安装界面
    private static void install(Context ctx, File apk) {
        try {
            Uri uri;
            // FileProvider is found by reflection. A missing class, or an authority not declared
            // in the manifest, throws and is reported by the catch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Android 7.0+ 必须走 FileProvider，否则 file:// 暴露会被系统拦截
                uri = (Uri) Class.forName("androidx.core.content.FileProvider")
                        .getMethod("getUriForFile", Context.class, String.class, File.class)
                        .invoke(null, ctx, FILE_PROVIDER, apk);
            } else {
                uri = Uri.fromFile(apk);
            }
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the content URI.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(it);
        } catch (Throwable t) {
            fail(ctx, "无法打开安装界面：" + t.getMessage());
        }
    }

    /**
     * Posts the toast to the main thread because callers run on the download worker.
     */
    private static void fail(final Context ctx, final String msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                IkdsLiveManage.toast(ctx, msg);
            }
        });
    }

    // 标记该版本已提醒过
    public static void dismissVersion(int code) {
        // Uses the same keys as handleUpdate, so dismissing 105 suppresses prompts for 105 or
        // lower for 24 h, while 106 still prompts.
        try {
            Hawk.put(KEY_REMIND_CODE, code);
            Hawk.put(KEY_REMIND_TS, System.currentTimeMillis());
        } catch (Throwable ignored) {
        }
    }
}
