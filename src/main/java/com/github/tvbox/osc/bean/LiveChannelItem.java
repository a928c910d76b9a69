/*
 * One playable channel: number, name, stream address, logo address and programme guide. The guide
 * list starts empty rather than null. setChannelEpgList replaces the whole list. Without an equals
 * override two items are equal only when they are the same object, which LivePlayActivity's
 * indexOf lookups depend on.
 */
package com.github.tvbox.osc.bean;

import java.util.ArrayList;

public class LiveChannelItem {
    private int channelNum;
    private String channelName;
    private String url;
    private String logo;
    private ArrayList<LiveEpgItem> channelEpgList = new ArrayList<>();

    public int getChannelNum() {
        return channelNum;
    }

    public void setChannelNum(int channelNum) {
        this.channelNum = channelNum;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public ArrayList<LiveEpgItem> getChannelEpgList() {
        return channelEpgList;
    }

    public void setChannelEpgList(ArrayList<LiveEpgItem> channelEpgList) {
        this.channelEpgList = channelEpgList;
    }
}
