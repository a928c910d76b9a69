/*
 * A login and registration screen for a remote control, built entirely in code, that opens the
 * player activity once the user has a session or chooses to skip. buildUi creates the views and
 * wires their clicks. Login, registration, code sending and token checks each build a JSON request
 * with an "action" key, hand it to Ikds.dispatch on a new thread, and post the outcome back
 * through the main-thread Handler. The shared busy flag ignores new actions while a request is
 * pending and dims the controls. applyFocusChain sets explicit D-Pad neighbours and must run again
 * whenever register mode changes the visible fields.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 用户登录 / 注册页(D-Pad 友好)。
 */
public class IkdsLoginActivity extends Activity {

    /**
     * Looked up by name with Class.forName in enterMain, so this screen compiles without a
     * reference to that activity; a wrong name only shows up at runtime as a failed launch.
     */
    private static final String LIVE_PLAY_CLASS_NAME = "com.github.tvbox.osc.ui.activity.LivePlayActivity";

    /**
     * Fixed view ids, needed because the setNextFocus*Id calls in applyFocusChain refer to views
     * by id; each one must be distinct.
     */
    private static final int ID_USER = 0x01D6A001;
    private static final int ID_PWD = 0x01D6A002;
    private static final int ID_EMAIL = 0x01D6A003;
    private static final int ID_CODE = 0x01D6A004;
    private static final int ID_SEND = 0x01D6A005;
    private static final int ID_LOGIN = 0x01D6A006;
    private static final int ID_MODE = 0x01D6A007;
    private static final int ID_SKIP = 0x01D6A008;

    /**
     * Each pair is the top and bottom colour of a TOP_BOTTOM gradient in buttonBg; the FOCUS_
     * arrays replace the NORMAL_ arrays while a button holds focus.
     */
    private static final int[] NORMAL_PRIMARY = {0xFF35E4FF, 0xFF0090B8};
    private static final int[] FOCUS_PRIMARY = {0xFF17E0FF, 0xFF00B8E6};
    private static final int[] NORMAL_SECONDARY = {0xFF1E5A78, 0xFF123A4D};
    private static final int[] FOCUS_SECONDARY = {0xFF2C86AE, 0xFF175F7E};
    private static final int[] NORMAL_GHOST = {0xFF173241, 0xFF0E2A38};
    private static final int[] FOCUS_GHOST = {0xFF25516B, 0xFF143C50};

