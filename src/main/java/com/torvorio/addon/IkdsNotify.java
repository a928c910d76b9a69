/*
 * Shows at most one announcement dialog per call, taken from the "notify" array of a JSON
 * response. handle() only moves the work to the main thread. handleOnMain() first checks that no
 * notice or update dialog is already up. It then picks the first entry that has text or an image
 * and is not an already-seen non-repeat id, builds the dialog in show(), and records the id
 * through markShown(). The static current field holds the visible dialog, so later calls back off
 * until it closes. An image is fetched on a worker thread and posted back to the main Looper, so
 * the dialog opens first and the picture appears once decoded.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统通知弹窗：取后台 JSON 的 notify 数组展示。
 *
 * 1. 每条公告可独立控制“只显示一次”/“每次都显示”。
 *    - repeat=false：按公告 id 记录已展示集合（Hawk），同一 id 只出一次。
 *    - repeat=true ：每次都展示（不记录）。
 * 2. 一次只弹一条（取最前一条可展示的）。
 * 3. 已有通知或更新弹窗在展示时不弹。
 * 4. 弹窗含标题 + 可选文案 + 可选图片；有链接时多一个“查看详情”按钮；
 *    正文与图片放在限高的滚动区内，超出则可滚动。
 * 5. 默认焦点落在“知道了”，确保 TV 遥控可用。
 *
 * 图片加载：网络下载 + 字节上限 + 解码采样，避免大图占内存。
 */
public class IkdsNotify {

    /** 已展示非重复公告的 id 集合持久化 key（Hawk） */
    private static final String KEY_SHOWN = "ikds_shown_notify";
    /** 展示 id 集合自身不无限增长，最多保留最近这么多个（超出后淘汰最旧的） */
    private static final int MAX_KEEP = 60;
    /** 图片采样基准边长（采样到最长边不超过其 2 倍）；字节上限：超出即拒收（防止下载恶意大图） */
    private static final int MAX_EDGE = 1280;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; downloadBitmap compares its running byte count against
     * this after every chunk it reads.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * Bound to the main Looper; the dialog and the static current field are only touched from
     * tasks posted here or from UI callbacks, so current is never read across threads.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * 当前正在显示的通知弹窗。
     */
    private static Dialog current;

