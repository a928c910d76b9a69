/*
 * Robolectric tests of playlist handling around the live screen: picking and deleting lists in the
 * picker dialog, the import and EPG pages, lists pushed from the server to a logged-in user,
 * logout, manual and timed refresh, and a saved local list that no longer exists. Each test gets a
 * fresh data folder holding one account, a pushed list for it and two playlists, served on port
 * 18780. Playback counts as reached once the live screen's current channel has the expected name,
 * since the shadow media player treats every stream as a playable minute. Static state on
 * LivePlayActivity and IkdsHook is reset after each test so it does not carry into the next.
 */
package com.torvorio.addon;

import static com.torvorio.addon.IkdsServerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.base.App;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.AddressItem;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ikds.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IkdsPlaylistsTest {

    /**
     * A second playlist on the test server, added as the user's own list.
     */
    private static final String MINE = "http://127.0.0.1:18780/mine.m3u";
    /**
     * Holds backslash-n pairs, not newlines, because it is pasted into a JSON string in
     * server.json, where they decode to newlines; comparisons therefore apply replace("\\n",
     * "\n").
     */
    private static final String PUSHED = "体育,#genre#\\n体育一台,http://127.0.0.1:18780/channel.mp4\\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private StubServer server;
    private LivePlayActivity live;
    private String builtin;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        pushList(PUSHED);
        write("state.json", "{\"accounts\":{\"u1\":{\"password\":\"pw\",\"email\":\"u1@x.cn\"}}}");
        write("live.m3u", "新闻,#genre#\n新闻一台,http://127.0.0.1:18780/channel.mp4\n");
        write("mine.m3u", "我的,#genre#\n我的一台,http://127.0.0.1:18780/channel.mp4\n");
        server = StubServer.start(data, 18780);
        // Every stream gets a duration of 60000 ms and no preparation delay, so the player can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Read from the app's resources, so the tests hold for whatever built-in address is
        // configured.
        builtin = App.instance.getString(R.string.ikds_builtin_url);
    }

    @After
    public void tearDown() {
        // The refresh test stops the server itself and nulls the field to avoid a second stop.
        if (server != null) server.stop();
        LivePlayActivity.liveData = null;
        IkdsHook.suppressPause = false;
    }

    @Test
    public void pickerMarksCurrent_choosingStoresReloadsAndRelabelsBar() throws Exception {
        Ikds.addLiveSource("我的列表", MINE);
        start(null, "新闻一台");
        idle(1500);
        // The playlist label is the second child of the video view's parent.
        TextView bar = (TextView) ((ViewGroup) live.videoView.getParent()).getChildAt(1);
        assertEquals("播放列表: 内置列表", bar.getText().toString());

        // Menu item 1 opens the playlist picker.
        IkdsLiveManage.onItemClick(live, 1);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A check mark marks the current list and a triangle the others; all() matches by prefix,
        // so exactly one current entry is expected.
        assertEquals(1, all(picker, "\u2713  内置列表").size());
        all(picker, "\u25B8  我的列表").get(0).performClick();
        // Gives the chosen list time to load before waiting for its channel.
        idle(700);
        assertEquals(MINE, Ikds.currentLiveUrl());
        plays("我的一台");
        assertEquals("播放列表: 我的列表", bar.getText().toString());
    }

    @Test
    public void deleteInPickerAsksThenRemovesAndFallsBackToBuiltin_builtinStays() throws Exception {
        Ikds.addLiveSource("我的列表", MINE);
        Hawk.put("live_url", MINE);
        start(null, "我的一台");
        IkdsHook.showPlaylistPicker(live);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Only the user's own list has a delete button; the built-in one has none.
        List<TextView> deletes = all(picker.getWindow().getDecorView(), "删除");
        assertEquals(1, deletes.size());
        deletes.get(0).performClick();
        // Deleting asks first in a second dialog, and the current list is unchanged until that is
        // confirmed.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertNotSame(picker, confirm);
        assertEquals(1, all(confirm.getWindow().getDecorView(), "确定删除播放列表？\n我的列表").size());
        assertEquals(MINE, Ikds.currentLiveUrl());

        all(confirm.getWindow().getDecorView(), "删除").get(0).performClick();
        // Runs the posted toast and reload.
        idle(0);
        assertEquals("已删除: 我的列表", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(builtin), urls());
        assertEquals(builtin, Ikds.currentLiveUrl());
        plays("新闻一台");
        assertFalse(picker.isShowing());

        // Deleting the built-in list directly is refused with false and leaves the list as it was.
        assertFalse(Ikds.deleteLiveSource(builtin));
        assertEquals(List.of(builtin), urls());
    }

    @Test
    public void importPageRefusesEmptyAddressThenAddsOwnPlaylist() throws Exception {
        start(null, "新闻一台");
        IkdsLiveManage.onItemClick(live, 0);
        assertTrue(IkdsHook.suppressPause);
        ActivityController<IkdsManageActivity> c = Robolectric.buildActivity(
                IkdsManageActivity.class, shadowOf(live).getNextStartedActivity()).setup();
        IkdsManageActivity page = c.get();
        ((EditText) page.findViewById(IkdsManageActivity.ID_NAME)).setText("我的列表");
        page.findViewById(IkdsManageActivity.ID_OK).performClick();
        // An empty address keeps the page open with this status, and nothing is added.
        assertEquals("请输入列表地址", ((TextView) page.findViewById(IkdsManageActivity.ID_STATUS)).getText().toString());
        assertFalse(page.isFinishing());
        assertEquals(List.of(builtin), urls());

        ((EditText) page.findViewById(IkdsManageActivity.ID_URL)).setText(MINE);
        page.findViewById(IkdsManageActivity.ID_OK).performClick();
        assertTrue(page.isFinishing());
        assertEquals(List.of(builtin, MINE), urls());
        assertEquals("我的列表", Ikds.sourceNameFor(MINE));
        c.pause();
        assertFalse(IkdsHook.suppressPause);
    }

    @Test
    public void epgPageSetsCustomAddress_emptyReturnsToBuiltin() throws Exception {
        start(null, "新闻一台");
        // Item 3 opens the EPG form, which has an address field but no name field.
        IkdsLiveManage.onItemClick(live, 3);
        Intent open = shadowOf(live).getNextStartedActivity();
        IkdsManageActivity page = Robolectric.buildActivity(IkdsManageActivity.class, open).setup().get();
        assertNull(page.findViewById(IkdsManageActivity.ID_NAME));
        ((EditText) page.findViewById(IkdsManageActivity.ID_URL)).setText("http://127.0.0.1:18780/epg.xml");
        page.findViewById(IkdsManageActivity.ID_OK).performClick();
        // Read with default false, so true proves the flag was written.
        assertTrue(Hawk.get("ikds_epg_custom", false));
        assertTrue(page.isFinishing());

        // Reopened with the same intent; an empty address must restore the built-in EPG.
        page = Robolectric.buildActivity(IkdsManageActivity.class, open).setup().get();
        ((EditText) page.findViewById(IkdsManageActivity.ID_URL)).setText("");
        page.findViewById(IkdsManageActivity.ID_OK).performClick();
        // Read with default true, so false proves the flag was written as false, not just left
        // absent.
        assertFalse(Hawk.get("ikds_epg_custom", true));
        idle(0);
        assertEquals("已恢复内置EPG", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSyncListsPushedPlaylistServedLocally_unchangedListSkipped() throws Exception {
        login();
        // The ikds_from_login extra makes the screen sync the user's lists; the pushed one becomes
        // entry 1, served from a local address on port 9979 whose body is the pushed text with
        // real newlines.
        start(new Intent().putExtra("ikds_from_login", true), "新闻一台");
        AddressItem pushed = Ikds.liveUrlList().get(1);
        assertEquals("体育推送", pushed.getLiveUrlName());
        assertTrue(pushed.getLiveUrl().startsWith("http://127.0.0.1:9979/"));
        assertEquals(PUSHED.replace("\\n", "\n"), fetch(pushed.getLiveUrl()));

        // Syncing unchanged content keeps the same address and adds nothing.
        Ikds.syncUserPlaylists();
        assertEquals(List.of(builtin, pushed.getLiveUrl()), urls());

        // Changed content replaces the entry with one at a new address, so there are still 2
        // entries.
        pushList("新内容\\n");
        Ikds.syncUserPlaylists();
        assertEquals(2, urls().size());
        assertNotEquals(pushed.getLiveUrl(), urls().get(1));
        assertEquals("新内容\n", fetch(urls().get(1)));
    }

    @Test
    public void logoutRemovesSyncedPlaylistsAndFallsBackToBuiltin() throws Exception {
        start(null, "新闻一台");
        login();
        Ikds.syncUserPlaylists();
        String synced = urls().get(1);
        Hawk.put("live_url", synced);
        Ikds.reloadCurrentSource(synced);
        plays("体育一台");
        // Account menu item 2 logs out, dropping the token and every synced list and moving
        // playback to the built-in list.
        IkdsHook.onAccountClick(live, 2);
        idle(0);
        assertEquals("已退出账号，已清除同步的播放列表", ShadowToast.getTextOfLatestToast());
        assertEquals("", Ikds.token());
        assertEquals(List.of(builtin), urls());
        assertEquals(builtin, Ikds.currentLiveUrl());
        plays("新闻一台");
        assertFalse(IkdsLocalServer.has(synced.substring(22, synced.length() - 4)));
    }

    @Test
    public void refreshListToastsWhyOrCounts() throws Exception {
        start(null, "新闻一台");
        // Without a login the refresh is refused; with one it syncs the single pushed list, and
        // with the server stopped it reports a connection failure.
        assertEquals("未登录账号，请先登录后再刷新", refreshFromMenu());
        login();
        assertEquals("刷新完成，已同步 1 个播放列表", refreshFromMenu());
        assertEquals("刷新完成，已同步 1 个播放列表", Ikds.refreshRemoteSources());
        assertEquals(2, urls().size());
        server.stop();
        server = null;
        assertEquals("服务器连接失败，请检查网络后重试", Ikds.refreshRemoteSources());
    }

    @Test
    public void autoRefreshFetchesOnlyWhenDue() throws Exception {
        start(null, "新闻一台");
        login();
        // A refresh time of now is not due, so nothing is fetched; seven hours ago is due and
        // pulls in the pushed list.
        Hawk.put("ikds_refresh_time", System.currentTimeMillis());
        Ikds.autoRefreshIfDue();
        assertEquals(List.of(builtin), urls());
        Hawk.put("ikds_refresh_time", System.currentTimeMillis() - 7 * 3600 * 1000L);
        Ikds.autoRefreshIfDue();
        assertEquals("体育推送", Ikds.sourceNameFor(urls().get(1)));
    }

    @Test
    public void deadLocalSourceGivesWayToBuiltin_storedOneKept() throws Exception {
        // A local address with nothing stored behind it gives way to the built-in list; one stored
        // through IkdsLocalServer.put is kept.
        Hawk.put("live_url", "http://127.0.0.1:9979/gone0000.m3u");
        start(null, "新闻一台");
        assertEquals(builtin, Ikds.currentLiveUrl());
        String stored = IkdsLocalServer.put("x", PUSHED.replace("\\n", "\n"));
        Hawk.put("live_url", stored);
        start(null, "体育一台");
        assertEquals(stored, Ikds.currentLiveUrl());
    }

    /**
     * Polls up to 200 times 50 ms for the first toast that is not the in-progress notice; null if
     * none arrives in time.
     */
    private String refreshFromMenu() throws InterruptedException {
        IkdsLiveManage.onItemClick(live, 2);
        for (int i = 0; i < 200; i++) {
            idle(0);
            String t = ShadowToast.getTextOfLatestToast();
            if (!"正在刷新远程列表内容…".equals(t)) return t;
            Thread.sleep(50);
        }
        return null;
    }

    private void login() throws Exception {
        // Logs u1 in from device d1 and saves the token, as the login screen would.
        JSONObject r = Ikds.dispatch(new JSONObject().put("action", "login")
                .put("username", "u1").put("password", "pw").put("device_id", "d1"));
        Ikds.saveLogin(r.getString("token"), "u1");
    }

    /** Starts the live screen as the app does and waits until it plays the channel. */
    private void start(Intent intent, String channel) throws Exception {
        live = Robolectric.buildActivity(LivePlayActivity.class, intent).setup().get();
        plays(channel);
    }

    private void plays(String channel) throws Exception {
        until(() -> live.currentChannel != null && channel.equals(live.currentChannel.getChannelName()));
    }

    private void pushList(String content) throws Exception {
        // The content goes into the JSON text unescaped, so it must already be valid inside a JSON
        // string.
        write("server.json", "{\"playlists\":{\"u1\":[{\"id\":\"p1\",\"name\":\"体育推送\",\"content\":\"" + content + "\"}]}}");
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String fetch(String url) throws Exception {
        return Ikds.readText(new URL(url).openStream());
    }

    private static List<String> urls() {
        List<String> out = new ArrayList<>();
        for (AddressItem it : Ikds.liveUrlList()) out.add(it.getLiveUrl());
        return out;
    }

    /**
     * Advances the main looper's clock by milliseconds, running what is due; this differs from the
     * seconds-based idle in IkdsServerTest.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Depth-first, so nested matches come in view order; prefix matching tolerates text after the
     * label.
     */
    private static List<TextView> all(View v, String prefix) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), prefix));
        }
        return out;
    }
}
