/*
 * Both values are fixed by the constructor; there are no setters.
 */
package com.github.tvbox.osc.bean;

/** A playlist source: its name and address. */
public class AddressItem {
    private String liveUrlName;
    private String liveUrl;

    public AddressItem(String liveUrlName, String liveUrl) {
        this.liveUrlName = liveUrlName;
        this.liveUrl = liveUrl;
    }

    public String getLiveUrlName() {
        return liveUrlName;
    }

    public String getLiveUrl() {
        return liveUrl;
    }
}
