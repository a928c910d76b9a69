package com.github.tvbox.osc.bean;

/** One programme of a channel's guide; the EPG panel reads these fields by name. */
public class LiveEpgItem {
    public String title;
    /** "HH:mm" */
    public String start;
    /** "HH:mm" */
    public String end;

    public LiveEpgItem(String title, String start, String end) {
        this.title = title;
        this.start = start;
        this.end = end;
    }
}
