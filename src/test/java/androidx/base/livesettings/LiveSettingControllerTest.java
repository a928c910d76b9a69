/*
 * Robolectric tests that drive the live screen's settings popup, reached through the static
 * settingController of LivePlayActivity. They click rows and send D-pad keys, then check stored
 * Hawk values, row labels and their ✓ marks, started intents, toasts and the private state of the
 * video view. setUp stores a few preferences before the activity is built and refreshes the
 * controller. Each test then works through click, key and the dialog helper, running the main
 * looper after every step so that posted UI work finishes before the assertions. Group numbers are
 * positions in the left list, and item numbers are positions in the right list.
 */
package androidx.base.livesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.base.player.PlayerConfigApplier;
import androidx.base.player.SurfaceRenderViewFactory;
import androidx.base.receiver.BootReceiver;
import androidx.test.platform.app.InstrumentationRegistry;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.LiveChannelGroup;
import com.github.tvbox.osc.bean.LiveChannelItem;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.github.tvbox.osc.ui.tv.CustomView.CustomRecyclerView;
import com.orhanobut.hawk.Hawk;
import com.torvorio.addon.IkdsBootActivity;
import com.torvorio.addon.IkdsLoginActivity;
import com.torvorio.addon.IkdsManageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.ijk.IjkPlayerFactory;
import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.BaseVideoView;

@RunWith(RobolectricTestRunner.class)
public class LiveSettingControllerTest {
    LivePlayActivity a;
    LiveSettingController c;

    @Before
    public void setUp() {
        // focusSide is static and so survives between tests. Resetting it gives each test the same
        // starting side, 1, which the key test shows to be the group list.
        LiveSettingController.focusSide = 1;
        // Stored before the activity is built so that the popup reads these values from the start,
        // as the time and boot rows show.
        Hawk.put("live_show_time", true);
        Hawk.put("boot_start", true);
        Hawk.put(" hide_favor", true);
        // Gives every media source a duration of 60000 ms so that Robolectric's shadow media
        // player can prepare whatever the player is handed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        a = Robolectric.buildActivity(LivePlayActivity.class).setup().get();
        c = LivePlayActivity.settingController;
        c.refresh();
        idle();
    }

