/*
 * Fetches an announcement text and overlays it as a scrolling line across the top of an activity.
 * attach runs the request on a new thread and drops empty or failed results. It then hands the
 * text to show through a Handler on the main looper, because views may only be changed there. show
 * builds a marquee TextView and adds it to the activity's content frame, pinned to the top.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** The server's announcement, scrolling along the top of the live screen. */
public class IkdsAnnounce {

    /**
     * Bound to the main looper so work posted from the fetch thread runs where views may be
     * changed.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Fetches the announcement off the main thread and shows it; nothing when the server has none. */
    public static void attach(final Activity activity) {
        if (activity == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts empty so that a null response or any thrown error falls through to the
                // isEmpty check, and nothing is shown.
                String text = "";
                try {
                    JSONObject r = Ikds.dispatch(new JSONObject().put("action", "announcement"));
                    if (r != null) text = r.optString("content", "").trim();
                } catch (Throwable ignored) {
                }
                if (TextUtils.isEmpty(text)) return;
                final String content = text;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        show(activity, content);
                    }
                });
            }
        }).start();
    }

    private static void show(Activity activity, String content) {
        try {
            // The activity can finish while the request runs, so this is checked on the main
            // thread just before the view is added.
            if (activity.isFinishing()) return;
            TextView tv = new TextView(activity);
            tv.setText(content);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setBackgroundColor(0x99000000);
            tv.setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6));
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A repeat limit of -1 scrolls the marquee without end. The marquee only moves while
            // the view is single-line and selected, and setSelected gives that without the view
            // taking D-pad focus.
            tv.setMarqueeRepeatLimit(-1);
            tv.setFocusable(false);
            tv.setSelected(true);
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(tv,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        } catch (Throwable ignored) {
        }
    }

    public static int dp(Context ctx, int v) {
        return IkdsHook.dp(ctx, v);
    }
}
