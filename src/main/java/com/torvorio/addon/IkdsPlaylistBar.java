/*
 * Wraps the live player's view and a playlist-label bar in a vertical LinearLayout, which takes
 * the player's old slot in its parent. attach polls on the main looper until tryAttach finds the
 * player view by reflection and rewires the tree. Each successful attach also starts a 2.5 s
 * refresh loop for its activity. Every bar is held weakly in BARS, and updateBars copies
 * IkdsHook.currentPlaylistLabel() into each bar that is still alive and drops the collected ones.
 * refreshAll schedules one such pass.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Shows the current playlist label as a focusable bar below the LivePlayActivity player.
 * Clicking the bar opens the playlist picker.
 */
public class IkdsPlaylistBar {
    /**
     * Weak references let bars of destroyed activities be collected, and updateBars removes the
     * cleared entries. Every access runs in a main-looper callback, so no locking is used.
     */
    private static final ArrayList<WeakReference<TextView>> BARS = new ArrayList<>();

    /**
     * Fixed view ids that tryAttach looks for to tell whether the player is already wrapped, so a
     * repeated attempt returns true instead of adding a second bar.
     */
    private static final int BAR_ID = 30777360;
    private static final int WRAP_ID = 30777361;

    public static void attach(final Activity act) {
        try {
            final Handler h = new Handler(Looper.getMainLooper());
            // Single-element arrays let the anonymous Runnable count its attempts and re-post
            // itself, since captured locals must be effectively final.
            final int[] tries = {0};
            final Runnable[] holder = new Runnable[1];
            holder[0] = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (act.isFinishing()) return;
                        // The first try runs after 1200 ms, then up to 11 retries follow 900 ms
                        // apart. The last attempt is at 1200 + 11 × 900 = 11100 ms, after which it
                        // gives up silently.
                        if (tryAttach(act)) return;
                        if (++tries[0] < 12) h.postDelayed(holder[0], 900);
                    } catch (Throwable ignored) {
                    }
                }
            };
            h.postDelayed(holder[0], 1200);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Posts one updateBars pass 600 ms later on the main looper, so callers on any thread can
     * request a relabel.
     */
    public static void refreshAll() {
        try {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBars();
                }
            }, 600);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads the public static liveData field of the player activity class, then its public
     * videoView field. Returns false while either is not ready, and any exception also gives false
     * so attach keeps retrying. Returns true once a bar exists or has just been added.
     */
    private static boolean tryAttach(final Activity act) {
        try {
            Class<?> cls = Class.forName("com.github.tvbox.osc.ui.activity.LivePlayActivity");
            Field staticFld = cls.getField("liveData");
            Object self = staticFld.get(null);
            if (self == null) return false;

            Field videoFld = self.getClass().getField("videoView");
            Object raw = videoFld.get(self);
            if (!(raw instanceof View)) return false;
            View playerView = (View) raw;
            ViewParent parent = playerView.getParent();
            if (!(parent instanceof ViewGroup)) return false;
            ViewGroup root = (ViewGroup) parent;

            // The player already sits in the wrapper, or its parent already holds a bar: report
            // success without touching the view tree.
            if (root.getId() == WRAP_ID) return true;
            if (root.findViewById(BAR_ID) != null) return true;

            final TextView bar = new TextView(act);
            bar.setId(BAR_ID);
            bar.setText(IkdsHook.currentPlaylistLabel());
            bar.setTextColor(0xFFFFFFFF);
            bar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            bar.setTypeface(Typeface.DEFAULT_BOLD);
            bar.setGravity(Gravity.CENTER);
            bar.setSingleLine(true);
            bar.setEllipsize(TextUtils.TruncateAt.END);
            final int hp = IkdsHook.dp(act, 16);
            bar.setPadding(hp, 0, hp, 0);
            bar.setFocusable(true);
            // The bar is reached by key focus. In touch mode a tap clicks it without first taking
            // focus.
            bar.setFocusableInTouchMode(false);
            bar.setClickable(true);
            applyBarStyle(act, bar, false);

            bar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean has) {
                    try {
                        // Restyles the bar and scales it up by 2% while focused, so the selected
                        // state stands out.
                        applyBarStyle(act, (TextView) v, has);
                        v.setScaleX(has ? 1.02f : 1f);
                        v.setScaleY(has ? 1.02f : 1f);
                    } catch (Throwable ignored) {
                    }
                }
            });
            bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IkdsHook.showPlaylistPicker(act);
                }
            });
            bar.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the ACTION_DOWN of ENTER becomes a click. Other keys return false, so
                    // default handling such as focus moves still runs.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        v.performClick();
                        return true;
                    }
                    return false;
                }
            });

            // The player's params and index are captured before removal so the wrapper can take
            // the same position and size.
            ViewGroup.LayoutParams oldLp = playerView.getLayoutParams();
            int index = root.indexOfChild(playerView);
            root.removeView(playerView);

            LinearLayout wrap = new LinearLayout(act);
            wrap.setId(WRAP_ID);
            wrap.setOrientation(LinearLayout.VERTICAL);
            // A height of 0 with weight 1 gives the player all the space left after the bar's
            // fixed 62dp plus its 8dp margin.
            wrap.addView(playerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

            LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, IkdsHook.dp(act, 62));
            barLp.topMargin = IkdsHook.dp(act, 8);
            wrap.addView(bar, barLp);

            // Only width, height and, for LinearLayout params, weight are copied to the wrapper.
            // With no old params it fills the parent.
            ViewGroup.LayoutParams rootLp;
            if (oldLp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams ol = (LinearLayout.LayoutParams) oldLp;
                rootLp = new LinearLayout.LayoutParams(ol.width, ol.height, ol.weight);
            } else if (oldLp != null) {
                rootLp = new LinearLayout.LayoutParams(oldLp.width, oldLp.height);
            } else {
                rootLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            root.addView(wrap, index, rootLp);
            // The bar is registered only after the wrapper is in the tree, so a failed attach
            // never reaches updateBars.
            BARS.add(new WeakReference<TextView>(bar));

            try {
                // Down from the player moves focus to the bar, and up from the bar goes back to
                // the player.
                playerView.setNextFocusDownId(BAR_ID);
                bar.setNextFocusUpId(playerView.getId());
            } catch (Throwable ignored) {
            }

            final Handler h = new Handler(Looper.getMainLooper());
            final Runnable[] tick = new Runnable[1];
            tick[0] = new Runnable() {
                @Override
                public void run() {
                    try {
                        // This loop stops once its activity finishes or is destroyed. Each pass
                        // still refreshes every registered bar, not only this activity's.
                        if (act.isFinishing() || act.isDestroyed()) return;
                        updateBars();
                        h.postDelayed(tick[0], 2500);
                    } catch (Throwable ignored) {
                    }
                }
            };
            h.postDelayed(tick[0], 2500);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Rebuilds a new top-to-bottom gradient with 8dp corners on each call, using a different
     * colour pair and a 2dp white stroke when focused. On the first call the bar has no layout
     * params yet, so the 62dp height step is skipped.
     */
    private static void applyBarStyle(Activity act, TextView bar, boolean focused) {
        try {
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    focused ? new int[]{0xFFFFC107, 0xFFFF9800} : new int[]{0xFFFFA726, 0xFFEF6C00});
            bg.setCornerRadius(IkdsHook.dp(act, 8));
            if (focused) bg.setStroke(IkdsHook.dp(act, 2), 0xFFFFFFFF);
            bar.setBackgroundDrawable(bg);
            bar.setTextColor(0xFFFFFFFF);
            final int newH = IkdsHook.dp(act, 62);
            ViewGroup.LayoutParams lp = bar.getLayoutParams();
            if (lp != null) {
                lp.height = newH;
                bar.setLayoutParams(lp);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks backwards so remove(i) never shifts entries not yet visited. setText is skipped when
     * the label already matches. A null label throws at contentEquals and ends the pass with no
     * changes.
     */
    private static void updateBars() {
        try {
            String label = IkdsHook.currentPlaylistLabel();
            for (int i = BARS.size() - 1; i >= 0; i--) {
                TextView bar = BARS.get(i).get();
                if (bar == null) {
                    BARS.remove(i);
                } else if (!label.contentEquals(bar.getText())) {
                    bar.setText(label);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