    /**
     * Runs the tasks already due on the main looper, such as adapter updates, without advancing
     * the clock.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scrolls first and idles so that the row is laid out and bound, because
     * findViewHolderForAdapterPosition returns null for a position that is not bound.
     */
    static View row(CustomRecyclerView list, int position) {
        list.scrollToItem(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(CustomRecyclerView list, int position) {
        return ((TextView) row(list, position)).getText().toString();
    }

    /**
     * Selects the group and lets the item list rebuild for it before clicking the item. The order
     * matters because item positions depend on the group.
     */
    void click(int group, int item) {
        row(c.groupList, group).performClick();
        idle();
        row(c.itemList, item).performClick();
        idle();
    }

    /**
     * Sends only an ACTION_DOWN event to the popup's root view and returns whether something
     * consumed it.
     */
    boolean key(int code) {
        return c.popupWindow.getContentView().getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /**
     * Reads a private field of BaseVideoView through reflection, to see which factory or scale the
     * player actually received.
     */
    Object player(String field) throws Exception {
        java.lang.reflect.Field f = BaseVideoView.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(a.videoView);
    }

    /**
     * The theme chooser and the other option dialogs keep their rows in differently named lists,
     * so the type of the latest dialog decides which list is clicked.
     */
    static void chooseInLatestDialog(int position) {
        Object d = ShadowDialog.getLatestDialog();
        row(d instanceof ThemeDialog ? ((ThemeDialog) d).themeList : ((OptionDialog) d).optionList, position).performClick();
        idle();
    }

    @Test
    public void opensOnGroupZeroShowsStoredChecksAndClosesAfterTimeout() {
        assertTrue(c.popupWindow.isShowing());
        assertEquals(0, LiveSettingController.selectedGroup);
        assertEquals(6, c.groupAdapter.getItemCount());
        assertEquals("注册登录", text(c.groupList, 0));
        assertEquals("登录账号", text(c.itemList, 1));
        // The first show stays 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(c.popupWindow.isShowing());
        // Visiting groups 4 and 5 checks the values stored in setUp; these clicks are the actions
        // that restart the timer.
        row(c.groupList, 4).performClick();
        idle();
        assertEquals("显示时间  ✓", text(c.itemList, 0));
        assertEquals("显示网速", text(c.itemList, 1));
        row(c.groupList, 5).performClick();
        idle();
        assertEquals("开机自启  ✓", text(c.itemList, 6));
        assertEquals("关闭密码", text(c.itemList, 5));
        // After an action it stays 10 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(c.popupWindow.isShowing());
        // 9 s plus 2 s crosses the 10 s limit, so the popup closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(c.popupWindow.isShowing());
    }

    @Test
    public void keysWrapOnBothSidesMoveFocusAndOkActsOnlyOnItems() {
        // With focus on the groups, UP from group 0 wraps to the last of the six groups, 5, which
        // lists 7 items; DOWN wraps back to group 0, which has 3 items.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(5, LiveSettingController.selectedGroup);
        assertEquals(7, c.itemAdapter.getItemCount());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, LiveSettingController.selectedGroup);
        assertEquals(3, c.itemAdapter.getItemCount());
        // RIGHT on the groups side leaves focusSide at 1. The first LEFT moves to the items (0),
        // and a second LEFT stays there.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, LiveSettingController.focusSide);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, LiveSettingController.focusSide);
        // On the items, UP from item 0 wraps to the last item, 2, and DOWN wraps back to 0.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(2, LiveSettingController.selectedItem);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, LiveSettingController.selectedItem);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(1, LiveSettingController.selectedItem);
        idle();
        // The focused item row is painted in the theme_2 colour, which matches the theme default
        // of 2 read elsewhere in these tests.
        assertEquals(((ColorDrawable) row(c.itemList, 1).getBackground()).getColor(), a.getColor(R.color.theme_2));
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, LiveSettingController.focusSide);
        // Groups side: down four times to 显示设置; OK there does nothing.
        for (int i = 0; i < 4; i++) key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, LiveSettingController.selectedGroup);
        assertEquals(0, LiveSettingController.selectedItem);
        // CENTER is ignored on the groups side, so the stored flag is still true. ENTER, after
        // moving to the items, turns the flag off and removes the ✓.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Hawk.get("live_show_time", false));
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_ENTER);
        assertFalse(Hawk.get("live_show_time", true));
        idle();
        assertEquals("显示时间", text(c.itemList, 0));
        // A key the popup does not handle, here volume up, is reported as not consumed.
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void accountAndLiveManageItemsReachTheAddOn() {
        // Group 0 is the account group: item 0 opens login in register mode, and item 2, with
        // nobody logged in, only shows a toast.
        click(0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(IkdsLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("ikds_register", false));
        click(0, 2);
        assertEquals("当前尚未登录账号", ShadowToast.getTextOfLatestToast());
        // Group 1 opens the manage page, in import mode for item 0 and in EPG mode for item 3.
        click(1, 0);
        assertEquals("import", shadowOf(a).getNextStartedActivity().getStringExtra("ikds_mode"));
        click(1, 3);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(IkdsManageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("epg", next.getStringExtra("ikds_mode"));
    }

    @Test
    public void scaleAndDecoderAreStoredAndAppliedToThePlayer() throws Exception {
        // Without a playing channel a choice only moves the mark.
        click(2, 1);
        assertEquals("16:9  ✓", text(c.itemList, 1));
        assertEquals(0, (int) Hawk.get("play_scale", 0));
        LiveChannelItem one = new LiveChannelItem();
        one.setUrl("http://127.0.0.1:1/one.m3u8");
        a.currentChannel = one;
        // With a channel set, choosing 4:3 (item 2) stores 2 and passes scale type 2 to the video
        // view, moving the ✓ off 16:9.
        click(2, 2);
        assertEquals(2, (int) Hawk.get("play_scale", 0));
        assertEquals(2, player("mCurrentScreenScaleType"));
        assertEquals("4:3  ✓", text(c.itemList, 2));
        assertEquals("16:9", text(c.itemList, 1));

        // Group 3 is the decoder list. Item 0 stores 0 and installs an AndroidMediaPlayerFactory,
        // while item 3 installs an Exo factory; choosing also hides the setting panel.
        click(3, 0);
        assertEquals(0, (int) Hawk.get("play_type", 1));
        assertTrue(player("mPlayerFactory") instanceof AndroidMediaPlayerFactory);
        assertEquals(View.GONE, a.settingPanel.getVisibility());
        click(3, 3);
        assertTrue(player("mPlayerFactory") instanceof ExoMediaPlayerFactory);

        // Per channel: kept under the channel's url, the global choice stays for the others.
        Hawk.put("pl_memory_set_select", true);
        // With per-channel memory on, item 2 gives Ijk to channel one only. play_type stays 3,
        // another url gets Exo and no pl key, and channel one's url brings back Ijk with pl 2.
        click(3, 2);
        assertEquals(3, (int) Hawk.get("play_type", 1));
        assertTrue(player("mPlayerFactory") instanceof IjkPlayerFactory);
        PlayerConfigApplier.applyConfig(a.videoView, a.playerConfig.settings, "http://127.0.0.1:1/two.m3u8");
        assertTrue(player("mPlayerFactory") instanceof ExoMediaPlayerFactory);
        assertFalse(a.playerConfig.settings.has("pl"));
        PlayerConfigApplier.applyConfig(a.videoView, a.playerConfig.settings, one.getUrl());
        assertTrue(player("mPlayerFactory") instanceof IjkPlayerFactory);
        assertEquals(2, a.playerConfig.settings.getInt("pl"));
        // Leaving group 3 and entering it again rebuilds its items, and the ✓ now follows the
        // current channel's remembered choice on row 2.
        row(c.groupList, 2).performClick();
        idle();
        row(c.groupList, 3).performClick();
        idle();
        assertEquals("软解  ✓", text(c.itemList, 2));
    }

    @Test
    public void displayTogglesFlipTheirValueAndTheFavouritesGroup() {
        // The expected starting values of the four toggles; each click must flip both the stored
        // value and the ✓ on its row.
        String[] keys = {"live_show_time", "live_show_net_speed", "Hide_channel_logo", "Hide_bottom_logo"};
        boolean[] before = {true, false, true, true};
        for (int i = 0; i < keys.length; i++) {
            click(4, i);
            assertEquals(!before[i], Hawk.get(keys[i]));
            assertEquals(!before[i], text(c.itemList, i).endsWith("✓"));
        }
        // After this add the list holds one group. Showing favourites puts 我的收藏 at index 0, and
        // hiding favourites brings the size back to 1.
        a.channelGroups.add(new LiveChannelGroup());
        click(4, 4);
        assertFalse(Hawk.get(" hide_favor"));
        assertEquals("我的收藏", a.channelGroups.get(0).getGroupName());
        assertEquals("关闭收藏", text(c.itemList, 4));
        click(4, 4);
        assertTrue(Hawk.get(" hide_favor"));
        assertEquals(1, a.channelGroups.size());
        assertEquals("关闭收藏  ✓", text(c.itemList, 4));
    }

    @Test
    public void themeDialogHighlightsTheFocusedRowAndMarksEachChoice() {
        // Leaves touch mode so that requestFocus on a row works as it would with a remote. In
        // touch mode, requestFocus succeeds only for views that are focusable in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        click(5, 3);
        ThemeDialog d = (ThemeDialog) ShadowDialog.getLatestDialog();
        // Focuses and clicks theme 3, then theme 4, so the final checks show that the mark, focus
        // and highlight all follow the last choice.
        for (int theme : new int[] {3, 4}) {
            row(d.themeList, theme).requestFocus();
            idle();
            row(d.themeList, theme).performClick();
            idle();
        }
        assertEquals(4, (int) Hawk.get("theme_select", 2));
        assertEquals("暖心橙", text(d.themeList, 3));
        assertEquals("玫瑰红  ✓", text(d.themeList, 4));
        assertTrue(row(d.themeList, 4).isFocused());
        assertEquals(a.getColor(R.color.theme_4), ((ColorDrawable) row(d.themeList, 4).getBackground()).getColor());
    }

    @Test
    public void otherSettingsStoreTheirChoicesAndTakeEffect() throws Exception {
        click(5, 0);
        chooseInLatestDialog(1);
        assertEquals(1, (int) Hawk.get("play_render", 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The stored render choice takes effect only through applyConfig; starting playback then
        // creates a SurfaceView as the render view.
        PlayerConfigApplier.applyConfig(a.videoView, a.playerConfig.settings, "u");
        assertTrue(player("mRenderViewFactory") instanceof SurfaceRenderViewFactory);
        a.videoView.start();
        assertTrue(player("mRenderView") instanceof android.view.SurfaceView);

        click(5, 1);
        assertEquals("当前节目没有可切换的音轨或字幕", ShadowToast.getTextOfLatestToast());

        click(5, 2);
        chooseInLatestDialog(2);
        assertEquals(2, (int) Hawk.get("doh_url", 0));

        click(5, 3);
        // The stored (default) theme row takes focus and the highlight.
        assertEquals(2, ((ThemeDialog) ShadowDialog.getLatestDialog()).themeAdapter.selectedPosition);
        chooseInLatestDialog(4);
        assertEquals(4, (int) Hawk.get("theme_select", 2));
        // After the dialog closes, row 3 of the item list takes the colour of the newly chosen
        // theme_4.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(a.getColor(R.color.theme_4), ((ColorDrawable) row(c.itemList, 3).getBackground()).getColor());

        click(5, 5);
        assertTrue(Hawk.get("live_skip_password", false));
        assertEquals("关闭密码  ✓", text(c.itemList, 5));
        // With boot start off, BootReceiver starts nothing. Turned back on, the receiver, found
        // through the package manager for the boot intent, starts IkdsBootActivity.
        click(5, 6);
        assertFalse(Hawk.get("boot_start", true));
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        click(5, 6);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(BootReceiver.class.getName(), a.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertEquals(IkdsBootActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A file in the cache dir shows that clearing data (item 4, confirmed with option 0)
        // deletes files as well as Hawk keys, which also drops the boot ✓.
        File cached = new File(a.getCacheDir(), "x");
        assertTrue(cached.createNewFile());
        click(5, 4);
        chooseInLatestDialog(0);
        assertEquals("数据已清除", ShadowToast.getTextOfLatestToast());
        assertFalse(Hawk.contains("theme_select"));
        assertFalse(cached.exists());
        assertEquals("开机自启", text(c.itemList, 6));
    }
}
