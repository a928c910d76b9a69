package com.github.tvbox.osc.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.base.livesettings.LiveSettingController;
import androidx.base.player.PlayerConfig;

import com.github.tvbox.osc.bean.LiveChannelGroup;
import com.github.tvbox.osc.bean.LiveChannelItem;
import com.github.tvbox.osc.bean.LiveSettingGroup;
import com.github.tvbox.osc.ui.adapter.LiveChannelGroupAdapter;
import com.github.tvbox.osc.ui.adapter.LiveChannelItemAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import xyz.doikki.videoplayer.player.VideoView;

/** The live screen. SKELETON: members only, filled by the live-screen work. */
public class LivePlayActivity extends Activity {

    /** The running live screen. */
    public static LivePlayActivity liveData;
    /** The settings panel of the running live screen. */
    public static LiveSettingController settingController;

    public static int playingGroupIndex = -1;
    public static int playingChannelIndex = -1;
    public static int selectedGroupIndex = -1;
    public static int selectedChannelIndex = -1;

    public final List<LiveSettingGroup> settingGroups = new ArrayList<>();
    public ArrayList<LiveChannelGroup> channelGroups = new ArrayList<>();
    public LiveChannelItem currentChannel;

    public VideoView videoView;
    public PlayerConfig playerConfig = new PlayerConfig();

    public View settingPanel;
    public View controlView;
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

    public void loadEpg(LiveChannelItem channel, int day) {
    }
    // ===== /EPG =====

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveData = this;
        videoView = new VideoView(this);
        setContentView(videoView);
        settingController = new LiveSettingController(this);
    }

    public ArrayList<LiveChannelItem> channelsOf(int group) {
        if (group < 0 || group >= channelGroups.size()) return new ArrayList<>();
        return channelGroups.get(group).getLiveChannels();
    }

    /** Loads the playlist at url into channelGroups (off the main thread) and plays its first channel. */
    public void loadSource(String url) {
    }

    public void playUrl(String url) {
    }

    public boolean canShowSettings() {
        return true;
    }

    public void refreshTimeDisplay() {
    }

    public void refreshNetSpeedDisplay() {
    }
}