    /**
     * Bound to the main looper, so worker threads can hand results back here, because the views
     * may only be touched on that thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private EditText usernameEdit, passwordEdit, emailEdit, codeEdit;
    private Button loginButton, modeButton, sendCodeButton, skipButton;
    private TextView statusText;
    private LinearLayout registerPanel;

    /**
     * Decides whether the primary button registers or logs in, and which focus links
     * applyFocusChain sets.
     */
    private boolean registerMode = false;
    /**
     * Set and cleared only through setBusy; every action handler except skip returns early while
     * it is true, so only one request runs at a time.
     */
    private boolean busy = false;
    /**
     * Seconds left before another code may be sent; while above zero, sendCode does nothing and
     * setBusy leaves the send button's alpha alone.
     */
    private int countdown = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUi();
        try {
            // Runs before tryAutoLogin because toggleMode returns early once busy is set, and
            // tryAutoLogin sets busy whenever a stored token exists; the !registerMode test stops
            // the toggle from flipping the mode back.
            if (getIntent() != null && getIntent().getBooleanExtra("ikds_register", false) && !registerMode) {
                toggleMode();
            }
        } catch (Throwable ignored) {
        }
        tryAutoLogin();
    }

    /**
     * The register panel starts GONE, so the screen opens in login mode. Rows are stacked in a
     * 520dp-wide vertical panel centred in a FrameLayout, and the method ends by setting the focus
     * links and queuing initial focus on the username field.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101418);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setBackgroundColor(0xFF0B1C29);
        int pad = dp(20);
        panel.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this, null, 0);
        title.setText("直播电视 · 用户登录");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        panel.addView(title, lpMatchWrap(dp(0)));

        statusText = new TextView(this, null, 0);
        statusText.setText("请输入账号密码登录，或直接跳过");
        statusText.setTextColor(0xFF4DE6FF);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusText.setGravity(Gravity.CENTER);
        panel.addView(statusText, lpMatchWrap(dp(16)));

        usernameEdit = makeEdit(ID_USER, "用户名 / 邮箱", InputType.TYPE_CLASS_TEXT, false);
        panel.addView(usernameEdit, lpMatchWrap(dp(10)));

        passwordEdit = makeEdit(ID_PWD, "密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
        panel.addView(passwordEdit, lpMatchWrap(dp(10)));

        // Holds the email field and the code row, so one visibility change in toggleMode shows or
        // hides all register-only inputs.
        registerPanel = new LinearLayout(this);
        registerPanel.setOrientation(LinearLayout.VERTICAL);
        registerPanel.setVisibility(View.GONE);

        emailEdit = makeEdit(ID_EMAIL, "邮箱地址", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        registerPanel.addView(emailEdit, lpMatchWrap(dp(10)));

        LinearLayout codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeEdit = makeEdit(ID_CODE, "6位验证码", InputType.TYPE_CLASS_NUMBER, false);
        // Width 0 with weight 1 lets the code field take whatever width is left after the
        // wrap-content send button and its 10dp margin.
        codeRow.addView(codeEdit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sendCodeButton = makeButton("发送验证码", ID_SEND, NORMAL_SECONDARY, FOCUS_SECONDARY);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sendLp.leftMargin = dp(10);
        codeRow.addView(sendCodeButton, sendLp);
        registerPanel.addView(codeRow, lpMatchWrap(dp(10)));
        panel.addView(registerPanel, lpMatchWrap(0));

        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        loginButton = makeButton("登  录", ID_LOGIN, NORMAL_PRIMARY, FOCUS_PRIMARY);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is dropped while a request is pending; doLogin and doRegister repeat
                // this check, so they are also guarded when called on their own.
                if (busy) {
                    return;
                }
                if (registerMode) {
                    doRegister();
                } else {
                    doLogin();
                }
            }
        });
        btnRow.addView(loginButton, rowButtonLp());
        modeButton = makeButton("注  册", ID_MODE, NORMAL_SECONDARY, FOCUS_SECONDARY);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode();
            }
        });
        btnRow.addView(modeButton, rowButtonLp());
        skipButton = makeButton("跳  过", ID_SKIP, NORMAL_GHOST, FOCUS_GHOST);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterMain();
            }
        });
        btnRow.addView(skipButton, rowButtonLp());
        panel.addView(btnRow, lpMatchWrap(dp(14)));

        TextView hint = new TextView(this, null, 0);
        hint.setText("登录后自动同步服务器推送的播放列表 · 遥控器方向键选择，确定键输入");
        hint.setTextColor(0xFF78909C);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        hint.setGravity(Gravity.CENTER);
        panel.addView(hint, lpMatchWrap(dp(10)));

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(dp(520), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLp.gravity = Gravity.CENTER;
        root.addView(panel, panelLp);
        setContentView(root);

        // The focus links must exist before the user starts moving with the D-Pad; login mode is
        // assumed here because registerMode is still false.
        applyFocusChain();
        focusLater(usernameEdit);
    }

    /**
     * Posting the request to the view's queue defers it until the view is attached and laid out,
     * when requesting focus can succeed. If posting throws, focus is requested at once instead.
     */
    private void focusLater(final View view) {
        if (view == null) {
            return;
        }
        try {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.requestFocus();
                }
            });
        } catch (Throwable ignored) {
            view.requestFocus();
        }
    }

    /**
     * Builds a vertical loop: username, password, then either the login buttons or the email
     * field, the code field and the send button, then the buttons, which go back down to the
     * username field. Up from the username field wraps to the skip button. Left and right move
     * across the button row and between the code field and the send button.
     */
    private void applyFocusChain() {
        usernameEdit.setNextFocusUpId(skipButton.getId());
        usernameEdit.setNextFocusDownId(passwordEdit.getId());
        passwordEdit.setNextFocusUpId(usernameEdit.getId());
        // Only these links depend on the mode; the links set after the branch are the same in both
        // modes.
        if (registerMode) {
            passwordEdit.setNextFocusDownId(emailEdit.getId());
            emailEdit.setNextFocusUpId(passwordEdit.getId());
            emailEdit.setNextFocusDownId(codeEdit.getId());
            codeEdit.setNextFocusUpId(emailEdit.getId());
            codeEdit.setNextFocusRightId(sendCodeButton.getId());
            sendCodeButton.setNextFocusLeftId(codeEdit.getId());
            sendCodeButton.setNextFocusUpId(emailEdit.getId());
            sendCodeButton.setNextFocusDownId(loginButton.getId());
            loginButton.setNextFocusUpId(sendCodeButton.getId());
        } else {
            passwordEdit.setNextFocusDownId(loginButton.getId());
            loginButton.setNextFocusUpId(passwordEdit.getId());
        }
        loginButton.setNextFocusRightId(modeButton.getId());
        modeButton.setNextFocusLeftId(loginButton.getId());
        modeButton.setNextFocusRightId(skipButton.getId());
        skipButton.setNextFocusLeftId(modeButton.getId());
        loginButton.setNextFocusDownId(usernameEdit.getId());
        modeButton.setNextFocusDownId(usernameEdit.getId());
        skipButton.setNextFocusDownId(usernameEdit.getId());
    }

    /**
     * Each field swaps to a new rounded background and scales up by 1.5% while focused, so the
     * field with D-Pad focus stands out on a TV screen.
     */
    private EditText makeEdit(int id, String hint, int inputType, final boolean password) {
        EditText edit = new EditText(this, null, 0);
        edit.setId(id);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setTextColor(Color.WHITE);
        edit.setHintTextColor(0xFF607D8B);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        edit.setBackgroundDrawable(fieldBg(false));
        int p = dp(9);
        edit.setPadding(p, p, p, p);
        edit.setSingleLine(true);
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundDrawable(fieldBg(hasFocus));
                v.setScaleX(hasFocus ? 1.015f : 1f);
                v.setScaleY(hasFocus ? 1.015f : 1f);
            }
        });
        return edit;
    }

    /**
     * Selected fields get a lighter fill and a 2dp outline; unselected fields have no outline.
     */
    private GradientDrawable fieldBg(boolean selected) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(selected ? 0xFF10394D : 0xFF0E2A38);
        gd.setCornerRadius(dp(8));
        if (selected) {
            gd.setStroke(dp(2), 0xFF35E4FF);
        }
        return gd;
    }

    /**
     * The colour arrays are captured by the focus listener, so each button switches between its
     * own normal and focus gradients. Focus also scales the button by 6% and adds a white outline.
     */
    private Button makeButton(String text, int id, final int[] normal, final int[] focus) {
        Button button = new Button(this, null, 0);
        button.setId(id);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackgroundDrawable(buttonBg(normal, false));
        int p = dp(8);
        button.setPadding(dp(20), p, dp(20), p);
        // Both minimum-width setters are zeroed so the default button minimum does not widen the
        // short labels in the row.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(42));
        button.setFocusable(true);
        // Buttons can take focus from the D-Pad but do not take focus on touch, so a single tap
        // clicks them at once.
        button.setFocusableInTouchMode(false);
        button.setClickable(true);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setScaleX(hasFocus ? 1.06f : 1f);
                v.setScaleY(hasFocus ? 1.06f : 1f);
                v.setBackgroundDrawable(buttonBg(hasFocus ? focus : normal, hasFocus));
            }
        });
        return button;
    }

    private GradientDrawable buttonBg(int[] colors, boolean focused) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(dp(9));
        if (focused) {
            gd.setStroke(dp(2), Color.WHITE);
        }
        return gd;
    }

    /**
     * All stacked rows fill the panel width and wrap their height; only the top margin changes.
     */
    private LinearLayout.LayoutParams lpMatchWrap(int topMargin) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = topMargin;
        return lp;
    }

    private LinearLayout.LayoutParams rowButtonLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(8);
        lp.rightMargin = dp(8);
        lp.topMargin = dp(6);
        return lp;
    }

    /**
     * Converts density-independent pixels to whole pixels by truncation; for example, dp(20) on a
     * density of 1.5 gives 30.0, which becomes 30.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Runs only when Ikds.token() returns a non-empty value; otherwise the screen waits for input.
     * The stored token is sent as a check_token request, and only a true "valid" value opens the
     * player. An error, a null result or a false value clears the stored login and re-enables the
     * form.
     */
    private void tryAutoLogin() {
        final String token = Ikds.token();
        if (TextUtils.isEmpty(token)) {
            return;
        }
        setStatus("正在自动登录(" + Ikds.username() + ")...");
        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean valid = false;
                try {
                    JSONObject req = new JSONObject();
                    req.put("action", "check_token");
                    req.put("token", token);
                    JSONObject result = Ikds.dispatch(req);
                    if (result != null) {
                        valid = result.optBoolean("valid", false);
                        try {
                            // A "kicked" result shows its message, or the default text, as a
                            // toast, whatever the value of "valid"; it is posted because toasts
                            // are made on the main thread here.
                            if (result.optBoolean("kicked", false)) {
                                final String msg = result.optString("msg", "账号已在其他设备登录");
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast(msg);
                                    }
                                });
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Copied to a final local so the posted Runnable can read it.
                final boolean ok = valid;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the result if the activity is already closing, for example after
                        // the user skipped while the check ran.
                        if (isFinishing()) {
                            return;
                        }
                        if (ok) {
                            enterMain();
                        } else {
                            Ikds.clearLogin();
                            setStatus("登录已过期，请重新登录");
                            setBusy(false);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The username is trimmed but the password is sent exactly as typed. Empty input shows a toast
     * and sends nothing. If dispatch throws or returns null, the defaults (failure, the generic
     * message, an empty token) go to postResult.
     */
    private void doLogin() {
        if (busy) {
            return;
        }
        final String username = usernameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            toast("请输入用户名和密码");
            return;
        }
        setStatus("正在登录...");
        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String msg = "登录失败，请稍后重试";
                String token = "";
                // Starts as the typed name and is replaced only by a non-empty "username" from the
                // result, so the name saved with the token comes from the server when it provides
                // one.
                String name = username;
                try {
                    JSONObject req = new JSONObject();
                    req.put("action", "login");
                    req.put("username", username);
                    req.put("password", password);
                    req.put("device_id", Ikds.deviceId(IkdsLoginActivity.this));
                    JSONObject result = Ikds.dispatch(req);
                    if (result != null) {
                        success = result.optBoolean("success", false);
                        msg = result.optString("message", "登录失败，请稍后重试");
                        token = result.optString("token", "");
                        try {
                            if (!result.optString("username", "").isEmpty()) {
                                name = result.optString("username");
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
                postResult(success, msg, token, name);
            }
        }).start();
    }

    /**
     * Ignored while busy, so the form does not change under a pending request. Both branches swap
     * the button labels and status text, rebuild the focus links and queue focus on the first
     * field of the new mode.
     */
    private void toggleMode() {
        if (busy) {
            return;
        }
        registerMode = !registerMode;
        if (registerMode) {
            registerPanel.setVisibility(View.VISIBLE);
            modeButton.setText("返回登录");
            loginButton.setText("注  册");
            setStatus("填写信息完成注册(需邮箱验证码)");
            applyFocusChain();
            focusLater(emailEdit);
        } else {
            modeButton.setText("注  册");
            loginButton.setText("登  录");
            setStatus("请输入账号密码登录，或直接跳过");
            // Focus moves to the username field before the panel is hidden, so the field being
            // hidden does not still hold focus.
            usernameEdit.requestFocus();
            registerPanel.setVisibility(View.GONE);
            applyFocusChain();
            focusLater(usernameEdit);
        }
    }

    /**
     * Sends only when idle, when no countdown is running and when the trimmed email contains an
     * "@". On success the countdown starts before setBusy(false), so with countdown at 60 setBusy
     * leaves the send button dimmed.
     */
    private void sendCode() {
        if (busy) {
            return;
        }
        if (countdown > 0) {
            return;
        }
        final String email = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            toast("请输入有效的邮箱地址");
            return;
        }
        setBusy(true);
        setStatus("正在发送验证码...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String msg = "发送失败，请稍后重试";
                try {
                    JSONObject req = new JSONObject();
                    req.put("action", "send_code");
                    req.put("email", email);
                    JSONObject result = Ikds.dispatch(req);
                    if (result != null) {
                        success = result.optBoolean("success", false);
                        msg = result.optString("message", "发送失败，请稍后重试");
                    }
                } catch (Throwable ignored) {
                }
                final String fMsg = msg;
                final boolean fSuccess = success;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        toast(fMsg);
                        if (fSuccess) {
                            startCountdown();
                            setStatus("验证码已发送，请查收邮件");
                        } else {
                            setStatus(fMsg);
                        }
                        setBusy(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs a countdown of one tick per second on the main Handler: 60 becomes 59 after the first
     * second, and so on. The tick that reaches 0 restores the label and does not post again. Each
     * running tick posts the next one, so the count stops only there or when the activity is
     * finishing.
     */
    private void startCountdown() {
        countdown = 60;
        // The button stays clickable; the dimming only signals the wait, while the countdown check
        // in sendCode blocks a resend.
        sendCodeButton.setAlpha(0.47f);
        sendCodeButton.setText(countdown + "s后重发");
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                countdown--;
                if (countdown <= 0) {
                    sendCodeButton.setText("发送验证码");
                    // The alpha follows the busy state at the moment the count ends, so the button
                    // stays dimmed if a request is running then.
                    sendCodeButton.setAlpha(busy ? 0.47f : 1f);
                } else {
                    sendCodeButton.setText(countdown + "s后重发");
                    main.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }

    /**
     * Checks locally, in order, and stops at the first failure with a toast: a username of at
     * least 3 characters, a password of at least 6, an email containing "@", and a code of exactly
     * 6 characters. The number input type on the code field limits what can be typed. Fields are
     * trimmed except the password.
     */
    private void doRegister() {
        if (busy) {
            return;
        }
        final String username = usernameEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString();
        final String email = emailEdit.getText().toString().trim();
        final String code = codeEdit.getText().toString().trim();
        if (TextUtils.isEmpty(username) || username.length() < 3) {
            toast("用户名需3-20位字母、数字或下划线");
            return;
        }
        if (TextUtils.isEmpty(password) || password.length() < 6) {
            toast("密码长度需6-32位");
            return;
        }
        if (TextUtils.isEmpty(email) || !email.contains("@")) {
            toast("请输入有效的邮箱地址");
            return;
        }
        if (TextUtils.isEmpty(code) || code.length() != 6) {
            toast("请输入6位数字验证码");
            return;
        }
        setStatus("正在注册...");
        setBusy(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String msg = "注册失败，请稍后重试";
                String token = "";
                String name = username;
                try {
                    JSONObject req = new JSONObject();
                    req.put("action", "register");
                    req.put("username", username);
                    req.put("password", password);
                    req.put("email", email);
                    req.put("code", code);
                    // The device id goes with both login and register requests; Ikds.deviceId is
                    // given this activity as its argument.
                    req.put("device_id", Ikds.deviceId(IkdsLoginActivity.this));
                    JSONObject result = Ikds.dispatch(req);
                    if (result != null) {
                        success = result.optBoolean("success", false);
                        msg = result.optString("message", "注册失败，请稍后重试");
                        token = result.optString("token", "");
                        try {
                            if (!result.optString("username", "").isEmpty()) {
                                name = result.optString("username");
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                } catch (Throwable ignored) {
                }
                postResult(success, msg, token, name);
            }
        }).start();
    }

    /**
     * Always handles the outcome on the main thread. A session is saved and the player opened only
     * when success is true and the token is non-empty; a success flag with an empty token is
     * treated as a failure and shows the message.
     */
    private void postResult(final boolean success, final String msg, final String token, final String name) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Saving comes before enterMain, so the login is already stored when the player
                // activity starts.
                if (success && !TextUtils.isEmpty(token)) {
                    Ikds.saveLogin(token, name);
                    toast(msg);
                    enterMain();
                } else {
                    toast(msg);
                    setStatus(msg);
                    setBusy(false);
                }
            }
        });
    }

    /**
     * Called after login, registration, token check and skip. Ikds.ensureBuiltinSources runs
     * first, and any error from it is ignored so that it cannot stop navigation.
     */
    private void enterMain() {
        try {
            Ikds.ensureBuiltinSources();
        } catch (Throwable ignored) {
        }
        try {
            // The extra ikds_from_login is set to true on the player intent.
            Intent intent = new Intent(this, Class.forName(LIVE_PLAY_CLASS_NAME));
            intent.putExtra("ikds_from_login", true);
            startActivity(intent);
        } catch (Throwable e) {
            toast("启动播放页失败");
            setBusy(false);
            return;
        }
        // The activity finishes only after startActivity succeeds, so Back from the player does
        // not return to this screen.
        finish();
    }

    /**
     * The null check covers calls made before buildUi has created the status view.
     */
    private void setStatus(String s) {
        if (statusText != null) {
            statusText.setText(s);
        }
    }

    /**
     * Only dims the controls; the busy checks in the handlers are what block actions, since no
     * view is disabled.
     */
    private void setBusy(boolean value) {
        busy = value;
        float a = value ? 0.47f : 1f;
        usernameEdit.setAlpha(a);
        passwordEdit.setAlpha(a);
        emailEdit.setAlpha(a);
        codeEdit.setAlpha(a);
        loginButton.setAlpha(a);
        modeButton.setAlpha(a);
        skipButton.setAlpha(a);
        // While a countdown is running, the send button keeps its own dimming, so clearing busy
        // does not make it look ready to resend.
        if (countdown <= 0) {
            sendCodeButton.setAlpha(a);
        }
    }

    /**
     * Any error while making or showing a toast is swallowed, so a failed message never interrupts
     * the flow that called it.
     */
    private void toast(String msg) {
        try {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }
}
