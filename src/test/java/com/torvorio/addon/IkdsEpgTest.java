/*
 * Robolectric tests for the programme guide add-on. Each test writes an XMLTV file, plain or
 * gzipped, into the folder the base class serves on port 18780, starts the live screen with a
 * one-group playlist of named channels, and opens its drawer. It then applies the guide's address
 * and waits on IkdsEpg's static state for READY or FAILED. Assertions check the programmes
 * attached to each channel and the text of the guide panel, which is the drawer's last child.
 * Times are built from today's date in the local zone, so the expected slots follow the clock.
 */
package com.torvorio.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.base.App;

import com.github.tvbox.osc.bean.LiveChannelItem;
import com.github.tvbox.osc.bean.LiveEpgItem;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class IkdsEpgTest extends IkdsServerTest {

    private static final String BASE = "http://127.0.0.1:18780/";

    @Before
    public void setUp() {
        // Gives every media source a 60-second length so the live screen's player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void customGzipGuideFillsChannelsByNameOrId() throws Exception {
        // Today's date as yyyyMMdd prefixes each XMLTV time. One programme is keyed by a channel
        // id whose display name matches a channel. The other is keyed by an id that matches a
        // channel name only when case is ignored.
        String d = day("yyyyMMdd");
        write("guide.xml.gz", true, "<tv><channel id=\"n1\"><display-name>新闻一台</display-name></channel>"
                + prog(d + "080000", d + "090000", "n1", "早间新闻", null)
                + prog(d + "090000", d + "100000", "Movie9", "电影", null) + "</tv>");
        // MOVIE9 must get the Movie9 programme, and 无名台 matches nothing, so it gets an empty list.
        LivePlayActivity a = liveScreen("新闻一台", "MOVIE9", "无名台");
        Hawk.put("ikds_epg_custom", true);
        Ikds.applyEpgUrl(BASE + "guide.xml.gz");
        await(IkdsEpg.READY);

        assertEquals(BASE + "guide.xml.gz", Ikds.currentEpgUrl());
        // The applied address is stored under xml_epg_key, prefixed with today's date as
        // yyyy-MM-dd and an equals sign.
        assertEquals(day("yyyy-MM-dd") + "=" + BASE + "guide.xml.gz", Hawk.get("xml_epg_key"));
        assertProgs(channel(a, 0), "早间新闻 08:00-09:00");
        assertProgs(channel(a, 1), "电影 09:00-10:00");
        assertProgs(channel(a, 2));
        // The loaded channel is recorded as its number and name joined by an underscore, here
        // 1_新闻一台.
        assertTrue(a.epgLoaded.contains("1_新闻一台"));
    }

    @Test
    public void programmesCrossingMidnightAreClippedToToday() throws Exception {
        // m is local midnight today and h is one hour. The four programmes run entirely yesterday,
        // 23:00 to 01:00 across this midnight, 23:30 to 00:30 across the next one, and entirely
        // tomorrow.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long m = c.getTimeInMillis(), h = 3600000L;
        write("night.xml", false, "<tv>" + prog(utc(m - 3 * h), utc(m - 2 * h), "c", "昨天", null)
                + prog(utc(m - h), utc(m + h), "c", "昨夜电影", null)
                + prog(utc(m + 47 * h / 2), utc(m + 49 * h / 2), "c", "午夜剧场", null)
                + prog(utc(m + 25 * h), utc(m + 26 * h), "c", "明天", null) + "</tv>");
        // The guide uses channel id c and the channel is named C, so this match depends on
        // ignoring case.
        LivePlayActivity a = liveScreen("C");
        Ikds.applyEpgUrl(BASE + "night.xml");
        await(IkdsEpg.READY);
        // Only the two that overlap today remain. The one begun yesterday shows 00:00 as its
        // start, while the late one keeps its 00:30 end.
        assertProgs(channel(a, 0), "昨夜电影 00:00-01:00", "午夜剧场 23:30-00:30");
    }

    @Test
    public void badAddressOrFileFails() throws Exception {
        LivePlayActivity a = liveScreen("新闻一台");
        // A 404 and then an HTML page that is not a guide must each end in FAILED, and the panel
        // shows the failure text.
        Ikds.applyEpgUrl(BASE + "missing.xml");
        await(IkdsEpg.FAILED);
        assertTrue(panelText(a).contains("节目单获取失败"));

        write("bad.xml", false, "<html><body>not a guide</body></html>");
        Ikds.applyEpgUrl(BASE + "bad.xml");
        await(IkdsEpg.FAILED);
    }

    @Test
    public void drawerPanelShowsNowNextAndDescription_orTheGuideState() throws Exception {
        // Builds 24 hourly slots, hh:00 to hh:59, each with a two-line description. The {{today}}
        // marker stays in the file, so the test relies on the loader putting today's date there.
        StringBuilder x = new StringBuilder("<tv><channel id=\"m1\"><display-name>电影一台</display-name></channel>");
        for (int i = 0; i < 24; i++) {
            String hh = String.format(Locale.US, "%02d", i);
            x.append(prog("{{today}}" + hh + "0000", "{{today}}" + hh + "5900", "m1", "节目" + hh, "简介" + hh + "\n第二行"));
        }
        write("epg.xml", false, x.append("</tv>").toString());
        LivePlayActivity a = liveScreen("电影一台");

        // Setting state to -1 and clearing App.instance and the add-on's live screen puts the
        // panel in its 未开启节目单 state. App.instance is restored right after the check.
        Field state = IkdsEpg.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, -1);
        App app = App.instance;
        App.instance = null;
        Ikds.setLivePlayActivity(null);
        assertTrue(panelText(a).contains("未开启节目单"));
        App.instance = app;

        Hawk.put("ikds_epg_custom", false);
        // With the custom guide off, the built-in address is applied, and the test expects it to
        // reach the epg.xml written above. Immediately afterwards, the panel shows the loading
        // text.
        Ikds.applyEpgUrl(Ikds.epgBuiltinUrl());
        assertTrue(panelText(a).contains("正在获取节目单…"));

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // now and next are the current and following hour, with 23 wrapping to 00, matching the
        // slot names. The panel shows the description's newline as a space.
        String now = String.format(Locale.US, "%02d", hour), next = String.format(Locale.US, "%02d", (hour + 1) % 24);
        until(() -> panelText(a).contains("简介" + now));
        String text = panelText(a);
        assertTrue(text, text.contains("电影一台\n正在播放\n节目" + now + "\n" + now + ":00 - " + now + ":59"));
        assertTrue(text, text.contains("节目简介\n简介" + now + " 第二行\n接下来\n" + next + ":00\u3000节目" + next));
    }

    @Test
    public void afterTheLastSlotTheDrawerPanelSaysAllAired() throws Exception {
        // h is the current hour, so 最后 runs from h:00 to 23:59 as today's last slot, and the next
        // section must say everything has aired.
        String d = day("yyyyMMdd"), h = day("HH");
        write("last.xml", false, "<tv>" + prog(d + "000000", d + h + "0000", "c", "早先", null)
                + prog(d + h + "0000", d + "235900", "c", "最后", null) + "</tv>");
        LivePlayActivity a = liveScreen("C");
        Ikds.applyEpgUrl(BASE + "last.xml");
        await(IkdsEpg.READY);
        String text = panelText(a);
        assertTrue(text, text.contains("最后\n" + h + ":00 - 23:59"));
        assertTrue(text, text.contains("接下来\n今日节目已全部播出"));
    }

    /** Serves the built-in playlist with these channels, starts the live screen and opens its drawer with OK. */
    private LivePlayActivity liveScreen(String... names) throws Exception {
        write("live.m3u", false, "台,#genre#\n" + String.join(",http://c\n", names) + ",http://c\n");
        LivePlayActivity a = Robolectric.buildActivity(LivePlayActivity.class).setup().get();
        until(() -> a.currentChannel != null);
        // A down-then-up OK press opens the channel drawer, which panelText later reads.
        for (int act : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            a.dispatchKeyEvent(new KeyEvent(act, KeyEvent.KEYCODE_DPAD_CENTER));
        ShadowLooper.idleMainLooper();
        assertTrue(a.channelPopup.isShowing());
        return a;
    }

    private static LiveChannelItem channel(LivePlayActivity a, int i) {
        return a.channelsOf(0).get(i);
    }

    private static void assertProgs(LiveChannelItem ch, String... want) {
        StringBuilder got = new StringBuilder();
        // Each programme becomes title, start, dash and end, followed by a semicolon, so an empty
        // expectation matches a channel with no programmes.
        for (LiveEpgItem e : ch.getChannelEpgList()) got.append(e.title).append(' ').append(e.start).append('-').append(e.end).append(';');
        assertEquals(want.length == 0 ? "" : String.join(";", want) + ";", got.toString());
    }

    private static void await(int want) throws Exception {
        until(() -> IkdsEpg.state() == want);
    }

    private static String panelText(LivePlayActivity a) {
        // Shows the panel, then collects the drawer's last child's TextViews in order, one per
        // line. If that child is null, the result is empty.
        IkdsEpgPanel.show();
        ViewGroup p = (ViewGroup) a.drawerLayout.getChildAt(a.drawerLayout.getChildCount() - 1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; p != null && i < p.getChildCount(); i++) {
            if (p.getChildAt(i) instanceof TextView) b.append(((TextView) p.getChildAt(i)).getText()).append('\n');
        }
        return b.toString();
    }

    private static String prog(String start, String stop, String ch, String title, String desc) {
        return "<programme start=\"" + start + "\" stop=\"" + stop + "\" channel=\"" + ch + "\"><title>" + title
                + "</title>" + (desc == null ? "" : "<desc>" + desc + "</desc>") + "</programme>";
    }

    private static String day(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    /** The instant in UTC with its offset, so the loader must turn it into local time. */
    private static String utc(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss '+0000'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }

    private void write(String name, boolean gzip, String body) throws Exception {
        OutputStream out = new FileOutputStream(new File(dir, name));
        // The gzip stream wraps the file stream, so closing out also closes the file.
        if (gzip) out = new GZIPOutputStream(out);
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
    }
}
