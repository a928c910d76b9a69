/*
 * A named group of channels. The channel list starts empty, and getLiveChannels returns the list
 * itself, so the playlist parser adds channels to it directly.
 */
package com.github.tvbox.osc.bean;

import java.util.ArrayList;

public class LiveChannelGroup {
    private String groupName;
    private ArrayList<LiveChannelItem> liveChannels = new ArrayList<>();

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public ArrayList<LiveChannelItem> getLiveChannels() {
        return liveChannels;
    }

    public void setLiveChannels(ArrayList<LiveChannelItem> liveChannels) {
        this.liveChannels = liveChannels;
    }
}
