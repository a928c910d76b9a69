/*
 * Robolectric tests for the live TV player screen. Each test writes a playlist into a temporary
 * folder that a stub HTTP server serves on port 18780, stores its address under the Hawk key
 * live_url, starts the activity, and waits until a channel is chosen or the status line reports
 * 失败. Key presses, drawer row clicks and settings-panel clicks then drive the screen. Assertions
 * read the activity's fields, its static playing and selected indexes, and the video view's URL
 * through reflection. The last test calls the playlist parser directly, without an activity.
 */
package com.github.tvbox.osc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.base.livesettings.LiveSettingController;
import androidx.recyclerview.widget.RecyclerView;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.LiveChannelGroup;
import com.github.tvbox.osc.bean.LiveChannelItem;
import com.orhanobut.hawk.Hawk;
import com.torvorio.addon.Ikds;
import com.torvorio.addon.IkdsHook;
import com.torvorio.addon.IkdsLocalServer;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import ikds.stub.StubServer;
import xyz.doikki.videoplayer.player.VideoView;

@RunWith(RobolectricTestRunner.class)
public class LivePlayActivityTest {
    /**
     * Base URL of the stub server. Its port must match the one passed to StubServer.start in
     * setUp, because every channel and logo URL in the playlists is built from it.
     */
    private static final String S = "http://127.0.0.1:18780/";
    /**
     * Three channels in two groups, with a logo only on the first. This lets tests check group
     * order, wrapping inside a group, and logos shown or hidden per channel.
     */
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-logo=\"" + S + "n1.png\" group-title=\"新闻\",新闻一台\n" + S + "n1.mp4\n"
            + "#EXTINF:-1 group-title=\"新闻\",新闻二台\n" + S + "n2.mp4\n"
            + "#EXTINF:-1 group-title=\"影视\",电影一台\n" + S + "m1.mp4\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    /**
     * Kept by start so the lifecycle test can pause and resume the same activity it launched.
     */
    private ActivityController<LivePlayActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Serves files from the temporary folder, so a playlist that start writes there is
        // reachable at S followed by its file name.
        server = StubServer.start(tmp.getRoot(), 18780);
        // Every source is reported as 60000 ms long with no preparation delay, so the shadow
        // player can prepare and the video view can reach its playing state.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the playlist as UTF-8 because the channel names are Chinese, then runs the activity
     * through create, start and resume. It returns once a channel is chosen or a failure is shown;
     * if neither happens, waitFor fails the test.
     */
    private LivePlayActivity start(String file, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), file).toPath(), text.getBytes(StandardCharsets.UTF_8));
        Hawk.put("live_url", S + file);
        controller = Robolectric.buildActivity(LivePlayActivity.class).setup();
        final LivePlayActivity a = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.currentChannel != null || status(a).getText().toString().contains("失败");
            }
        });
        return a;
    }

    /**
     * Polls up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round so
     * results posted by the background load get handled. If the condition is already true, there
     * is no sleep. The final assertTrue turns a timeout into a test failure instead of a silent
     * return.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    private static TextView status(LivePlayActivity a) {
        return a.findViewById(R.id.tvStatus);
    }

    /**
     * getDeclaredField looks only at the direct superclass of the video view's runtime class. If
     * mUrl moves up or down the hierarchy, this lookup throws NoSuchFieldException.
     */
    private static String playing(LivePlayActivity a) throws Exception {
        java.lang.reflect.Field f = a.videoView.getClass().getSuperclass().getDeclaredField("mUrl");
        f.setAccessible(true);
        return (String) f.get(a.videoView);
    }

    /**
     * Sends a full press, down then up, so handlers on either event run. It then idles the looper
     * so posted UI work lands before the assertions.
     */
    private static void key(LivePlayActivity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Measuring the list at 600 by 1000 and laying it out binds its visible rows by hand. Without
     * this, findViewHolderForAdapterPosition returns null and reading itemView throws, so position
     * must be a row that fits in that height.
     */
    private static View row(LivePlayActivity a, int list, int position) {
        RecyclerView rv = a.drawerLayout.findViewById(list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 1000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startSetsLiveDataAndJoinsTheAddOnHooks() throws Exception {
        LivePlayActivity a = start("live.m3u", M3U);
        assertSame(a, LivePlayActivity.liveData);
        assertSame(a, LivePlayActivity.settingController.activity);
        assertEquals(6, a.settingGroups.size());
        assertEquals(Boolean.TRUE, Hawk.get("ikds_scale_init", false));
        assertSame(a, Ikds.getLivePlayActivity());
        // Advances the main looper two seconds, so work the activity posts with a delay has run
        // before the video view's parent id is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(30777361, ((View) a.videoView.getParent()).getId());
    }

    @Test
    public void servedPlaylistIsLoadedAndItsFirstChannelPlays() throws Exception {
        LivePlayActivity a = start("live.m3u", M3U);
        // The two 新闻 entries share a group-title and merge into one group, so there are two groups
        // and 影视 comes second.
        assertEquals(2, a.channelGroups.size());
        assertEquals("影视", a.channelGroups.get(1).getGroupName());
        assertEquals("新闻二台", a.channelsOf(0).get(1).getChannelName());
        assertSame(a.channelsOf(0).get(0), a.currentChannel);
        assertEquals(S + "n1.mp4", playing(a));
        assertEquals(0, LivePlayActivity.playingGroupIndex);
        assertEquals(0, LivePlayActivity.playingChannelIndex);
        assertEquals(View.GONE, status(a).getVisibility());

        // With the favourites flag on, a second activity puts 我的收藏 at group 0. The news group
        // shifts to index 1, so the playing group index is 1 while 新闻一台 still plays.
        Hawk.put("ikds_favor_v8", true);
        Hawk.put(" hide_favor", false);
        a = start("live.m3u", M3U);
        assertEquals("我的收藏", a.channelGroups.get(0).getGroupName());
        assertEquals(1, LivePlayActivity.playingGroupIndex);
        assertEquals("新闻一台", a.currentChannel.getChannelName());
        // the settings panel's 关闭收藏 drops group 0; the indexes follow the playing channel
        LivePlayActivity.settingController.selectGroup(4);
        // Taps item 4 of settings group 4. Once group 0 is dropped, the playing group index falls
        // from 1 to 0, and currentChannel is the same object found at the first slot of group 0.
        LivePlayActivity.settingController.onSettingClicked(4);
        assertEquals(0, LivePlayActivity.playingGroupIndex);
        assertSame(a.currentChannel, a.channelsOf(0).get(0));
    }

    @Test
    public void loadFailureIsToldOnScreen() throws Exception {
        // No file is written for this name, so the server answers 404. The status line must show
        // the failure with that code, and no channel is chosen.
        Hawk.put("live_url", S + "missing.m3u");
        LivePlayActivity a = Robolectric.buildActivity(LivePlayActivity.class).setup().get();
        final TextView status = status(a);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().contains("失败");
            }
        });
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.getText().toString().contains("404"));
        assertNull(a.currentChannel);
    }

    @Test
    public void drawerOpensOnOkAndChoosingPlays_upDownSwitchWithinTheGroup() throws Exception {
        LivePlayActivity a = start("live.m3u", M3U);
        // DOWN moves to the next channel in the same group, from index 0 to 1.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(S + "n2.mp4", playing(a));
        assertEquals(1, LivePlayActivity.playingChannelIndex);
        // A second DOWN from the last news channel wraps back to the first news channel rather
        // than moving into the 影视 group.
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("新闻一台", a.currentChannel.getChannelName());
        // UP from index 0 wraps the other way, to the last channel of the group.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("新闻二台", a.currentChannel.getChannelName());

        // OK opens the drawer popup with the playing channel, index 1, preselected.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.channelPopup.isShowing());
        assertSame(a.drawerLayout, a.channelPopup.getContentView());
        assertEquals(1, LivePlayActivity.selectedChannelIndex);
        // Clicking group row 1 selects 影视, whose channel adapter then holds its single channel.
        // Clicking that row plays m1.mp4, sets the playing indexes to 1 and 0, and closes the
        // popup.
        row(a, R.id.groupList, 1).performClick();
        assertEquals(1, LivePlayActivity.selectedGroupIndex);
        assertEquals(1, a.channelItemAdapter.getItemCount());
        row(a, R.id.channelList, 0).performClick();
        assertEquals(S + "m1.mp4", playing(a));
        assertEquals(1, LivePlayActivity.playingGroupIndex);
        assertEquals(0, LivePlayActivity.playingChannelIndex);
        assertFalse(a.channelPopup.isShowing());
    }

    @Test
    public void infoBarShowsEachChannelThenHides() throws Exception {
        LivePlayActivity a = start("live.m3u", M3U);
        // After start, the info bar shows the first channel numbered 1, with its logo visible
        // because the playlist gives it a tvg-logo.
        assertEquals(View.VISIBLE, a.infoBar.getVisibility());
        assertEquals("1", ((TextView) a.findViewById(R.id.infoNum)).getText().toString());
        assertEquals("新闻一台", ((TextView) a.findViewById(R.id.infoName)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoLogo).getVisibility());
        // Six seconds of looper time with no key press is enough for the bar to hide itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, a.infoBar.getVisibility());

        Hawk.put("Hide_bottom_logo", false);
        // UP from 新闻一台 wraps to 新闻二台 and shows the bar again with that name.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.VISIBLE, a.infoBar.getVisibility());
        assertEquals("新闻二台", ((TextView) a.findViewById(R.id.infoName)).getText().toString());
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(View.GONE, a.findViewById(R.id.infoLogo).getVisibility());
    }

    @Test
    public void menuOpensSettingsBackOpensExitDialog() throws Exception {
        LivePlayActivity a = start("live.m3u", M3U);
        key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(LivePlayActivity.settingController.popupWindow.isShowing());
        LivePlayActivity.settingController.popupWindow.dismiss();
        // Back shows the exit dialog instead of finishing the activity.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        a.finish();
        // Once the activity is finishing, canShowSettings reports false.
        assertFalse(a.canShowSettings());
    }

    @Test
    public void clockSpeedAndRowLogosFollowTheirSettings() throws Exception {
        LivePlayActivity a = start("live.m3u", M3U);
        View time = a.findViewById(R.id.tvTime);
        TextView speed = a.findViewById(R.id.tvNetSpeed);
        assertEquals(View.GONE, time.getVisibility());
        // In settings group 4, item 0 toggles the clock, item 1 the network speed, and item 2 the
        // logos in channel rows. Each click flips the current state.
        LivePlayActivity.settingController.selectGroup(4);
        LivePlayActivity.settingController.onSettingClicked(0);
        assertEquals(View.VISIBLE, time.getVisibility());
        // The clock text is three two-digit fields separated by colons.
        assertTrue(((TextView) time).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        LivePlayActivity.settingController.onSettingClicked(0);
        assertEquals(View.GONE, time.getVisibility());
        LivePlayActivity.settingController.onSettingClicked(1);
        assertEquals(View.VISIBLE, speed.getVisibility());
        assertTrue(speed.getText().toString().endsWith("B/s"));

        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Only channel 0 has a tvg-logo, so only its row shows one. After item 2 is toggled and
        // the drawer reopened, that row hides its logo too.
        assertEquals(View.VISIBLE, row(a, R.id.channelList, 0).findViewById(R.id.rowLogo).getVisibility());
        assertEquals(View.GONE, row(a, R.id.channelList, 1).findViewById(R.id.rowLogo).getVisibility());
        a.channelPopup.dismiss();
        LivePlayActivity.settingController.onSettingClicked(2);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, row(a, R.id.channelList, 0).findViewById(R.id.rowLogo).getVisibility());
    }

    @Test
    public void pauseUnlessSuppressed_resumeClearsTheFlag() throws Exception {
        Hawk.put("play_type", 0);
        LivePlayActivity a = start("live.m3u", M3U);
        // With no preparation delay from the media info provider, 100 ms of looper time is enough
        // for the shadow player to report playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(a.videoView.isPlaying());
        controller.pause();
        assertEquals(VideoView.STATE_PAUSED, a.videoView.getCurrentPlayState());
        controller.resume();
        assertTrue(a.videoView.isPlaying());
        // With suppressPause set, pausing the activity leaves playback running. The next resume
        // clears the flag, so it covers a single pause.
        IkdsHook.suppressPause = true;
        controller.pause();
        assertTrue(a.videoView.isPlaying());
        controller.resume();
        assertFalse(IkdsHook.suppressPause);
    }

    @Test
    public void reloadFromALocalServerPlaylistReplacesTheChannels() throws Exception {
        LivePlayActivity a = start("live.m3u", M3U);
        // The text given to IkdsLocalServer.put uses the comma-per-line form with one genre line.
        // loadSource replaces the M3U groups with that one group, and the wait ends when its only
        // channel becomes current.
        LivePlayActivity.liveData.loadSource(IkdsLocalServer.put("x", "体育,#genre#\n体育一台," + S + "s1.mp4\n"));
        final LivePlayActivity b = a;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "体育一台".equals(b.currentChannel.getChannelName());
            }
        });
        assertEquals(1, a.channelGroups.size());
        assertEquals(S + "s1.mp4", playing(a));
    }

    @Test
    public void parserReadsBothFormsAndSkipsOtherLines() {
        // Covers a header with attributes, CRLF endings, a blank line, an option line between
        // EXTINF and its URL, a URL with no EXTINF before it, an EXTINF with no group-title, and a
        // name containing a comma.
        ArrayList<LiveChannelGroup> m3u = LivePlayActivity.parsePlaylist("#EXTM3U x-tvg-url=\"e.xml\"\r\n\r\n"
                + "#EXTINF:-1 tvg-logo=\"http://l/a.png\" group-title=\"A\",甲台\r\n#EXTVLCOPT:http-user-agent=x\r\nhttp://a\r\n"
                + "http://orphan\n#EXTINF:-1,乙台\nhttp://b\n#EXTINF:-1 group-title=\"A\",丙, 台\nhttp://c\n");
        // The orphan URL is dropped. 乙台 has no group-title and goes to 未分组, which comes after
        // group A, giving two groups.
        assertEquals(2, m3u.size());
        LiveChannelItem a = m3u.get(0).getLiveChannels().get(0);
        assertEquals("甲台 http://a http://l/a.png 1", a.getChannelName() + " " + a.getUrl() + " " + a.getLogo() + " " + a.getChannelNum());
        LiveChannelItem c = m3u.get(0).getLiveChannels().get(1);
        // Channel numbers count across the whole file in order: 甲台 1, 乙台 2, 丙, 台 3. Only the text
        // after the first comma of the EXTINF line is the name, so the later comma stays in it.
        assertEquals("丙, 台 http://c 3", c.getChannelName() + " " + c.getUrl() + " " + c.getChannelNum());
        LiveChannelItem b = m3u.get(1).getLiveChannels().get(0);
        assertEquals("未分组 乙台 http://b null", m3u.get(1).getGroupName() + " " + b.getChannelName() + " " + b.getUrl() + " " + b.getLogo());

        // Covers a channel before any genre line, a line with no comma, a value that is not a URL,
        // an empty name, and spaces around a URL.
        ArrayList<LiveChannelGroup> txt = LivePlayActivity.parsePlaylist("零台,rtmp://z\n\n央视,#genre#\n垃圾行\n"
                + "一台,http://1\n二台,not-a-url\n,http://x\n卫视,#genre#\n三台, http://3 \n");
        // Three groups result: 未分组 for 零台, 央视 with only 一台 because 二台 and the nameless line are
        // skipped, and 卫视.
        assertEquals(3, txt.size());
        assertEquals("未分组", txt.get(0).getGroupName());
        assertEquals("零台", txt.get(0).getLiveChannels().get(0).getChannelName());
        assertEquals(1, txt.get(1).getLiveChannels().size());
        LiveChannelItem three = txt.get(2).getLiveChannels().get(0);
        // 三台 is numbered 3, after 零台 and 一台, and its URL comes back trimmed.
        assertEquals("卫视 三台 http://3 3", txt.get(2).getGroupName() + " " + three.getChannelName() + " " + three.getUrl() + " " + three.getChannelNum());
        // Input with no valid channel gives an empty list, not an empty group.
        assertTrue(LivePlayActivity.parsePlaylist("garbage\n\n#just a comment\n").isEmpty());
    }
}
