/*
 * Robolectric tests for the add-on's parts of the live screen: the account items in the settings
 * panel, the scrolling announcement, the exit dialog, the heartbeat's update offers and notices,
 * the update download, and the resolution label on the info bar. Each test writes a server.json
 * into the served folder, opens the live screen, advances the looper, and finds dialogs and views
 * by their visible text.
 */
package com.torvorio.addon;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.base.livesettings.LiveSettingController;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.LiveSettingItem;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IkdsLiveScreenTest extends IkdsServerTest {

    /** The heartbeat starts once per process; each test starts it again on its own live screen. */
    @Before
    public void resetHeartbeat() throws Exception {
        Field f = IkdsUpdate.class.getDeclaredField("started");
        f.setAccessible(true);
        f.setBoolean(null, false);
        // Default server data for each test: no announcement, latest version 1, no forced update
        // and no notices.
        data("", 1, false, "[]");
    }

    /**
     * The version name is built as 1. followed by latest, and notify is inserted as raw JSON for
     * the notices array. announcement goes in unescaped, so it must not contain quotes.
     */
    void data(String announcement, int latest, boolean force, String notify) throws Exception {
        write("server.json", "{\"announcement\":\"" + announcement + "\",\"heartbeat\":{\"latest_version_code\":" + latest
                + ",\"latest_version_name\":\"1." + latest + "\",\"force_update\":" + force
                + ",\"update_content\":\"修复若干问题\",\"apk_url\":\"http://127.0.0.1:18780/update.apk\",\"notify\":" + notify + "}}");
    }

    /** The live screen as the app opens it (its onCreate hands it to the add-on). */
    static LivePlayActivity live() {
        return Robolectric.buildActivity(LivePlayActivity.class).setup().get();
    }

    static View content(LivePlayActivity a) {
        return a.findViewById(android.R.id.content);
    }

    /**
     * Waits until the newest dialog is showing and holds a view with text s, then returns it. A
     * dialog shown earlier is not searched.
     */
    static Dialog dialogWith(String s) throws Exception {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), s) != null);
        return ShadowDialog.getLatestDialog();
    }

    static void click(Dialog d, String s) {
        // Throws if the dialog holds no view with that text.
        text(d.getWindow().getDecorView(), s).performClick();
    }

    @Test
    public void accountItemsOfSettingsPanelOpenLoginLogOutAndFlipLabel() throws Exception {
        write("state.json", "{\"accounts\":{\"alice\":{\"password\":\"secret1\"}}}");
        LivePlayActivity a = live();
        LiveSettingController c = LivePlayActivity.settingController;
        // Item 1 of group 0 is the account label the test watches change.
        LiveSettingItem item = a.settingGroups.get(0).getLiveSettingItems().get(1);
        // In group 0, item 0 opens the login form in register mode with the email field visible,
        // and item 1 opens it without the register extra.
        LiveSettingController.selectedGroup = 0;
        c.onSettingClicked(0);
        Intent reg = shadowOf(a).getNextStartedActivity();
        assertEquals(IkdsLoginActivity.class.getName(), reg.getComponent().getClassName());
        IkdsLoginActivity form = IkdsLoginActivityTest.open(reg);
        assertEquals(View.VISIBLE, form.findViewById(IkdsLoginActivityTest.EMAIL).getVisibility());
        c.onSettingClicked(1);
        assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("ikds_register", false));

        // After a saved login and a sync hash, item 2 logs out: it empties the token, removes the
        // hash and shows a toast. A second tap only reports that no account is signed in.
        Ikds.saveLogin(IkdsLoginActivityTest.serverLogin(), "alice");
        Hawk.put("ikds_sync_hash", "h1");
        IkdsHook.updateLoginLabel();
        assertEquals("已登录", item.getItemName());
        c.onSettingClicked(2);
        assertEquals("", Ikds.token());
        assertFalse(Hawk.contains("ikds_sync_hash"));
        assertEquals("已退出账号，已清除同步的播放列表", ShadowToast.getTextOfLatestToast());
        IkdsHook.updateLoginLabel();
        assertEquals("登录账号", item.getItemName());
        c.onSettingClicked(2);
        assertEquals("当前尚未登录账号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void announcementScrollsOnEachOpeningButNotWhenEmpty() throws Exception {
        // With an empty announcement, no view is added to the content area, even after settling.
        LivePlayActivity quiet = live();
        int views = ((ViewGroup) content(quiet)).getChildCount();
        settle();
        assertEquals(views, ((ViewGroup) content(quiet)).getChildCount());
        // A new live screen reads the changed data. A marquee TextView scrolls only while
        // selected, so both its ellipsize and selected state are checked.
        data("今晚八点直播球赛", 1, false, "[]");
        LivePlayActivity a = live();
        until(() -> text(content(a), "今晚八点直播球赛") != null);
        TextView marquee = text(content(a), "今晚八点直播球赛");
        assertEquals(android.text.TextUtils.TruncateAt.MARQUEE, marquee.getEllipsize());
        assertTrue(marquee.isSelected());
    }

    @Test
    public void exitDialogShowsCopyrightAndItsButtonsWork() throws Exception {
        LivePlayActivity a = live();
        IkdsHook.showExitDialog(a);
        Dialog d = dialogWith(a.getString(R.string.ikds_copyright));
        // 再看一会 closes the dialog. 软件设置 opens the settings popup within a second, and 退出软件 finishes
        // the activity.
        click(d, "再看一会");
        assertFalse(d.isShowing());

        IkdsHook.showExitDialog(a);
        click(dialogWith("软件设置"), "软件设置");
        idle(1);
        assertTrue(LivePlayActivity.settingController.popupWindow.isShowing());

        IkdsHook.showExitDialog(a);
        d = dialogWith("退出软件");
        // A security manager whose checkExit throws stops System.exit from ending the test JVM,
        // while checkPermission allows everything else. The previous manager is restored in
        // finally.
        SecurityManager sm = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            click(d, "退出软件");
        } finally {
            System.setSecurityManager(sm);
        }
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void heartbeatOffersNewerVersionOncePerDayForcedOnlyWayOutDownloadsAndInstalls() throws Exception {
        // Serves an APK body and announces version 2 as latest, not forced.
        write("update.apk", "APK-BYTES");
        data("", 2, false, "[]");
        LivePlayActivity a = live();
        idle(6);
        // The optional offer is cancelable. After 稍后再说, another 120 s brings no new offer, since
        // it is offered once per day.
        Dialog d = dialogWith("最新版本：v1.2");
        assertTrue(shadowOf(d).isCancelable());
        click(d, "稍后再说");
        assertFalse(d.isShowing());
        idle(120);
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A forced version 3 brings a new offer with no later button, and back does not close it.
        // 立即更新 downloads the file into the external cache and starts a view intent for the APK
        // type with read permission granted.
        data("", 3, true, "[]");
        idle(120);
        d = dialogWith("最新版本：v1.3");
        assertNull(text(d.getWindow().getDecorView(), "稍后再说"));
        d.onBackPressed();
        assertTrue(d.isShowing());
        click(d, "立即更新");
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        assertEquals("content://com.dszb.iinn.fileproviderxh", uri.getScheme() + "://" + uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(a.getExternalCacheDir(), "ikds_update.apk");
        assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void failedDownloadIsTold() throws Exception {
        // The missing file makes the server answer 404, and the toast carries that code.
        IkdsUpdate.downloadAndInstall(live(), "http://127.0.0.1:18780/missing.apk");
        until(() -> "下载失败(404)".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noticesShowOneAtATimeOncePerIdUnlessRepeatWithLinkAndImage() throws Exception {
        // A real PNG is copied so the notice image can decode. Notice 1 has a link; notice 2 has
        // an image and repeat set.
        Files.copy(Paths.get("src/main/res/drawable/ikds_qr.png"), new File(dir, "n.png").toPath());
        data("", 1, false, "[{\"id\":1,\"content\":\"今晚维护\",\"link\":\"http://127.0.0.1/m\"},"
                + "{\"id\":2,\"content\":\"新频道上线\",\"image\":\"http://127.0.0.1:18780/n.png\",\"repeat\":true}]");
        LivePlayActivity a = live();
        idle(6);
        Dialog first = dialogWith("今晚维护");
        // 查看详情 closes the notice and starts a view intent for its link.
        click(first, "查看详情");
        assertFalse(first.isShowing());
        assertEquals(Uri.parse("http://127.0.0.1/m"), shadowOf(a).getNextStartedActivity().getData());

        // The next round brings notice 2, which has no link button. Its image is the first child
        // of the text view's parent.
        idle(120);
        Dialog second = dialogWith("新频道上线");
        assertNull(text(second.getWindow().getDecorView(), "查看详情"));
        ImageView image = (ImageView) ((ViewGroup) text(second.getWindow().getDecorView(), "新频道上线").getParent()).getChildAt(0);
        until(() -> image.getDrawable() != null);
        click(second, "知道了");

        idle(120);
        // Because notice 2 repeats, the following round shows it again, as a new dialog.
        Dialog third = dialogWith("新频道上线");
        assertTrue(third != second);
        click(third, "知道了");
    }

    @Test
    public void playerInfoLabelShowsResolutionWhileInfoBarIsShown() throws Exception {
        LivePlayActivity a = live();
        a.infoBar.setVisibility(View.VISIBLE);
        // A 1920 by 1080 size while the bar is visible makes the label read 1080P. Hiding the bar
        // blanks the label within a second.
        a.videoView.onVideoSizeChanged(1920, 1080);
        idle(2);
        TextView label = text(a.infoBar, "1080P");
        assertNotNull(label);
        a.infoBar.setVisibility(View.GONE);
        idle(1);
        assertEquals("", label.getText().toString());
    }
}
