/*
 * Startup and live-page hooks for the live-play app, plus TV-remote dialogs built by hand.
 * beforeLoadSource and onLivePlayCreated start the local server, ensure the builtin sources exist,
 * apply Hawk preference defaults and one-time migrations, and launch playlist sync, EPG binding
 * and update checks. Reflection helpers copy Hawk values and the current login token into the
 * settings panel's checkboxes and item titles. The playlist picker, delete confirmation, update
 * and exit dialogs share one panel style built from dp, matchWrap, makeDialogButton and
 * dialogButtonBg. Every step sits in its own catch-Throwable, so one failing hook never stops the
 * rest or reaches the caller.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.tvbox.osc.bean.AddressItem;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

public class IkdsHook {
    /**
     * Written only by showUpdateDialog: set just before the dialog shows, and cleared by its
     * dismiss listener or when building the dialog throws. It is volatile so isUpdateShowing sees
     * the latest value from any thread.
     */
    private static volatile boolean updateShowing = false;
    public static boolean isUpdateShowing() { return updateShowing; }
    public static volatile boolean suppressPause = false;

    /* ================= 启动初始化 ================= */

    public static void beforeLoadSource(Activity activity) {
        // Each step below has its own try, so a failure in one never skips the later steps. A null
        // activity skips only the local server start, because the store directory comes from
        // activity.getDir.
        if (activity != null) { try {
                IkdsLocalServer.setStoreDir(activity.getDir("ikds_pl", Context.MODE_PRIVATE));
                IkdsLocalServer.start();
            } catch (Throwable ignored) {} }
        try { Ikds.repairLocalSource(); }           catch (Throwable ignored) {}
        try { Ikds.ensureBuiltinSources(); }        catch (Throwable ignored) {}
        try {
            // One-time migration guarded by ikds_scale_init. If play_scale is missing, Hawk
            // returns the default 3, which is then rewritten to 0. The flag is set afterwards
            // whatever the outcome, so a 3 the user chooses later is kept.
            Object si = Hawk.get("ikds_scale_init", Boolean.FALSE);
            // A stored value that is not a Boolean counts as "not migrated yet", so the migration
            // runs again.
            if (!(si instanceof Boolean) || !((Boolean) si).booleanValue()) {
                Object ps = Hawk.get("play_scale", Integer.valueOf(3));
                if (ps instanceof Integer && ((Integer) ps).intValue() == 3) {
                    Hawk.put("play_scale", Integer.valueOf(0));
                }
                Hawk.put("ikds_scale_init", Boolean.TRUE);
            }
        } catch (Throwable ignored) {}
        /* 主题：一次性迁移，theme_select 为 3 时改回 0 */
        try {
            // Same pattern as the play_scale migration, with its own flag. Here the default is 0,
            // so a missing theme_select is left untouched; only a stored 3 is reset.
            Object ti = Hawk.get("ikds_theme_v11", Boolean.FALSE);
            if (!(ti instanceof Boolean) || !((Boolean) ti).booleanValue()) {
                Object ts = Hawk.get("theme_select", Integer.valueOf(0));
                if (ts instanceof Integer && ((Integer) ts).intValue() == 3) {
                    Hawk.put("theme_select", Integer.valueOf(0));
                }
                Hawk.put("ikds_theme_v11", Boolean.TRUE);
            }
        } catch (Throwable ignored) {}
        try {
            // Unlike the flagged migrations, these puts run on every call. They overwrite whatever
            // values were stored before.
            Hawk.put("live_connect_timeout", 4);
            /* 以下设置默认置为 false */
            Hawk.put(" Close_epg", false);
            Hawk.put(" hide_number", false);
            Hawk.put(" Eye_Protection_Mode", false);
            Hawk.put(" Playback_ID", false);
            /* 分段缓存打开 */
            Hawk.put("Time_shift_on", true);
            /* 不显示收藏列表：首次运行强制生效一次 */
            if (!Hawk.contains("ikds_favor_v8")) {
                // Runs only while the marker ikds_favor_v8 is absent, so hide_favor is forced true
                // once. After that the user's own toggle persists.
                Hawk.put(" hide_favor", true);
                Hawk.put("ikds_favor_v8", true);
            }
        } catch (Throwable ignored) {}
        /* 登录后进入：最多等待 3.5 秒让播放列表同步完成 */
        try {
            // Runs only when the launching intent carries ikds_from_login=true.
            if (activity != null && activity.getIntent() != null
                    && activity.getIntent().getBooleanExtra("ikds_from_login", false)) {
                // The sync runs on a worker thread, and the calling thread waits at most 3500 ms
                // for it. If the sync takes longer, startup continues while the sync goes on in
                // the background.
                Thread t = new Thread(new Runnable() { public void run() {
                    try { IkdsLocalServer.start(); Ikds.syncUserPlaylists(); } catch (Throwable ignored) {}
                } });
                t.start();
                // An interrupt simply ends the wait early; the worker thread keeps running.
                try { t.join(3500); } catch (InterruptedException ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /* ================= 直播管理 ================= */

    public static void onLiveManageClick(Activity activity, int index) {
        // Errors from the delegate are swallowed so a failing item click never crashes the caller.
        try { IkdsLiveManage.onItemClick(activity, index); } catch (Throwable ignored) {}
    }

    /* ================= 设置面板：同步 HawkConfig 到勾选 ================= */

    public static void initSettingState(Object controller) {
        // Walks reflectively: public field "activity" of the given object, then field "settingGroups" of that, which
        // must be a List of groups. Any missing link or non-list value ends the method silently,
        // leaving every checkbox as it was.
        if (controller == null) return;
        try {
            Object liveActivity = controller.getClass().getField("activity").get(controller);
            if (liveActivity == null) return;
            Object list = liveActivity.getClass().getField("settingGroups").get(liveActivity);
            if (!(list instanceof List)) return;
            List<?> groups = (List<?>) list;
            // Each call copies one Hawk boolean into one checkbox, with the default used when the
            // key is missing. Example: with no stored live_show_time the default FALSE leaves it
            // unchecked; with no stored Hide_channel_logo the default TRUE checks it.
            setState(groups, "显示设置", "显示时间", "live_show_time", Boolean.FALSE);
            setState(groups, "显示设置", "显示网速", "live_show_net_speed", Boolean.FALSE);
            /* 隐藏频道图标 */
            setState(groups, "显示设置", "列表图标", "Hide_channel_logo", Boolean.TRUE);
            /* 隐藏底部图标 */
            setState(groups, "显示设置", "底部图标", "Hide_bottom_logo", Boolean.TRUE);
            /* 不显示收藏列表：状态反映 hide_favor */
            setState(groups, "显示设置", "关闭收藏", " hide_favor", Boolean.FALSE);
            setState(groups, "其他设置", "关闭密码", "live_skip_password", Boolean.FALSE);
            setState(groups, "其他设置", "开机自启", "boot_start", Boolean.FALSE);
        } catch (Throwable ignored) {}
    }

    /**
     * Finds the first group whose getGroupName equals group, then calls setItemSelected on every
     * item in it whose getItemName text equals item. A stored value that is not a Boolean counts
     * as false. A group whose reflective calls throw is skipped, and the search moves on to the
     * next group.
     */
    @SuppressWarnings("unchecked")
    private static void setState(List<?> groups, String group, String item, String key, Boolean def) {
        try {
            for (Object g : groups) {
                try {
                    Object gn = g.getClass().getMethod("getGroupName").invoke(g);
                    if (!group.equals(gn)) continue;
                    Object items = g.getClass().getMethod("getLiveSettingItems").invoke(g);
                    // A matching group without a List of items ends the whole search; later groups
                    // with the same name are not tried.
                    if (!(items instanceof List)) return;
                    for (Object it : (List<?>) items) {
                        try {
                            Object n = it.getClass().getMethod("getItemName").invoke(it);
                            if (n != null && item.equals(n.toString())) {
                                Object v = Hawk.get(key, def);
                                boolean sel = (v instanceof Boolean) && ((Boolean) v).booleanValue();
                                it.getClass().getMethod("setItemSelected", boolean.class).invoke(it, Boolean.valueOf(sel));
                            }
                        } catch (Throwable ignored) {}
                    }
                    // Stops after the first matching group, even when no item in it matched, so a
                    // second group with the same name is never touched.
                    return;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /* ================= 注册登录（设置面板“注册登录”分组点击入口） ================= */

    /* position: 0=注册, 1=登录, 2=退出 */
    public static void onAccountClick(Activity activity, int position) {
        // Position 0 opens the login screen in register mode via the ikds_register extra, 1 opens
        // it plainly, and 2 logs out. Any other position does nothing.
        if (activity == null) return;
        try {
            if (position == 0) {
                activity.startActivity(new Intent(activity, IkdsLoginActivity.class).putExtra("ikds_register", true));
            } else if (position == 1) {
                activity.startActivity(new Intent(activity, IkdsLoginActivity.class));
            } else if (position == 2) {
                logout(activity);
            }
        } catch (Throwable ignored) {}
    }

    /** “登录账号”那条该显示什么：未登录=登录账号，已登录=已登录。每次按当前 token 算。 */
    public static String loginItemLabel() {
        // A null or empty token gives "登录账号", otherwise "已登录". If reading the token throws, the
        // not-logged-in label is used.
        try { return TextUtils.isEmpty(Ikds.token()) ? "登录账号" : "已登录"; }
        catch (Throwable ignored) { return "登录账号"; }
    }

    /** 把“注册登录”分组里登录那条的标题同步成当前状态（未登录↔已登录）。 */
    public static void updateLoginLabel() {
        // Reads field "settingGroups" of the object from Ikds.getLivePlayActivity and scans the "注册登录" groups.
        // It renames the item at index 1, plus any item whose name starts with either label, so
        // the title flips both ways. Example: after login, "登录账号" at index 1 becomes "已登录".
        try {
            Object liveActivity = Ikds.getLivePlayActivity();
            if (liveActivity == null) return;
            Object list = liveActivity.getClass().getField("settingGroups").get(liveActivity);
            if (!(list instanceof List)) return;
            String label = loginItemLabel();
            for (Object group : (List<?>) list) {
                try {
                    Object gn = group.getClass().getMethod("getGroupName").invoke(group);
                    if (!"注册登录".equals(gn)) continue;
                    Object items = group.getClass().getMethod("getLiveSettingItems").invoke(group);
                    if (!(items instanceof List)) continue;
                    List<?> it = (List<?>) items;
                    for (int i = 0; i < it.size(); i++) {
                        try {
                            Object item = it.get(i);
                            Object n = item.getClass().getMethod("getItemName").invoke(item);
                            // An item with a null name is skipped, even when it sits at index 1.
                            if (n == null) continue;
                            String s = n.toString();
                            if (i == 1 || s.startsWith("登录账号") || s.startsWith("已登录")) {
                                item.getClass().getMethod("setItemName", String.class).invoke(item, label);
                            }
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /** 「退出」：清掉登录信息、同步哈希和已同步的播放列表，然后 toast。 */
    private static void logout(final Activity activity) {
        // With no token, only a toast is shown and nothing is cleared. The login clear and the
        // source removal sit in separate try blocks, so a failure in the first still runs the
        // second. The success toast is shown either way.
        if (TextUtils.isEmpty(Ikds.token())) { IkdsLiveManage.toast(activity, "当前尚未登录账号"); return; }
        /* 1) 清登录信息 + 同步哈希 */
        try { Ikds.clearLogin(); Hawk.delete("ikds_sync_hash"); } catch (Throwable ignored) {}
        /* 2) 删掉已同步的列表 + 清本地服务存储 */
        try { Ikds.removeSyncedSources(); IkdsLocalServer.clear(); } catch (Throwable ignored) {}
        IkdsLiveManage.toast(activity, "已退出账号，已清除同步的播放列表");
    }

    /* ================= 播放列表芯片文本 ================= */

    public static String currentPlaylistLabel() {
        // Example: if the current URL maps to the source name "A", the chip reads "播放列表: A". An
        // empty or missing name, or any error, gives the bare "播放列表".
        try {
            String urlLabel = Ikds.sourceNameFor(Ikds.currentLiveUrl());
            if (TextUtils.isEmpty(urlLabel)) return "播放列表";
            return "播放列表: " + urlLabel;
        } catch (Throwable e) { return "播放列表"; }
    }

    /* ================= 左上角芯片：选播放列表 ================= */

    public static void showPlaylistPicker(final Activity activity) {
        try {
            // Both closed-page checks run before any view is built, so a dialog is never attached
            // to an activity that is finishing or destroyed.
            if (activity == null) { IkdsLiveManage.toast(null, "错误: activity为null"); return; }
            if (activity.isFinishing() || activity.isDestroyed()) { IkdsLiveManage.toast(activity, "错误: 页面已关闭"); return; }

            // Builds names and urls as parallel lists; index i in one always matches index i in
            // the other, because both are added in the same step.
            List<?> allItems = Ikds.liveUrlList();
            if (allItems == null || allItems.isEmpty()) {
                IkdsLiveManage.toast(activity, "暂无播放列表，请先在 直播管理→导入列表 中导入");
                return;
            }

            /* ===== 第一阶段：准备数据 ===== */
            final ArrayList<String> names  = new ArrayList<String>();
            final ArrayList<String> urls   = new ArrayList<String>();
            final int selectedIdx;
            {
                String curr = Ikds.currentLiveUrl();
                int sel = -1;
                // Entries with an empty URL are skipped, a missing name falls back to the URL, and
                // an entry that is not an AddressItem fails the cast and is skipped. If the
                // current URL appears more than once, the last match wins. Example: [A(u1), B(""),
                // C(u1)] with current u1 gives names [A, C] and a selected index of 1.
                for (Object o : allItems) {
                    try {
                        AddressItem it = (AddressItem) o;
                        String u = it.getLiveUrl();
                        if (TextUtils.isEmpty(u)) continue;
                        String n = it.getLiveUrlName();
                        if (TextUtils.isEmpty(n)) n = u;
                        names.add(n);
                        urls.add(u);
                        if (u.equals(curr)) sel = names.size() - 1;
                    } catch (Throwable ignored) {}
                }
                selectedIdx = sel;
            }
            // This can happen even when the source list was non-empty, if every entry was skipped;
            // the toast reports the raw entry count.
            if (names.isEmpty()) {
                IkdsLiveManage.toast(activity, "暂无可用播放列表(共" + allItems.size() + "项但URL无效)");
                return;
            }

            /* ===== 第二阶段：手工构建弹窗 ===== */
            final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            FrameLayout root = new FrameLayout(activity);
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable pbg = new GradientDrawable();
            pbg.setColor(0xF20B1C29); pbg.setCornerRadius(dp(activity, 14));
            panel.setBackgroundDrawable(pbg);
            int pad = dp(activity, 12);
            panel.setPadding(pad, pad, pad, pad);

            TextView title = new TextView(activity);
            title.setText("\u25E4 选择播放列表 \u25E2");
            title.setTextColor(0xFF35E4FF);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            panel.addView(title, matchWrap(activity, dp(activity, 2)));

            /* 列表：ScrollView 包裹，高度最多占屏幕 60%，过多可滚 */
            ScrollView scroller = new ScrollView(activity);
            scroller.setFillViewport(true); scroller.setVerticalScrollBarEnabled(true);
            LinearLayout colV = new LinearLayout(activity);
            colV.setOrientation(LinearLayout.VERTICAL);
            scroller.addView(colV);
            LinearLayout.LayoutParams sp = matchWrap(activity, dp(activity, 6));
            int sh = activity.getResources().getDisplayMetrics().heightPixels;
            // Height is min(43dp × rows + 4dp, 60% of the screen height in pixels). Example at
            // density 2 on a 1080 px tall screen: 5 rows give 438 against 648, so 438; 20 rows
            // give 1728 against 648, so the list is capped at 648 and scrolls.
            sp.height = Math.min(dp(activity, 43) * names.size() + dp(activity, 4), (int)(sh * 0.60));
            panel.addView(scroller, sp);

            // Row view ids are ROW_ID_BASE + index and delete-button ids are DEL_ID_BASE + index. The two
            // ranges stay apart while there are fewer than 0x2000 rows, which the focus links
            // below rely on to find the right target.
            final int ROW_ID_BASE = 0x01D5B000;
            final int DEL_ID_BASE = 0x01D5D000;

            /* 哪些行是可删的（内置列表无删除按钮） */
            final ArrayList<Integer> delRows = new ArrayList<Integer>();
            // delRows holds, in ascending order, the row indexes of the non-builtin URLs;
            // nearestDelIndex uses it to link delete buttons vertically.
            for (int i = 0; i < urls.size(); i++)
                if (!Ikds.isBuiltinSource(urls.get(i))) delRows.add(Integer.valueOf(i));

            for (int ri = 0; ri < names.size(); ri++) {
                final int idx = ri;
                final String name = names.get(idx);
                // Only the row whose URL matched the current live URL is marked current; when
                // nothing matched, selectedIdx is -1 and no row is.
                final boolean isCurrent = (idx == selectedIdx);
                LinearLayout rowWrap = new LinearLayout(activity);
                rowWrap.setOrientation(LinearLayout.HORIZONTAL);
                rowWrap.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams rwLp = matchWrap(activity, dp(activity, 3));
                rwLp.height = dp(activity, 40);
                colV.addView(rowWrap, rwLp);

                final TextView row = new TextView(activity);
                final int RID = ROW_ID_BASE + idx;
                row.setId(RID);
                // A check mark prefixes the current row and a triangle prefixes the others; the
                // name is cut to one line with an ellipsis.
                row.setText((isCurrent ? "\u2713  " : "\u25B8  ") + name);
                row.setTextColor(isCurrent ? 0xFF4DE6FF : 0xFFFFFFFF);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setSingleLine(true);
                row.setEllipsize(android.text.TextUtils.TruncateAt.END);
                row.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
                // The row is focusable only outside touch mode, so the D-pad moves focus onto it
                // while a touch activates it with a single tap.
                row.setFocusable(true); row.setFocusableInTouchMode(false);
                /* 上下只找相邻行 */
                if (idx > 0) row.setNextFocusUpId(RID - 1);
                // Up and down are linked only to the neighbouring rows. The first row has no up
                // link and the last row no down link, so the default focus search applies at the
                // two ends.
                if (idx < names.size() - 1) row.setNextFocusDownId(RID + 1);
                LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(dp(activity, 296), ViewGroup.LayoutParams.MATCH_PARENT);
                rowWrap.addView(row, nLp);
                // Draws the initial unfocused style, outlined if this is the current row. The
                // focus listener then redraws the row each time focus enters or leaves it.
                applyRowStyle(row, false, isCurrent);
                row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override public void onFocusChange(View v, boolean hasFocus) { applyRowStyle(row, hasFocus, isCurrent); }
                });
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The picker is closed first, then the choice is stored in live_url before
                        // the source reload and the refresh of all playlist bars.
                        try { dialog.dismiss(); } catch (Throwable ignored) {}
                        try {
                            String chosen = urls.get(idx);
                            Hawk.put("live_url", chosen);
                            Ikds.reloadCurrentSource(chosen);
                            IkdsLiveManage.toast(activity, "正在切换播放列表…");
                            IkdsPlaylistBar.refreshAll();
                        } catch (Throwable ignored) {}
                    }
                });
                row.setOnKeyListener(new View.OnKeyListener() {
                    @Override public boolean onKey(View v, int kc, KeyEvent ev) {
                        // Only the key-down of Enter is consumed, as a click; every other key
                        // returns false so D-pad navigation keeps working.
                        if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                        if (kc == KeyEvent.KEYCODE_ENTER) { row.performClick(); return true; }
                        return false;
                    }
                });

                /* 非内置列表带删除按钮 */
                if (!Ikds.isBuiltinSource(urls.get(idx))) {
                // Builtin sources never get this button, so they cannot be deleted from the
                // picker.
                final String delUrl = urls.get(idx);
                final TextView delBtn = makeDialogButton(activity, "删除", true, true);
                int DID = DEL_ID_BASE + idx;
                delBtn.setId(DID);
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(dp(activity, 46), dp(activity, 26));
                dlp.leftMargin = dp(activity, 6);
                rowWrap.addView(delBtn, dlp);
                // Pressing right on a name moves to its delete button, and left from the button
                // comes back.
                row.setNextFocusRightId(DID);
                delBtn.setNextFocusLeftId(RID);
                /* 锁定在删除按钮之间上下跳转 */
                delBtn.setNextFocusRightId(DID);
                // Up and down on a delete button jump to the nearest deletable row's button,
                // skipping builtin rows; at either end focus stays put. Example: delRows [0, 2, 3]
                // at row 2 links up to 0 and down to 3; at row 3 the down link is the button
                // itself.
                int dup = nearestDelIndex(delRows, idx, -1);
                int ddn = nearestDelIndex(delRows, idx, +1);
                if (dup >= 0) delBtn.setNextFocusUpId(DEL_ID_BASE + dup); else delBtn.setNextFocusUpId(DID);
                if (ddn >= 0) delBtn.setNextFocusDownId(DEL_ID_BASE + ddn); else delBtn.setNextFocusDownId(DID);
                delBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { confirmDelete(activity, dialog, name, delUrl); }
                });
                delBtn.setOnKeyListener(new View.OnKeyListener() {
                    @Override public boolean onKey(View v, int kc, KeyEvent ev) {
                        if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                        if (kc == KeyEvent.KEYCODE_ENTER) { delBtn.performClick(); return true; }
                        return false;  /* 不拦截上下键，让聚焦能垂直流转 */
                    }
                });
                } else {
                    /* 内置行：右方向锁定在自身，右侧留空占位与可删行对齐 */
                    row.setNextFocusRightId(RID);
                    // The empty 52dp spacer equals the 46dp delete button plus its 6dp margin, so
                    // builtin names line up with deletable ones.
                    rowWrap.addView(new TextView(activity), new LinearLayout.LayoutParams(dp(activity, 52), dp(activity, 1)));
                }

                /* 当前选中行抢焦点 */
                if (isCurrent) { scroller.post(new Runnable() { public void run() { row.requestFocus(); } }); }
            }
            // The panel is a fixed 380dp wide and centred in a full-screen FrameLayout.
            FrameLayout.LayoutParams pLp = new FrameLayout.LayoutParams(dp(activity, 380), ViewGroup.LayoutParams.WRAP_CONTENT);
            pLp.gravity = Gravity.CENTER;
            root.addView(panel, pLp);
            dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x99000000));
            } catch (Throwable ignored) {}
            // Touching outside the panel closes the picker without changing anything.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            IkdsLiveManage.toast(activity, "播放列表(" + names.size() + "个)，请选择");
        } catch (Throwable e) {
            // Errors are logged, and the user gets a toast with the message only while the
            // activity is still alive.
            try { Log.e("Ikds", "showPlaylistPicker error", e); if (activity != null && !activity.isFinishing()) IkdsLiveManage.toast(activity, "打开失败: " + e.getMessage()); } catch (Throwable x) {}
        }
    }

    /** 找 delRows 中 cur 行上/下方向第一个可删行的行下标；none → -1 */
    private static int nearestDelIndex(ArrayList<Integer> delRows, int cur, int dir) {
        // Linear search for cur's position in delRows, then a step of dir (-1 or +1) from there.
        // It returns the neighbour's row index, not its position. It returns -1 when cur is not
        // deletable or the step falls off either end.
        for (int i = 0; i < delRows.size(); i++) {
            if (delRows.get(i).intValue() == cur) {
                int n = i + dir;
                return (n >= 0 && n < delRows.size()) ? delRows.get(n).intValue() : -1;
            }
        }
        return -1;
    }

    /** 删除二次确认 */
    private static void confirmDelete(final Activity activity, final Dialog listDialog,
                                      final String delName, final String delUrl) {
        // Shown on top of the picker. Cancel closes only this dialog. Delete closes it, deletes
        // the source, reports the result, and then also closes the picker, whose rows no longer
        // match the source list.
        try {
            final Dialog confirm = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(0xF20B1C29);
            bg.setCornerRadius(dp(activity, 14));
            panel.setBackgroundDrawable(bg);
            int pad = dp(activity, 16);
            panel.setPadding(pad, pad, pad, pad);

            TextView t = new TextView(activity);
            t.setText("确定删除播放列表？\n" + delName);
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            t.setGravity(Gravity.CENTER);
            panel.addView(t, matchWrap(activity, dp(activity, 2)));

            /* 按钮：居中 */
            LinearLayout btnRow = new LinearLayout(activity);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);
            btnRow.setGravity(Gravity.CENTER);
            final TextView btnCancel = makeDialogButton(activity, "取消", false);
            final TextView btnOk = makeDialogButton(activity, "删除", true);
            int bw = dp(activity, 110), bh = dp(activity, 38);
            LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(bw, bh);
            lpc.rightMargin = dp(activity, 12);
            LinearLayout.LayoutParams lpo = new LinearLayout.LayoutParams(bw, bh);
            btnRow.addView(btnCancel, lpc);
            btnRow.addView(btnOk, lpo);
            panel.addView(btnRow, matchWrap(activity, dp(activity, 12)));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { confirm.dismiss(); } catch (Throwable ignored) {}
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    try { confirm.dismiss(); } catch (Throwable ignored) {}
                    boolean ok = false;
                    // A thrown exception is reported the same way as a false result: "删除失败".
                    try { ok = Ikds.deleteLiveSource(delUrl); } catch (Throwable ignored) {}
                    IkdsLiveManage.toast(activity, ok ? "已删除: " + delName : "删除失败");
                    try { listDialog.dismiss(); } catch (Throwable ignored) {}
                }
            });
            // Focus starts on Cancel, so pressing Enter straight away cancels rather than deletes.
            btnCancel.requestFocus();
            android.widget.FrameLayout.LayoutParams plp =
                    new android.widget.FrameLayout.LayoutParams(dp(activity, 320), ViewGroup.LayoutParams.WRAP_CONTENT);
            plp.gravity = Gravity.CENTER;
            root.addView(panel, plp);
            confirm.setContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                if (confirm.getWindow() != null)
                    confirm.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x99000000));
            } catch (Throwable ignored) {}
            confirm.setCanceledOnTouchOutside(true);
            confirm.show();
        } catch (Throwable e) {
            try { IkdsLiveManage.toast(activity, "打开失败: " + e.getMessage()); } catch (Throwable x) {}
        }
    }

    /* ===== 观众端版本更新提示 ===== */

    private static TextView makeDialogButton(final Activity activity, String text, final boolean accent) {
        // Convenience overload for full-size buttons.
        return makeDialogButton(activity, text, accent, false);
    }
    private static TextView makeDialogButton(final Activity activity, String text, final boolean accent, final boolean small) {
        TextView b = new TextView(activity);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        // Small buttons use 11sp text and 6dp corners; full-size ones use 15sp and 10dp.
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, small ? 11 : 15);
        b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setFocusable(true);
        b.setFocusableInTouchMode(false);
        b.setBackgroundDrawable(dialogButtonBg(activity, accent, false, small));
        // On focus the button scales to 1.06 and gets a fresh background with the focused colours
        // and stroke; losing focus restores scale 1.0 and the plain background.
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) {
                v.setScaleX(has ? 1.06f : 1.0f);
                v.setScaleY(has ? 1.06f : 1.0f);
                try { v.setBackgroundDrawable(dialogButtonBg(activity, accent, has, small)); } catch (Throwable ignored) {}
            }
        });
        return b;
    }
    private static android.graphics.drawable.GradientDrawable dialogButtonBg(Activity activity, boolean accent, boolean focused) {
        return dialogButtonBg(activity, accent, focused, false);
    }
    /**
     * Picks one of four two-colour vertical gradients from accent and focused. Focused backgrounds
     * also get a 2dp white stroke.
     */
    private static android.graphics.drawable.GradientDrawable dialogButtonBg(Activity activity, boolean accent, boolean focused, boolean small) {
        int[] cols;
        if (accent) cols = focused ? new int[]{0xFFFF5252, 0xFFD32F2F} : new int[]{0xFFE53935, 0xFFB71C1C};
        else cols = focused ? new int[]{0xFF17E0FF, 0xFF00B8E6} : new int[]{0xFF35E4FF, 0xFF0090B8};
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, cols);
        gd.setCornerRadius(dp(activity, small ? 6 : 10));
        if (focused) gd.setStroke(dp(activity, 2), 0xFFFFFFFF);
        return gd;
    }

    /**
     * When force is true there is no "稍后再说" button, and neither the back key nor an outside touch
     * closes the dialog, so "立即更新" is the only way out.
     */
    public static void showUpdateDialog(final Activity activity, String title, String verName,
                                        String notes, String url, boolean force, int versionCode) {
        try {
            // Returns before touching updateShowing, so the flag stays false when no dialog is
            // shown.
            if (activity == null || activity.isFinishing()) return;
            final Dialog d = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(0xF20B1C29); bg.setCornerRadius(dp(activity, 14));
            panel.setBackgroundDrawable(bg);
            int pad = dp(activity, 18);
            panel.setPadding(pad, pad, pad, pad);

            TextView t = new TextView(activity);
            t.setText("\u25E4 " + (TextUtils.isEmpty(title) ? "发现新版本" : title) + " \u25E2");
            t.setTextColor(0xFF35E4FF);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            t.setGravity(Gravity.CENTER);
            panel.addView(t, matchWrap(activity, dp(activity, 2)));

            // The version line is added only when verName is non-empty; the title and notes fall
            // back to fixed texts instead.
            if (!TextUtils.isEmpty(verName)) {
                TextView v = new TextView(activity);
                v.setText("最新版本：v" + verName);
                v.setTextColor(0xFF4DE6FF);
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                v.setGravity(Gravity.CENTER);
                panel.addView(v, matchWrap(activity, dp(activity, 6)));
            }

            TextView note = new TextView(activity);
            note.setText(TextUtils.isEmpty(notes) ? "发现可用更新，建议升级到最新版本。" : notes);
            note.setTextColor(0xFFFFFFFF);
            note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            panel.addView(note, matchWrap(activity, dp(activity, 8)));

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            int bw = dp(activity, 120), bh = dp(activity, 38);
            final TextView btnGo = makeDialogButton(activity, "立即更新", false);
            row.addView(btnGo, new LinearLayout.LayoutParams(bw, bh));
            if (!force) {
                final TextView btnLater = makeDialogButton(activity, "稍后再说", false);
                LinearLayout.LayoutParams lpl = new LinearLayout.LayoutParams(bw, bh);
                lpl.leftMargin = dp(activity, 12);
                row.addView(btnLater, lpl);
                // "稍后再说" first tells IkdsUpdate to dismiss version versionCode, then closes the dialog.
                btnLater.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try { IkdsUpdate.dismissVersion(versionCode); } catch (Throwable ignored) {}
                        try { d.dismiss(); } catch (Throwable ignored) {}
                    }
                });
            }
            panel.addView(row, matchWrap(activity, dp(activity, 14)));
            btnGo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try { d.dismiss(); } catch (Throwable ignored) {}
                    // The dialog is closed before the download starts, so its dismiss listener has
                    // already cleared updateShowing.
                    try { IkdsUpdate.downloadAndInstall(activity, url); } catch (Throwable ignored) {}
                }
            });
            btnGo.requestFocus();

            android.widget.FrameLayout.LayoutParams plp =
                    new android.widget.FrameLayout.LayoutParams(dp(activity, 340), ViewGroup.LayoutParams.WRAP_CONTENT);
            plp.gravity = Gravity.CENTER;
            root.addView(panel, plp);
            d.setContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                if (d.getWindow() != null)
                    d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0x99000000));
            } catch (Throwable ignored) {}
            // Cancelling also goes through dismiss, so the listener below clears the flag on every
            // way of closing.
            d.setCancelable(!force);  /* dismiss 才清标志 */
            d.setCanceledOnTouchOutside(!force);
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dif) { updateShowing = false; }
            });
            // Set before show so isUpdateShowing is already true while the dialog is up. If show
            // or any earlier step throws, the catch resets the flag.
            updateShowing = true;
            d.show();
        } catch (Throwable e) {
            updateShowing = false;
            try { Log.e("Ikds", "showUpdateDialog error", e); } catch (Throwable x) {}
        }
    }

    /* ===== 列表行样式：聚焦 / 当前 / 普通 ===== */
    private static void applyRowStyle(TextView row, boolean on, boolean current) {
        // Focused rows get the bright gradient with dark text. Unfocused rows get the faint
        // gradient, plus a 1dp outline and the highlight text colour when current. Style 1 (bold)
        // applies when focused or current, 0 otherwise.
        try {
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                on ? new int[]{0xFF00B8E6, 0xFF17E0FF} : new int[]{0x33FFFFFF, 0x1AFFFFFF});
            bg.setCornerRadius(dp(row.getContext(), 6));
            if (!on && current) bg.setStroke(dp(row.getContext(), 1), 0xFF4DE6FF);
            row.setBackgroundDrawable(bg);
            row.setTextColor(on ? 0xFF101418 : (current ? 0xFF4DE6FF : 0xFFFFFFFF));
            row.setTypeface(android.graphics.Typeface.DEFAULT_BOLD, (on || current) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        } catch (Throwable ignored) {}
    }

    /* ===== 退出确认弹窗（屏幕中央） ===== */
    public static void showExitDialog(final Activity activity) {
        try {
            if (activity == null || activity.isFinishing()) return;
            final Dialog d = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setGravity(Gravity.CENTER_HORIZONTAL);
            /* 半透明深底，带描边 */
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(0xF5141B26);
            bg.setCornerRadius(dp(activity, 14));
            bg.setStroke(dp(activity, 1), 0x55FFFFFF);
            panel.setBackgroundDrawable(bg);
            int pad = dp(activity, 18);
            panel.setPadding(pad, pad, pad, dp(activity, 12));

            /* 顶部：左二维码 + 右竖直按钮 */
            LinearLayout topRow = new LinearLayout(activity);
            topRow.setOrientation(LinearLayout.HORIZONTAL);
            topRow.setGravity(Gravity.CENTER_VERTICAL);

            /* 左:二维码 drawable/ikds_qr，缺失留空 */
            LinearLayout qrCol = new LinearLayout(activity);
            qrCol.setOrientation(LinearLayout.VERTICAL);
            qrCol.setGravity(Gravity.CENTER_HORIZONTAL);
            final ImageView qr = new ImageView(activity);
            try {
                // The QR drawable is looked up by name at runtime; getIdentifier returns 0 when it
                // is absent, and the image then stays empty.
                int qid = activity.getResources().getIdentifier("ikds_qr", "drawable", activity.getPackageName());
                if (qid != 0) qr.setImageResource(qid);
            } catch (Throwable ignored) {}
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            android.graphics.drawable.GradientDrawable qbg = new android.graphics.drawable.GradientDrawable();
            qbg.setColor(0xFFFFFFFF); qbg.setCornerRadius(dp(activity, 6));
            qr.setBackgroundDrawable(qbg);
            int qp = dp(activity, 4);
            qr.setPadding(qp, qp, qp, qp);
            qrCol.addView(qr, new LinearLayout.LayoutParams(dp(activity, 136), dp(activity, 136)));
            TextView qrTip = new TextView(activity);
            qrTip.setText("扫码获取更多免费的信息");
            qrTip.setTextColor(0xFFFFFFFF);
            qrTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            qrTip.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams qtlp = matchWrap(activity, dp(activity, 6));
            qtlp.width = dp(activity, 150);
            qrCol.addView(qrTip, qtlp);
            topRow.addView(qrCol);

            /* 右:竖向 3 按钮（软件设置/再看一会/退出软件），从上→下 */
            LinearLayout btnCol = new LinearLayout(activity);
            btnCol.setOrientation(LinearLayout.VERTICAL);
            btnCol.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams bclp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bclp.leftMargin = dp(activity, 28);
            topRow.addView(btnCol, bclp);
            addExitButton(activity, btnCol, "软件设置", new View.OnClickListener() {
                // The dialog is closed first, then the settings panel is opened through
                // reflection.
                public void onClick(View v) { try { d.dismiss(); } catch (Throwable ignored) {} openSettingsPanel(activity); }
            }, true);
            addExitButton(activity, btnCol, "再看一会", new View.OnClickListener() {
                public void onClick(View v) { try { d.dismiss(); } catch (Throwable ignored) {} }
            }, false);
            addExitButton(activity, btnCol, "退出软件", new View.OnClickListener() {
                public void onClick(View v) {
                    try { d.dismiss(); } catch (Throwable ignored) {}
                    // finishAffinity closes this task's activities, and System.exit(0) then ends
                    // the whole process.
                    try { activity.finishAffinity(); } catch (Throwable ignored) {}
                    try { System.exit(0); } catch (Throwable ignored) {}
                }
            }, false);
            panel.addView(topRow);

            /* 底:版权文字(Ikds.copyrightText) + 免责条 + 温馨提示 */
            TextView cr = new TextView(activity);
            cr.setText(Ikds.copyrightText());
            cr.setTextColor(0xCCFFFFFF);
            cr.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            cr.setGravity(Gravity.CENTER);
            panel.addView(cr, matchWrap(activity, dp(activity, 14)));
            TextView gl = new TextView(activity);
            gl.setText("本软件仅供学习交流使用，所有内容均来自互联网，请勿用于商业用途");
            gl.setTextColor(0x99FFFFFF);
            gl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
            gl.setGravity(Gravity.CENTER);
            panel.addView(gl, matchWrap(activity, dp(activity, 4)));
            TextView tip = new TextView(activity);
            tip.setText("温馨提示：本软件完全免费，请勿付费购买，谨防上当受骗");
            tip.setTextColor(0xFF17E0FF);
            tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            tip.setGravity(Gravity.CENTER);
            panel.addView(tip, matchWrap(activity, dp(activity, 5)));

            /* 居中容器:panel 撑内容高度,FrameLayout gravity=CENTER */
            android.widget.FrameLayout.LayoutParams plp =
                    new android.widget.FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            plp.gravity = Gravity.CENTER;
            root.addView(panel, plp);
            d.setContentView(root, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            try {
                if (d.getWindow() != null)
                    d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xB3000000));
            } catch (Throwable ignored) {}
            // Touching outside, or pressing back, closes the dialog like "再看一会".
            d.setCanceledOnTouchOutside(true);
            d.show();
            /* 首按钮抢焦点,TV 遥控立即可用 */
            btnCol.getChildAt(0).requestFocus();
        } catch (Throwable ignored) {}
    }
    /* 退出弹窗按钮:渐变背景,16sp,聚焦放大 1.08 + 白色描边 */
    private static void addExitButton(Activity activity, LinearLayout column, String text, View.OnClickListener onClick, boolean first) {
        // The column argument is the vertical button column, so each 260×48dp button stacks below the
        // previous one. Only the first gets no top margin.
        final TextView b = new TextView(activity);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setFocusable(true);
        b.setFocusableInTouchMode(false);
        android.graphics.drawable.GradientDrawable nm = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF35E4FF, 0xFF0090B8});
        nm.setCornerRadius(dp(activity, 12));
        b.setBackgroundDrawable(nm);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean has) {
                // Focus scales the button to 1.08 and swaps in the brighter gradient with a 2dp
                // white stroke; blur restores the base look.
                v.setScaleX(has ? 1.08f : 1.0f);
                v.setScaleY(has ? 1.08f : 1.0f);
                try {
                    android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable(
                            android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                            has ? new int[]{0xFF17E0FF, 0xFF00B8E6} : new int[]{0xFF35E4FF, 0xFF0090B8});
                    d.setCornerRadius(dp(activity, 12));
                    if (has) d.setStroke(dp(activity, 2), 0xFFFFFFFF);
                    v.setBackgroundDrawable(d);
                } catch (Throwable ignored) {}
            }
        });
        b.setOnClickListener(onClick);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(activity, 260), dp(activity, 48));
        lp.topMargin = first ? 0 : dp(activity, 12);
        column.addView(b, lp);
    }
    /**
     * Loads LivePlayActivity by name, reads its static field "settingController", and invokes the no-argument
     * method "refresh" on it when that field is non-null. Any missing class, field or method is silently
     * ignored.
     */
    private static void openSettingsPanel(Activity activity) {
        try {
            Class<?> livePlayClass = Class.forName("com.github.tvbox.osc.ui.activity.LivePlayActivity");
            Object controller = livePlayClass.getField("settingController").get(null);
            if (controller != null) controller.getClass().getMethod("refresh").invoke(controller);
        } catch (Throwable ignored) {}
    }


    /* ================= LivePlayActivity 创建时的挂载 ================= */

    public static void onLivePlayCreated(final Activity activity) {
        // The store directory is set only when an activity exists, but the server is started even
        // when activity is null.
        try {
            if (activity != null)
                IkdsLocalServer.setStoreDir(activity.getDir("ikds_pl", Context.MODE_PRIVATE));
            IkdsLocalServer.start();
        } catch (Throwable ignored) {}
        // Hands the activity to Ikds.setLivePlayActivity; updateLoginLabel later reads
        // Ikds.getLivePlayActivity.
        try { Ikds.setLivePlayActivity(activity); } catch (Throwable ignored) {}
        try { Ikds.ensureBuiltinSources(); } catch (Throwable ignored) {}
        try {
            // Unlike the login path in beforeLoadSource, nothing waits for this sync to finish.
            Thread t = new Thread(new Runnable() { @Override public void run() {
                try { Ikds.syncUserPlaylists(); } catch (Throwable ignored) {}
            }});
            t.start();
        } catch (Throwable ignored) {}
        /* 延迟 8 秒后台执行到期自动刷新 */
        try {
            // The 8-second delay runs on the main looper, but the refresh itself is moved to a new
            // thread so the main thread is not blocked.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override public void run() {
                try { new Thread(new Runnable() { public void run() { try { Ikds.autoRefreshIfDue(); } catch (Throwable ignored) {} } }).start(); } catch (Throwable ignored) {}
            }}, 8000);
        } catch (Throwable ignored) {}
        /* EPG 默认绑定内置地址，除非用户自定义 ikds_epg_custom=true */
        try {
            // After 2.5 s: if ikds_epg_custom is not true, the builtin EPG URL is applied. If it
            // is true and the current EPG URL is non-empty, that URL is applied again. If it is
            // true and the URL is empty, nothing happens.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { @Override public void run() {
                try {
                    Object ec = Hawk.get("ikds_epg_custom", Boolean.FALSE);
                    boolean custom = ec instanceof Boolean && ((Boolean) ec).booleanValue();
                    String curEpg = Ikds.currentEpgUrl();
                    if (!custom) Ikds.applyEpgUrl(Ikds.epgBuiltinUrl());
                    else if (!TextUtils.isEmpty(curEpg)) Ikds.applyEpgUrl(curEpg);
                } catch (Throwable ignored) {}
            }}, 2500);
        } catch (Throwable ignored) {}
        /* 公告脚本：每次进直播页后挂载 */
        try { IkdsAnnounce.attach(activity); } catch (Throwable ignored) {}
        /* 播放信息脚本挂载 */
        try { IkdsPlayerInfo.attach(activity); } catch (Throwable ignored) {}
        /* 版本更新：启动心跳检查 */
        try { IkdsUpdate.startHeartbeat(activity); } catch (Throwable ignored) {}
    }

    /**
     * Full width and wrapped height, with only the top margin set; callers change width or height
     * afterwards where they need to.
     */
    private static LinearLayout.LayoutParams matchWrap(Activity a, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = top;
        return lp;
    }
    /**
     * Converts v from dp to pixels when ctx is a Context; any other object, or a failure, returns
     * v unchanged. The cast truncates: at density 1.5, dp(43) is 64.5, which becomes 64; at
     * density 2, dp(14) is 28.
     */
    static int dp(Object ctx, int v) {
        try {
            if (ctx instanceof Context)
                return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ((Context) ctx).getResources().getDisplayMetrics());
        } catch (Throwable ignored) {}
        return v;
    }
}
