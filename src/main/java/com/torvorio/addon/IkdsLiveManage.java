/*
 * Handles the live screen's manage menu by item position. Positions 0 and 3 open
 * IkdsManageActivity in "import" or "epg" mode, 1 shows the playlist picker, and 2 refreshes
 * remote sources on a background thread and toasts the result. toast() is package-visible and may
 * be called from any thread.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class IkdsLiveManage {

    /**
     * Positions other than 0-3 are ignored, as is a null activity.
     */
    public static void onItemClick(Activity liveActivity, int position) {
        if (liveActivity == null) return;
        switch (position) {
            case 0:
                openManagePage(liveActivity, "import");
                break;
            case 1:
                IkdsHook.showPlaylistPicker(liveActivity);
                break;
            case 2:
                refreshRemoteLists(liveActivity);
                break;
            case 3:
                openManagePage(liveActivity, "epg");
                break;
            default:
                break;
        }
    }

    private static void openManagePage(Activity liveActivity, String mode) {
        try {
            // Set before startActivity so the flag is in effect when the live activity pauses; it
            // is reset here only if the launch throws.
            IkdsHook.suppressPause = true;
            liveActivity.startActivity(
                    new Intent(liveActivity, IkdsManageActivity.class).putExtra("ikds_mode", mode));
        } catch (Throwable t) {
            IkdsHook.suppressPause = false;
            toast(liveActivity, "打开失败");
        }
    }

    /**
     * Runs Ikds.refreshRemoteSources on a new thread. A thrown error becomes a fixed failure
     * message, and either message is posted to the main thread for the toast.
     */
    private static void refreshRemoteLists(final Activity liveActivity) {
        toast(liveActivity, "正在刷新远程列表内容…");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String msg;
                try {
                    msg = Ikds.refreshRemoteSources();
                } catch (Throwable t) {
                    msg = "刷新失败，请检查网络后重试";
                }
                final String result = msg;
                main.post(new Runnable() {
                    public void run() {
                        toast(liveActivity, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Null or empty messages are skipped. The application context is passed instead of the
     * activity, or null if ctx is null. Off the main thread, the toast is posted to a new
     * main-looper handler, and errors in either path are swallowed.
     */
    static void toast(final Context ctx, final String msg) {
        try {
            if (TextUtils.isEmpty(msg)) return;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(
                    ctx != null ? ctx.getApplicationContext() : null, msg, Toast.LENGTH_LONG)
                    .show();
            } else {
                // 非主线程时切回主线程再显示
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        try {
                            Toast.makeText(
                                ctx != null ? ctx.getApplicationContext() : null,
                                msg, Toast.LENGTH_LONG).show();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }
}
