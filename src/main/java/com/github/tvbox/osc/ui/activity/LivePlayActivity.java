/*
 * onCreate wires the views, starts a one-second tick for the clock and speed lines, and fetches
 * the address stored in Hawk live_url on a background thread. The parsed groups reach
 * channelGroups on the main thread; a favourites group may be inserted first, and the first
 * non-empty group starts playing. All playback goes through playChannel, which sets currentChannel
 * and the static playing indexes, updates the drawer, then calls playUrl, where
 * PlayerConfigApplier configures the VideoView before each start. The static fields are read
 * outside this class, BaseDialog for instance, so they follow whichever instance set them last.
 */
package com.github.tvbox.osc.ui.activity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.base.favorite.FavoriteManager;
import androidx.base.livesettings.LiveSettingController;
import androidx.base.log.ErrorReporter;
import androidx.base.player.PlayerConfig;
import androidx.base.player.PlayerConfigApplier;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.LiveChannelGroup;
import com.github.tvbox.osc.bean.LiveChannelItem;
import com.github.tvbox.osc.bean.LiveSettingGroup;
import com.github.tvbox.osc.ui.adapter.LiveChannelGroupAdapter;
import com.github.tvbox.osc.ui.adapter.LiveChannelItemAdapter;
import com.orhanobut.hawk.Hawk;
import com.torvorio.addon.Ikds;
import com.torvorio.addon.IkdsEpgPanel;
import com.torvorio.addon.IkdsHook;
import com.torvorio.addon.IkdsPlaylistBar;

import org.json.JSONException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import xyz.doikki.videoplayer.player.VideoView;

/**
 * The live screen: loads the playlist at Hawk live_url, plays its channels in videoView, and shows
 * the channel drawer (OK), the info bar on each channel change, the settings panel (MENU) and the
 * exit dialog (BACK).
 */
public class LivePlayActivity extends Activity {

    /** The running live screen. */
    public static LivePlayActivity liveData;
    /** The settings panel of the running live screen. */
    public static LiveSettingController settingController;

    /**
     * Where currentChannel sits in channelGroups. Both stay -1 until a channel plays, or when
     * relocate finds it in no group.
     */
    public static int playingGroupIndex = -1;
    public static int playingChannelIndex = -1;
    /**
     * The group and row shown in the drawer; they differ from the playing ones while the user
     * browses.
     */
    public static int selectedGroupIndex = -1;
    public static int selectedChannelIndex = -1;

    public final List<LiveSettingGroup> settingGroups = new ArrayList<>();
    /**
     * onSourceLoaded refills this list in place with clear and addAll, so references to it stay
     * valid.
     */
    public ArrayList<LiveChannelGroup> channelGroups = new ArrayList<>();
    public LiveChannelItem currentChannel;

    public VideoView videoView;
    /**
     * playUrl refills its settings object from storage for each address it plays.
     */
    public PlayerConfig playerConfig = new PlayerConfig();

    /**
     * onCreate points both settingPanel and controlView at infoBar, so showing or hiding the
     * controls shows or hides that bar.
     */
    public View settingPanel;
    public View controlView;
    /**
     * When false, showInfoBar leaves the bar up instead of hiding it after 5 s.
     */
    public boolean controlsAutoHide = true;
    public Runnable hideControlsRunnable;
    public Runnable showChannelList;

    public PopupWindow channelPopup;
    public LinearLayout drawerLayout;
    public LiveChannelGroupAdapter channelGroupAdapter;
    public LiveChannelItemAdapter channelItemAdapter;
    public LinearLayout infoBar;

    // ===== EPG =====
    /** "num_name" keys of the channels whose programme list is loaded. */
    public final Set<Object> epgLoaded = new HashSet<>();

