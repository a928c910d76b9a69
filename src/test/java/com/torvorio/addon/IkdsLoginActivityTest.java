/*
 * Robolectric tests of the login screen, driven through its widgets by fixed view ids and checked
 * by where it leads: each way in (password login, registration with a mailed code, auto-login with
 * a saved token, skip) must start the live screen with the ikds_from_login extra and finish the
 * login screen. The inherited server reads and writes state.json in a temporary folder, so tests
 * both seed accounts there and read back the tokens and codes it records. Results that need a
 * server reply are awaited with until, because they arrive after background work; local checks are
 * read at once.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IkdsLoginActivityTest extends IkdsServerTest {
    /**
     * Ids the test looks widgets up by; if the activity gives its views other ids, findViewById
     * returns null and the casts or clicks below throw.
     */
    static final int USER = 0x01D6A001, PWD = 0x01D6A002, EMAIL = 0x01D6A003, CODE = 0x01D6A004,
            SEND = 0x01D6A005, LOGIN = 0x01D6A006, MODE = 0x01D6A007, SKIP = 0x01D6A008;

    @Before
    public void account() throws Exception {
        // JUnit runs the superclass's @Before first, so the data folder and server exist before
        // this one account (alice, secret1) is written.
        write("state.json", "{\"accounts\":{\"alice\":{\"password\":\"secret1\",\"email\":\"a@x.io\"}}}");
    }

    static IkdsLoginActivity open(Intent intent) {
        // setup() runs create, start and resume, so the form is laid out and clickable, and any
        // check made on opening has begun, when the test gets the activity.
        return Robolectric.buildActivity(IkdsLoginActivity.class, intent).setup().get();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Waits for the live screen to be started with ikds_from_login, as every way in does. */
    static void assertEntersLive(Activity a) throws Exception {
        // The start may follow a server reply, so this polls; peek leaves the intent queued for
        // the next line to take.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(LivePlayActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("ikds_from_login", false));
        assertTrue(a.isFinishing());
    }

    /** A login as another app would send it: from this device's id. */
    static String serverLogin() throws Exception {
        // Logs in as alice with the same device id the app reports, so the token is valid for this
        // device; after setDevice changes that id, a second call logs in from another device.
        return Ikds.dispatch(new JSONObject().put("action", "login").put("username", "alice").put("password", "secret1")
                .put("device_id", Ikds.deviceId(RuntimeEnvironment.getApplication()))).getString("token");
    }

    static void setDevice(String id) {
        // Changes the device id that the serverLogin calls and the opened activity see, letting
        // one test act as two boxes.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void loginWithGoodPasswordKeepsTokenAndEntersLive() throws Exception {
        IkdsLoginActivity a = open(new Intent());
        type(a, USER, "alice");
        type(a, PWD, "secret1");
        a.findViewById(LOGIN).performClick();
        assertEntersLive(a);
        assertEquals("alice", Ikds.username());
        // The server keeps the newest token per user under latest; the saved token must be that
        // one.
        assertEquals(state().getJSONObject("latest").getString("alice"), Ikds.token());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        IkdsLoginActivity a = open(new Intent());
        type(a, USER, "alice");
        // Only the user name is filled, so the refusal is local and its toast is read without
        // polling.
        a.findViewById(LOGIN).performClick();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        type(a, PWD, "wrong");
        a.findViewById(LOGIN).performClick();
        // A wrong password needs the server's answer, so this waits; afterwards no token is kept
        // and nothing is started.
        until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Ikds.token());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void registerWithMailedCodeAfterCountdownButton() throws Exception {
        IkdsLoginActivity a = open(new Intent());
        // Switches the form to registration, which uses the email and code fields.
        a.findViewById(MODE).performClick();
        type(a, USER, "bob");
        type(a, PWD, "secret2");
        type(a, EMAIL, "b@x.io");
        TextView send = a.findViewById(SEND);
        send.performClick();
        until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        // The countdown starts at 60 seconds once sending succeeds.
        assertEquals("60s后重发", send.getText().toString());
        // A second press while counting down must not restart it: one second later the label shows
        // 59.
        send.performClick();
        idle(1);
        assertEquals("59s后重发", send.getText().toString());
        // 1 + 60 seconds have passed, so the countdown has ended and the button is usable again.
        idle(60);
        assertEquals("发送验证码", send.getText().toString());
        // The server records the mailed code under codes, keyed by the email address.
        type(a, CODE, state().getJSONObject("codes").getString("b@x.io"));
        a.findViewById(LOGIN).performClick();
        assertEntersLive(a);
        assertEquals("bob", Ikds.username());
        assertEquals("b@x.io", state().getJSONObject("accounts").getJSONObject("bob").getString("email"));
    }

    @Test
    public void autoLoginWithValidTokenEntersLive() throws Exception {
        // A valid token saved before opening must log in with no input.
        Ikds.saveLogin(serverLogin(), "alice");
        assertEntersLive(open(new Intent()));
    }

    @Test
    public void autoLoginWithExpiredTokenClearsLoginAndLeavesFormUsable() throws Exception {
        // The server does not know this token, so the auto-login fails; the test waits for the
        // token to be cleared and then finds the form still refusing empty fields.
        Ikds.saveLogin("gone", "alice");
        IkdsLoginActivity a = open(new Intent());
        until(() -> Ikds.token().isEmpty());
        a.findViewById(LOGIN).performClick();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void autoLoginKickedByAnotherDeviceTellsWhy() throws Exception {
        // Box-a logs in and saves the token, box-b then logs in as alice, and box-a opens the app:
        // its token is no longer the latest, and the toast must say so.
        setDevice("box-a");
        Ikds.saveLogin(serverLogin(), "alice");
        setDevice("box-b");
        serverLogin();
        setDevice("box-a");
        IkdsLoginActivity a = open(new Intent());
        until(() -> Ikds.token().isEmpty());
        assertEquals("账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void skipEntersLive() throws Exception {
        IkdsLoginActivity a = open(new Intent());
        a.findViewById(SKIP).performClick();
        assertEntersLive(a);
    }
}
