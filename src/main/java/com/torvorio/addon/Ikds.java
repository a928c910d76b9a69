package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;

import com.github.tvbox.osc.bean.AddressItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The add-on's state: login, server requests, playlist sources and the EPG address. */
public class Ikds {

    // ================= live screen =================

    public static Activity getLivePlayActivity() {
        return null;
    }

    public static void setLivePlayActivity(Activity activity) {
    }

    // ================= accounts and server =================

    public static String token() {
        return "";
    }

    public static String username() {
        return "";
    }

    public static void saveLogin(String token, String username) {
    }

    public static void clearLogin() {
    }

    public static String deviceId(Context ctx) {
        return "";
    }

    public static JSONObject dispatch(JSONObject request) {
        return null;
    }

    // ================= playlists =================

    public static List<AddressItem> liveUrlList() {
        return new ArrayList<>();
    }

    public static String currentLiveUrl() {
        return "";
    }

    public static String sourceNameFor(String url) {
        return "";
    }

    public static boolean isBuiltinSource(String url) {
        return false;
    }

    public static void ensureBuiltinSources() {
    }

    public static void repairLocalSource() {
    }

    public static void reloadCurrentSource(String url) {
    }

    public static boolean deleteLiveSource(String url) {
        return false;
    }

    public static void removeSyncedSources() {
    }

    public static void syncUserPlaylists() {
    }

    public static String refreshRemoteSources() {
        return "";
    }

    public static void autoRefreshIfDue() {
    }

    // ================= EPG =================

    public static String currentEpgUrl() {
        return "";
    }

    public static void applyEpgUrl(String url) {
    }

    public static String epgBuiltinUrl() {
        return "";
    }

    // ================= notices =================

    public static String copyrightText() {
        return "";
    }
}
