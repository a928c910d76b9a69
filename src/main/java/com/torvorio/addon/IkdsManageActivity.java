/*
 * A full-screen form that opens in one of two modes chosen by the ikds_mode extra: importing a
 * named playlist address, or setting the EPG address. onCreate builds a centred panel in code,
 * with a title, a status line, the input fields and two buttons, and puts initial focus on the
 * first field. The confirm button calls save, which stores the input through Ikds and Hawk, shows
 * a toast and finishes the page. Field and button backgrounds are rebuilt on every focus change so
 * remote-control users can see where focus is.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

/**
 * 直播管理页(D-Pad 友好)：extra ikds_mode 为 "import" 时导入自己的播放列表(名称 + 地址)，
 * 为 "epg" 时设置 EPG 地址(留空恢复内置)。
 */
public class IkdsManageActivity extends Activity {

    /**
     * Fixed view ids for the name field, the address field, the confirm button and the status
     * line, so these views can be found by id.
     */
    static final int ID_NAME = 0x01D6B001;
    static final int ID_URL = 0x01D6B002;
    static final int ID_OK = 0x01D6B003;
    static final int ID_STATUS = 0x01D6B004;

    /**
     * Set once from the intent; it decides which fields exist and which branch save takes.
     */
    private boolean epgMode;
    private EditText nameEdit, urlEdit;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        epgMode = "epg".equals(getIntent().getStringExtra("ikds_mode"));
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101418);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(0xFF0B1C29);
        int pad = IkdsHook.dp(this, 20);
        panel.setPadding(pad, pad, pad, pad);

        TextView title = makeText(epgMode ? "直播管理 · EPG地址" : "直播管理 · 导入列表", 22, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        panel.addView(title, lpMatchWrap(0));

        statusText = makeText(epgMode ? "输入节目单(XMLTV)地址，留空恢复内置EPG" : "输入列表名称和地址(m3u / txt)", 13, 0xFF4DE6FF);
        statusText.setId(ID_STATUS);
        panel.addView(statusText, lpMatchWrap(IkdsHook.dp(this, 16)));

        // The name field exists only in import mode, so nameEdit stays null in EPG mode and only
        // the import branch of save reads it.
        if (!epgMode) {
            nameEdit = makeEdit(ID_NAME, "列表名称");
            panel.addView(nameEdit, lpMatchWrap(IkdsHook.dp(this, 10)));
        }
        urlEdit = makeEdit(ID_URL, epgMode ? "EPG地址 http://..." : "列表地址 http://...");
        try {
            // The stored EPG address is prefilled only when a custom one was saved. Otherwise the
            // field stays empty, which save treats as restoring the built-in address.
            if (epgMode && Hawk.get("ikds_epg_custom", false)) urlEdit.setText(Ikds.currentEpgUrl());
        } catch (Throwable ignored) {
        }
        panel.addView(urlEdit, lpMatchWrap(IkdsHook.dp(this, 10)));

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        Button ok = makeButton(epgMode ? "保  存" : "导  入", 0xFF35E4FF, 0xFF0090B8);
        ok.setId(ID_OK);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        btnRow.addView(ok, rowButtonLp());
        Button back = makeButton("返  回", 0xFF173241, 0xFF0E2A38);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnRow.addView(back, rowButtonLp());
        panel.addView(btnRow, lpMatchWrap(IkdsHook.dp(this, 14)));

        // The panel has a fixed width of 520 dp and its content's height, centred in the root
        // frame.
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(IkdsHook.dp(this, 520), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.CENTER;
        root.addView(panel, panelLp);
        setContentView(root);
        (epgMode ? urlEdit : nameEdit).requestFocus();
    }

    /**
     * Reads the trimmed address, then either stores the EPG choice or adds a playlist, and closes
     * the page. Only an empty address in import mode keeps the page open.
     */
    private void save() {
        String url = urlEdit.getText().toString().trim();
        if (epgMode) {
            // The flag records whether the address was entered by hand, so onCreate knows to
            // prefill it next time. An empty field clears the flag and applies the built-in
            // address instead.
            Hawk.put("ikds_epg_custom", url.length() > 0);
            try {
                Ikds.applyEpgUrl(url.length() > 0 ? url : Ikds.epgBuiltinUrl());
            } catch (Throwable ignored) {
            }
            IkdsLiveManage.toast(this, url.length() > 0 ? "EPG地址已保存" : "已恢复内置EPG");
        } else {
            if (url.length() == 0) {
                statusText.setText("请输入列表地址");
                IkdsLiveManage.toast(this, "请输入列表地址");
                return;
            }
            String name = nameEdit.getText().toString().trim();
            // A blank name falls back to the address: for example, an empty name with the address
            // list.m3u is imported under the name list.m3u.
            if (name.length() == 0) name = url;
            Ikds.addLiveSource(name, url);
            IkdsLiveManage.toast(this, "已导入: " + name);
        }
        finish();
    }

    /** Leaving the page lets the live screen pause normally again. */
    @Override
    protected void onPause() {
        super.onPause();
        IkdsHook.suppressPause = false;
    }

    private TextView makeText(String text, int sizeDp, int color) {
        TextView t = new TextView(this, null, 0);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private EditText makeEdit(int id, String hint) {
        EditText edit = new EditText(this, null, 0);
        edit.setId(id);
        edit.setHint(hint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        edit.setTextColor(Color.WHITE);
        edit.setHintTextColor(0xFF607D8B);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        edit.setBackgroundDrawable(fieldBg(false));
        int p = IkdsHook.dp(this, 9);
        edit.setPadding(p, p, p, p);
        edit.setSingleLine(true);
        // Each focus change swaps in a freshly built background, outlined while focused, so the
        // D-pad position stays visible.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundDrawable(fieldBg(hasFocus));
            }
        });
        return edit;
    }

    /**
     * Builds a new rounded drawable on each call rather than sharing one, and adds a 2 dp stroke
     * only when selected.
     */
    private GradientDrawable fieldBg(boolean selected) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(selected ? 0xFF10394D : 0xFF0E2A38);
        gd.setCornerRadius(IkdsHook.dp(this, 8));
        if (selected) gd.setStroke(IkdsHook.dp(this, 2), 0xFF35E4FF);
        return gd;
    }

    /**
     * Buttons take focus from the D-pad but not from touch. On focus they grow to 106% and switch
     * to an outlined version of their gradient; top and bottom are the gradient's two colours.
     */
    private Button makeButton(String text, final int top, final int bottom) {
        Button button = new Button(this, null, 0);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackgroundDrawable(buttonBg(top, bottom, false));
        button.setPadding(IkdsHook.dp(this, 20), IkdsHook.dp(this, 8), IkdsHook.dp(this, 20), IkdsHook.dp(this, 8));
        button.setMinHeight(IkdsHook.dp(this, 42));
        button.setFocusable(true);
        button.setFocusableInTouchMode(false);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setScaleX(hasFocus ? 1.06f : 1f);
                v.setScaleY(hasFocus ? 1.06f : 1f);
                v.setBackgroundDrawable(buttonBg(top, bottom, hasFocus));
            }
        });
        return button;
    }

    /**
     * A vertical two-stop gradient from the top colour to the bottom colour, with 9 dp corners and
     * a 2 dp white stroke while focused.
     */
    private GradientDrawable buttonBg(int top, int bottom, boolean focused) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        gd.setCornerRadius(IkdsHook.dp(this, 9));
        if (focused) gd.setStroke(IkdsHook.dp(this, 2), Color.WHITE);
        return gd;
    }

    /**
     * Full-width, content-height params; topMargin spaces each panel child from the one above it.
     */
    private LinearLayout.LayoutParams lpMatchWrap(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    /**
     * Each button gets 8 dp of margin on both sides, so two adjacent buttons sit 16 dp apart.
     */
    private LinearLayout.LayoutParams rowButtonLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = IkdsHook.dp(this, 8);
        lp.rightMargin = IkdsHook.dp(this, 8);
        return lp;
    }
}