    /** Sets the channel's programmes from the guide Ikds loaded (empty when it has none). */
    public void loadEpg(LiveChannelItem channel, int day) {
        // The guide is looked up by channel name alone.
        channel.setChannelEpgList(Ikds.epgOf(channel.getChannelName()));
        // The key joins number and name; channel 12 named News gives 12_News.
        epgLoaded.add(channel.getChannelNum() + "_" + channel.getChannelName());
    }
    // ===== /EPG =====

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecyclerView channelList;
    private ImageView infoLogo;
    private TextView infoNum;
    private TextView infoName;
    private TextView tvTime;
    private TextView tvNetSpeed;
    private TextView tvStatus;
    /**
     * -1 means no reading yet, so the first speed shown is 0.
     */
    private long lastRxBytes = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_play);
        videoView = findViewById(R.id.mVideoView);
        infoBar = findViewById(R.id.infoBar);
        controlView = infoBar;
        settingPanel = infoBar;
        infoLogo = findViewById(R.id.infoLogo);
        infoNum = findViewById(R.id.infoNum);
        infoName = findViewById(R.id.infoName);
        tvTime = findViewById(R.id.tvTime);
        tvNetSpeed = findViewById(R.id.tvNetSpeed);
        tvStatus = findViewById(R.id.tvStatus);
        // Must come before loadSource, whose result fills the drawer's adapters.
        initDrawer();
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                controlView.setVisibility(View.GONE);
            }
        };
        videoView.requestFocus();
        liveData = this;
        IkdsHook.beforeLoadSource(this);
        settingController = new LiveSettingController(this);
        // Each refresh sets visibility from its stored switch and writes a first reading; tick
        // then updates both once a second.
        refreshTimeDisplay();
        refreshNetSpeedDisplay();
        handler.postDelayed(tick, 1000);
        loadSource(Hawk.get("live_url", ""));
        IkdsHook.onLivePlayCreated(this);
        IkdsPlaylistBar.attach(this);
    }

    private void initDrawer() {
        // Inflated without a parent because it is shown inside channelPopup, not inside the
        // activity layout.
        drawerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_live_drawer, null);
        RecyclerView groupList = drawerLayout.findViewById(R.id.groupList);
        channelList = drawerLayout.findViewById(R.id.channelList);
        groupList.setLayoutManager(new LinearLayoutManager(this));
        channelList.setLayoutManager(new LinearLayoutManager(this));
        channelGroupAdapter = new LiveChannelGroupAdapter();
        channelItemAdapter = new LiveChannelItemAdapter();
        groupList.setAdapter(channelGroupAdapter);
        channelList.setAdapter(channelItemAdapter);
        channelGroupAdapter.setOnRowListener(new LiveChannelItemAdapter.OnRowListener() {
            @Override
            public void onRow(int position, boolean clicked) {
                // For groups only clicks act: the group opens with no channel selected. Focus
                // moves are ignored.
                if (clicked) showGroup(position, -1);
            }
        });
        channelItemAdapter.setOnRowListener(new LiveChannelItemAdapter.OnRowListener() {
            @Override
            public void onRow(int position, boolean clicked) {
                // Focusing a row only records it. A click also plays it from the group shown in
                // the drawer and closes the popup.
                selectedChannelIndex = position;
                if (!clicked) return;
                playChannel(selectedGroupIndex, position);
                channelPopup.dismiss();
            }
        });
        // The settings panel's 关闭收藏 toggle adds or removes group 0 and then calls setGroups.
        channelGroupAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Runs on every full data change of the groups, such as after setGroups. If a
                // favourites group is inserted at 0, the channel playing in group 2 moves to group
                // 3; relocate finds it there, so the indexes do not stay off by one.
                relocate();
            }
        });
        // Focusable (the last argument), so the remote's keys go to the drawer rows while it
        // shows.
        channelPopup = new PopupWindow(drawerLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        channelPopup.setBackgroundDrawable(new ColorDrawable(0));
        showChannelList = new Runnable() {
            @Override
            public void run() {
                // Does nothing when the drawer is already open, when there are no channels yet, or
                // while the screen is finishing.
                if (channelPopup.isShowing() || channelGroups.isEmpty() || isFinishing()) return;
                // Opens on the playing group and channel. Before anything plays it opens group 0
                // with no channel selected.
                showGroup(Math.max(playingGroupIndex, 0), playingChannelIndex);
                channelPopup.showAtLocation(videoView, Gravity.START | Gravity.CENTER_VERTICAL, 0, 0);
                channelList.scrollToPosition(Math.max(selectedChannelIndex, 0));
                // Posted so the row is laid out after scrollToPosition; until then
                // findViewHolderForAdapterPosition can return null and focus would not move.
                channelList.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder row = channelList.findViewHolderForAdapterPosition(Math.max(selectedChannelIndex, 0));
                        if (row != null) row.itemView.requestFocus();
                    }
                });
                // Any failure of the EPG panel is swallowed, so the drawer still opens.
                try {
                    IkdsEpgPanel.show();
                } catch (Throwable ignored) {
                }
            }
        };
    }

    /** Shows the channels of group in the drawer, channel being the selected one (-1 none). */
    private void showGroup(int group, int channel) {
        selectedGroupIndex = group;
        selectedChannelIndex = channel;
        channelGroupAdapter.setMarked(group);
        // The playing channel is marked only when the drawer shows the playing group; other groups
        // are given -1.
        channelItemAdapter.setChannels(channelsOf(group), group == playingGroupIndex ? playingChannelIndex : -1);
    }

    /** Finds currentChannel again after the groups changed, so the indexes name what plays. */
    private void relocate() {
        // Returns early when nothing plays or the indexes still point at currentChannel. indexOf
        // compares by identity, because LiveChannelItem has no equals.
        if (currentChannel == null || channelsOf(playingGroupIndex).indexOf(currentChannel) == playingChannelIndex) return;
        playingGroupIndex = playingChannelIndex = -1;
        // The first group that holds the channel wins.
        for (int g = 0; g < channelGroups.size() && playingGroupIndex < 0; g++) {
            int i = channelsOf(g).indexOf(currentChannel);
            if (i >= 0) {
                playingGroupIndex = g;
                playingChannelIndex = i;
            }
        }
        // If no group holds it, both indexes stay -1 and channelsOf(-1) gives the drawer an empty
        // channel list.
        showGroup(playingGroupIndex, playingChannelIndex);
    }

    public ArrayList<LiveChannelItem> channelsOf(int group) {
        // Any out-of-range group, -1 included, gives a fresh empty list, so callers need no bounds
        // check; adding to that list changes nothing stored.
        if (group < 0 || group >= channelGroups.size()) return new ArrayList<>();
        return channelGroups.get(group).getLiveChannels();
    }

    /** Loads the playlist at url into channelGroups (off the main thread) and plays its first channel. */
    public void loadSource(final String url) {
        showStatus("正在加载直播列表…");
        // Network and parsing run on a plain thread. Results return through handler, which runs on
        // the main looper, because views may only be touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    final ArrayList<LiveChannelGroup> groups = parsePlaylist(fetch(url));
                    // A list with no channels counts as a failure and gets its own message.
                    if (!groups.isEmpty()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSourceLoaded(groups);
                            }
                        });
                        return;
                    }
                    error = "列表中没有频道";
                } catch (Throwable e) {
                    // Any exception, including a malformed address or the HTTP error thrown by
                    // fetch, is shown as its toString in the status line.
                    error = e.toString();
                }
                final String reason = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showStatus("直播列表加载失败：" + reason);
                    }
                });
            }
        }).start();
    }

    private void onSourceLoaded(ArrayList<LiveChannelGroup> groups) {
        // The load can finish after the screen started closing; its result is then dropped.
        if (isFinishing()) return;
        showStatus(null);
        channelGroups.clear();
        channelGroups.addAll(groups);
        // Unless the stored switch is on, favourites become group 0, which shifts every parsed
        // group up by one.
        if (!Hawk.get(" hide_favor", false)) {
            LiveChannelGroup favor = new LiveChannelGroup();
            favor.setGroupName("我的收藏");
            // The group holds FavoriteManager's own list, so favourites changed later show in this
            // group without a reload.
            favor.setLiveChannels((ArrayList<LiveChannelItem>) FavoriteManager.getInstance().favorites);
            channelGroups.add(0, favor);
        }
        channelGroupAdapter.setGroups(channelGroups);
        // Plays channel 0 of the first group that has any channels, skipping an empty favourites
        // group. If every group is empty, nothing plays.
        for (int g = 0; g < channelGroups.size(); g++) {
            if (!channelsOf(g).isEmpty()) {
                playChannel(g, 0);
                return;
            }
        }
    }

    private void showStatus(String text) {
        tvStatus.setText(text);
        // null hides the status line; any text shows it.
        tvStatus.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // 8 s to connect and 15 s of silence while reading; either timeout throws into
            // loadSource's error status.
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            // Any status other than 200 fails; a 404 gives the message HTTP 404.
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
            return Ikds.readText(c.getInputStream());
        } finally {
            // Runs even when reading throws, so the connection is always released.
            c.disconnect();
        }
    }

    /**
     * Parses an M3U playlist (#EXTINF with group-title and tvg-logo, then the address) or the text
     * form ("group,#genre#" lines, then "name,url" lines). Channels are numbered from 1 in order;
     * a group named twice is one group; other lines are skipped.
     */
    static ArrayList<LiveChannelGroup> parsePlaylist(String text) {
        ArrayList<LiveChannelGroup> groups = new ArrayList<>();
        // The format is chosen once for the whole text: one #EXTINF anywhere makes it M3U.
        boolean m3u = text.contains("#EXTINF");
        String group = "未分组";
        String name = null;
        String logo = null;
        int num = 0;
        // Trimming each piece of the split on \n also drops the \r of CRLF lines.
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            if (m3u) {
                if (line.startsWith("#EXTINF")) {
                    // A missing or empty group-title puts this entry in 未分组.
                    group = attribute(line, "group-title");
                    if (TextUtils.isEmpty(group)) group = "未分组";
                    logo = attribute(line, "tvg-logo");
                    // The name starts after the first comma past the last quote, so commas inside
                    // attribute values are skipped. For #EXTINF:-1 group-title="A,B",News the name
                    // is News; with no quotes the search starts at 0.
                    int comma = line.indexOf(',', Math.max(line.lastIndexOf('"'), 0));
                    name = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.startsWith("#") && name != null) {
                    // Pre-increment numbers the first channel 1.
                    addChannel(groups, group, name, line, logo, ++num);
                    name = null;
                }
            } else {
                int comma = line.indexOf(',');
                // Lines with no comma, or that start with one, are skipped.
                if (comma <= 0) continue;
                String value = line.substring(comma + 1).trim();
                if (value.equals("#genre#")) group = line.substring(0, comma).trim();
                else if (value.contains("://")) addChannel(groups, group, line.substring(0, comma).trim(), value, null, ++num);
            }
        }
        return groups;
    }

    private static String attribute(String line, String key) {
        // For key tvg-logo and text tvg-logo="x.png" this returns x.png. A missing key or missing
        // closing quote gives null.
        int start = line.indexOf(key + "=\"");
        if (start < 0) return null;
        // +2 steps over the = and the opening quote.
        start += key.length() + 2;
        int end = line.indexOf('"', start);
        return end < 0 ? null : line.substring(start, end);
    }

    private static void addChannel(ArrayList<LiveChannelGroup> groups, String groupName, String name, String url, String logo, int num) {
        LiveChannelGroup group = null;
        // Group names are unique in the list, so a group named again later gets its channels
        // appended where it first appeared.
        for (LiveChannelGroup g : groups) if (g.getGroupName().equals(groupName)) group = g;
        if (group == null) {
            group = new LiveChannelGroup();
            group.setGroupName(groupName);
            groups.add(group);
        }
        LiveChannelItem item = new LiveChannelItem();
        item.setChannelNum(num);
        item.setChannelName(name);
        item.setUrl(url);
        item.setLogo(logo);
        group.getLiveChannels().add(item);
    }

    private void playChannel(int group, int index) {
        ArrayList<LiveChannelItem> channels = channelsOf(group);
        // An index out of range, as in an empty group, changes nothing.
        if (index < 0 || index >= channels.size()) return;
        currentChannel = channels.get(index);
        playingGroupIndex = group;
        playingChannelIndex = index;
        // The indexes and the drawer are updated before playback starts, so relocate and the
        // drawer agree with what plays.
        showGroup(group, index);
        playUrl(currentChannel.getUrl());
        showInfoBar();
    }

    /** Plays the next (step 1) or previous (step -1) channel of the playing group, wrapping around. */
    private void switchChannel(int step) {
        int size = channelsOf(playingGroupIndex).size();
        // Adding size keeps the result non-negative. With 5 channels, step -1 from 0 gives
        // (0-1+5)%5 = 4, and step 1 from 4 gives 0.
        if (size > 0) playChannel(playingGroupIndex, (playingChannelIndex + step + size) % size);
    }

    public void playUrl(String url) {
        // The previous stream is released before the settings for url are applied. A JSON failure
        // below is only logged, and url still plays with whatever was already set.
        videoView.release();
        try {
            PlayerConfigApplier.applyConfig(videoView, playerConfig.settings, url);
        } catch (JSONException e) {
            ErrorReporter.report("json播放器配置出错 播放", "错误信息=" + e.getMessage());
        }
        videoView.setUrl(url);
        videoView.start();
    }

    private void showInfoBar() {
        infoNum.setText(String.valueOf(currentChannel.getChannelNum()));
        infoName.setText(currentChannel.getChannelName());
        // Hide_bottom_logo true (the default) shows the channel's logo; false hides it.
        String logo = Hawk.get("Hide_bottom_logo", true) ? currentChannel.getLogo() : null;
        infoLogo.setVisibility(TextUtils.isEmpty(logo) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(logo)) LiveChannelItemAdapter.loadLogo(infoLogo, logo);
        controlView.setVisibility(View.VISIBLE);
        // Any pending hide is cancelled so each change gets a full 5 s; two changes 3 s apart keep
        // the bar up for 8 s.
        handler.removeCallbacks(hideControlsRunnable);
        if (controlsAutoHide) handler.postDelayed(hideControlsRunnable, 5000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The panel is refreshed only while the screen is not finishing; the key is
                // consumed either way.
                if (canShowSettings()) settingController.refresh();
                return true;
            case KeyEvent.KEYCODE_BACK:
                IkdsHook.showExitDialog(this);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Posted to the main handler, so the drawer opens after this key event returns.
                handler.post(showChannelList);
                return true;
            // Up plays the previous channel and down the next one, both within the playing group.
            case KeyEvent.KEYCODE_DPAD_UP:
                switchChannel(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switchChannel(1);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public boolean canShowSettings() {
        return !isFinishing();
    }

    public void refreshTimeDisplay() {
        tvTime.setVisibility(Hawk.get("live_show_time", false) ? View.VISIBLE : View.GONE);
        updateDisplays();
    }

    public void refreshNetSpeedDisplay() {
        tvNetSpeed.setVisibility(Hawk.get("live_show_net_speed", false) ? View.VISIBLE : View.GONE);
        updateDisplays();
    }

    private void updateDisplays() {
        // The time is formatted on every call, even while its line is hidden.
        tvTime.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date()));
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        // Bytes received by this app since the last call, about one second apart under tick. It is
        // 0 on the first call or when the counter went backwards. 1 572 864 bytes shows 1.5 MB/s;
        // 512 000 shows 500.0 KB/s.
        long speed = lastRxBytes < 0 || rx < lastRxBytes ? 0 : rx - lastRxBytes;
        lastRxBytes = rx;
        tvNetSpeed.setText(speed >= 1024 * 1024 ? String.format(Locale.US, "%.1f MB/s", speed / 1048576f)
                : String.format(Locale.US, "%.1f KB/s", speed / 1024f));
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateDisplays();
            // Reposts itself, so it keeps running every second until onDestroy removes all
            // callbacks.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // While IkdsHook.suppressPause is set, pausing the screen does not pause playback;
        // onResume clears the flag again.
        if (!IkdsHook.suppressPause) videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
        IkdsHook.suppressPause = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops tick, the pending hide and any load result not yet delivered, so none of them runs
        // on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        channelPopup.dismiss();
        videoView.release();
        // Cleared only when no newer screen has replaced it.
        if (liveData == this) liveData = null;
    }
}