    /**
     * 从后台 JSON 取 notify 数组，挑一条未展示的弹出（一次只一条）。
     */
    public static void handle(final Context ctx, final JSONObject resp) {
        // Null input returns before anything is queued.
        if (ctx == null || resp == null) return;
        // The work is always posted, even from the main thread, so it runs on a later loop pass;
        // any Throwable from it is swallowed so a malformed payload cannot crash the host.
        main.post(new Runnable() {
            @Override
            public void run() {
                try {
                    handleOnMain(ctx, resp);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    private static void handleOnMain(Context ctx, JSONObject resp) {
        // 已有通知在展示就不再开新的,避免叠加乱了焦点。
        if (current != null && current.isShowing()) return;
        // 更新弹窗在展示时让路。
        if (IkdsHook.isUpdateShowing()) return;
        Activity act = resolve(ctx);
        if (act == null || act.isFinishing()) return;
        JSONArray arr = resp.optJSONArray("notify");
        if (arr == null || arr.length() == 0) return;
        // The seen list is read once per call and used for every entry; markShown re-reads storage
        // itself before writing.
        List<String> shown = shownIds(ctx);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            boolean repeat = item.optBoolean("repeat", false);
            // A missing or non-numeric id becomes "0", so all id-less non-repeat entries share one
            // record: once one is shown, the rest are skipped.
            String id = String.valueOf(item.optInt("id", 0));
            // 非重复且已展示过 → 跳过，看下一条。
            if (!repeat && shown.contains(id)) continue;
            String content = item.optString("content", "");
            String image = item.optString("image", "");
            // Entries with neither text nor image are skipped without being recorded, so they
            // never take the one-per-call slot.
            if (TextUtils.isEmpty(content) && TextUtils.isEmpty(image)) continue;
            show(act, item.optString("title", "系统通知"), content, image, item.optString("link", ""));
            // 非重复 id 写入记录，repeat 不记录。
            if (!repeat) markShown(ctx, id);
            return; // 一次只弹一条
        }
        // 本次没有可弹的（已展示的非重复项或无内容）→ 静默。
    }

    /**
     * Uses the result of Ikds.getLivePlayActivity() when it is an Activity; a Throwable or any
     * other result falls back to ctx, and to null when ctx is not an Activity.
     */
    private static Activity resolve(Context ctx) {
        try {
            Activity a = Ikds.getLivePlayActivity();
            if (a != null) return a;
        } catch (Throwable ignored) {
        }
        return ctx instanceof Activity ? (Activity) ctx : null;
    }

    private static void show(final Activity act, String title, String content, String image, final String link) {
        // Full-window translucent dialog: wrap fills the screen and centres box, and the window
        // background is set later to a dim overlay.
        final Dialog dlg = new Dialog(act, android.R.style.Theme_Translucent_NoTitleBar);
        FrameLayout wrap = new FrameLayout(act);

        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        // 深色圆角底
        GradientDrawable box_bg = new GradientDrawable();
        box_bg.setColor(0xF20B1C29);
        box_bg.setCornerRadius(dp(act, 14));
        box.setBackgroundDrawable(box_bg);
        int pad = dp(act, 18);
        box.setPadding(pad, pad, pad, pad);

        // 标题
        TextView tv_title = new TextView(act);
        tv_title.setText("◤ " + (TextUtils.isEmpty(title) ? "系统通知" : title) + " ◢");
        tv_title.setTextColor(0xFF35E4FF);
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tv_title.setTypeface(Typeface.DEFAULT_BOLD);
        tv_title.setGravity(Gravity.CENTER);
        // The second argument is used directly as a pixel margin, so callers pass 0 or an already
        // converted dp() value.
        box.addView(tv_title, LP_matchWrap(act, 0));

        // 图片（网络，内部已自动缩放）
        final ImageView iv = new ImageView(act);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // With an image, iv stays visible but empty until loadImage posts the bitmap.
        if (TextUtils.isEmpty(image)) iv.setVisibility(View.GONE);
        // 可滚动内容区：正文 + 图片都放进来,超过最大高度就滚动。
        final ScrollView sv = new BoundedScrollView(act, dp(act, 220));
        LinearLayout inner = new LinearLayout(act);
        inner.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(image)) inner.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!TextUtils.isEmpty(content)) {
            TextView tv_content = new TextView(act);
            tv_content.setText(content);
            tv_content.setTextColor(0xFFFFFFFF);
            tv_content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            tv_content.setLineSpacing(0, 1.15f);
            // The 8dp top gap appears only when an image sits above the text.
            tv_content.setPadding(0, TextUtils.isEmpty(image) ? 0 : dp(act, 8), 0, 0);
            inner.addView(tv_content, LP_matchWrap(act, 0));
        }
        sv.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(sv, LP_matchWrap(act, dp(act, 8)));

        final boolean hasLink = !TextUtils.isEmpty(link);
        // 底部按钮行：默认选中“知道了”。
        LinearLayout btnRow = new LinearLayout(act);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        // With a link, two 110dp buttons plus the 12dp gap need 232dp, which fits in the 360dp box
        // minus 2 × 18dp padding (324dp); a lone button gets 150dp.
        int bw = dp(act, hasLink ? 110 : 150);
        int bh = dp(act, 40);
        final TextView okBtn = makeButton(act, "知道了", false);
        btnRow.addView(okBtn, new LinearLayout.LayoutParams(bw, bh));
        TextView linkBtn = null;
        if (hasLink) {
            linkBtn = makeButton(act, "查看详情", true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(bw, bh);
            lp.leftMargin = dp(act, 12);
            btnRow.addView(linkBtn, lp);
        }
        box.addView(btnRow, LP_matchWrap(act, dp(act, 14)));

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(dlg);
            }
        });
        if (linkBtn != null) {
            linkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first so current is cleared even if starting the activity fails.
                    dismiss(dlg);
                    try {
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        // NEW_TASK lets the viewer open as its own task, separate from the host's
                        // back stack.
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(in);
                    } catch (Throwable t) {
                        // Any failure, such as no app able to handle the URI, ends in a toast
                        // instead of a crash.
                        IkdsLiveManage.toast(act, "未能打开链接");
                    }
                }
            });
        }

        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(dp(act, 360), ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.gravity = Gravity.CENTER;
        wrap.addView(box, blp);

        dlg.setContentView(wrap, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        try {
            if (dlg.getWindow() != null)
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x99000000));
        } catch (Throwable ignored) {
        }
        // Back or an outside touch cancels through Dialog itself, not dismiss(), so current is
        // cleared here too and keeps no closed dialog or its activity.
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (current == dlg) current = null;
            }
        });
        dlg.show();
        current = dlg;
        // 默认焦点落“知道了”，确保遥控可按。
        okBtn.post(new Runnable() {
            @Override
            public void run() {
                try {
                    okBtn.requestFocus();
                } catch (Throwable ignored) {
                }
            }
        });

        // Started last, after the dialog is on screen, so a slow download never delays it.
        if (!TextUtils.isEmpty(image)) loadImage(act, iv, image);
    }

    private static void dismiss(Dialog dlg) {
        try {
            dlg.dismiss();
        } catch (Throwable ignored) {
        }
        // Clears current only if it still refers to this dialog, leaving any newer one tracked.
        if (current == dlg) current = null;
    }

    /** 异步下载图片并（按需）缩放，缩放后回主线程 setImageBitmap。 */
    private static void loadImage(final Activity act, final ImageView iv, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = downloadBitmap(url);
                // A failed or refused download is silent; the image view simply stays empty.
                if (bmp == null) return;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A finishing activity discards the bitmap.
                            if (act.isFinishing()) return;
                            iv.setImageBitmap(bmp);
                            iv.setVisibility(View.VISIBLE);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * HTTP 下载图片：总字节不超过 MAX_BYTES，解码时按 2 的幂采样到最长边不超过 MAX_EDGE 的 2 倍。
     */
    private static Bitmap downloadBitmap(String url) {
        HttpURLConnection con = null;
        InputStream is = null;
        try {
            con = (HttpURLConnection) new URL(encodeUrl(url)).openConnection();
            con.setConnectTimeout(15_000);
            con.setReadTimeout(20_000);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (IPTV)");
            // Anything but 200 is treated as no image.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            is = con.getInputStream();

            // 边下载边计数,超过 MAX_BYTES 立即拒收,防止大图撑爆内存。
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            long total = 0;
            while ((n = is.read(buf)) > 0) {
                baos.write(buf, 0, n);
                total += n;
                // Returning here still runs the finally block, closing the stream and connection.
                if (total > MAX_BYTES) return null;
            }
            byte[] data = baos.toByteArray();

            // 先只读尺寸，决定采样率。
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            // If the bytes are not a decodable image the bounds decode leaves the sizes unset
            // (non-positive), so null is returned.
            if (opt.outWidth <= 0 || opt.outHeight <= 0) return null;

            int maxEdge = Math.max(opt.outWidth, opt.outHeight);
            BitmapFactory.Options decodeOpt = new BitmapFactory.Options();
            int sample = 1;
            while (maxEdge / sample > MAX_EDGE * 2) sample *= 2; // 2x 容差，留质量
            decodeOpt.inSampleSize = sample;
            // May still return null if the full decode fails.
            return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOpt);
        } catch (Throwable t) {
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (Throwable ignored) {
            }
            if (con != null) con.disconnect();
        }
    }

    /** 对 URL 做最小化的百分号编码：把非 ASCII 字符按 UTF-8 转 %XX，ASCII 字符原样保留。 */
    private static String encodeUrl(String url) throws UnsupportedEncodingException {
        // Only characters above 0x7F are encoded, each on its own; ASCII such as spaces or '#'
        // passes through untouched.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char ch = url.charAt(i);
            if (ch > 0x7F) {
                for (byte b : String.valueOf(ch).getBytes("UTF-8")) {
                    sb.append('%');
                    // For a negative Byte, Formatter adds 256 before formatting, so each byte
                    // gives exactly two hex digits; 'é' gives C3 A9 → "%C3%A9".
                    sb.append(String.format("%02X", b));
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // ----------------- 已展示 id 持久化（Hawk 单 key 逗号分隔） -----------------

    private static List<String> shownIds(Context ctx) {
        // Storage is one comma-separated string, newest first; blank items are dropped and the
        // rest trimmed, and any read error yields an empty list, so every non-repeat notice counts
        // as unseen.
        List<String> list = new ArrayList<String>();
        try {
            String s = Hawk.get(KEY_SHOWN, "");
            if (!TextUtils.isEmpty(s)) {
                for (String id : s.split(",")) {
                    if (!TextUtils.isEmpty(id)) list.add(id.trim());
                }
            }
        } catch (Throwable ignored) {
        }
        return list;
    }

    private static void markShown(Context ctx, String id) {
        try {
            List<String> ids = shownIds(ctx);
            // New ids go to the front while a known id keeps its place; past MAX_KEEP the last,
            // oldest entries are dropped (61 ids → the 61st removed), and the whole list is then
            // rewritten.
            if (!ids.contains(id)) ids.add(0, id); // 新 id 放最前
            // 截断：只留最新 MAX_KEEP 个。
            while (ids.size() > MAX_KEEP) ids.remove(ids.size() - 1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append(ids.get(i));
            }
            Hawk.put(KEY_SHOWN, sb.toString());
        } catch (Throwable ignored) {
        }
    }

    // ----------------- UI 小工具 -----------------

    private static LinearLayout.LayoutParams LP_matchWrap(Context ctx, int topMarginPx) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMarginPx;
        return lp;
    }

    /** 自定义 ScrollView：限制最大高度，内容超出则滚动。 */
    public static class BoundedScrollView extends ScrollView {
        private final int maxH;

        public BoundedScrollView(Context c, int maxH) {
            super(c);
            this.maxH = maxH;
        }

        @Override
        protected void onMeasure(int w, int h) {
            super.onMeasure(w, h);
            // Measured naturally first; if taller than maxH it is measured again at exactly maxH,
            // so the view is clamped and its child scrolls. A maxH of 0 or less turns the cap off.
            if (maxH > 0 && getMeasuredHeight() > maxH) {
                super.onMeasure(w, MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.EXACTLY));
            }
        }
    }

    private static TextView makeButton(final Activity act, String text, final boolean linkBtn) {
        final TextView btn = new TextView(act);
        btn.setText(text);
        btn.setTextColor(0xFFFFFFFF);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setFocusable(true);
        // Not focusable in touch mode, so a single tap clicks instead of first taking focus.
        btn.setFocusableInTouchMode(false);
        btn.setBackgroundDrawable(buttonBg(act, linkBtn, false));
        btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean has) {
                try {
                    v.setScaleX(has ? 1.06f : 1f);
                    v.setScaleY(has ? 1.06f : 1f);
                    TextView tv = (TextView) v;
                    // The link style is chosen by comparing the label text, so the two button
                    // labels must stay in step with those passed to makeButton.
                    boolean isLink = "查看详情".equals(tv.getText().toString());
                    tv.setBackgroundDrawable(buttonBg(act, isLink, has));
                } catch (Throwable ignored) {
                }
            }
        });
        return btn;
    }

    private static GradientDrawable buttonBg(Activity act, boolean linkBtn, boolean focus) {
        int[] cols;
        if (linkBtn) {
            cols = new int[]{focus ? 0xFF2C86AE : 0xFF1E5A78, focus ? 0xFF175F7E : 0xFF123A4D};
        } else {
            cols = new int[]{focus ? 0xFF17E0FF : 0xFF35E4FF, focus ? 0xFF00B8E6 : 0xFF0090B8};
        }
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, cols);
        gd.setCornerRadius(dp(act, 9));
        // The focused variant adds a 2dp white border on top of the lighter gradient.
        if (focus) gd.setStroke(dp(act, 2), 0xFFFFFFFF);
        return gd;
    }

    private static int dp(Context c, int dp) {
        // Pixels are truncated to int, e.g. 14dp at density 1.5 → 21px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }
}
