package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.AddressItem;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The add-on's state: login, server requests, playlist sources and the EPG address. */
public class Ikds {

    // ================= live screen =================

    /** Weak, so a finished live screen is not kept alive. */
    private static WeakReference<Activity> livePlay = new WeakReference<>(null);

    public static Activity getLivePlayActivity() {
        return livePlay.get();
    }

    public static void setLivePlayActivity(Activity activity) {
        livePlay = new WeakReference<>(activity);
    }

    // ================= accounts and server =================

    /** The login (token and name), kept encrypted by IkdsCrypto in the app's files folder. */
    private static final String LOGIN_FILE = "ikds_login.dat";

    private static File loginFile() {
        return new File(IkdsEpg.appContext().getFilesDir(), LOGIN_FILE);
    }

    private static JSONObject login() {
        try {
            String s = IkdsCrypto.readDecrypted(loginFile().getAbsolutePath());
            return s == null ? new JSONObject() : new JSONObject(s);
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    public static String token() {
        return login().optString("token", "");
    }

    public static String username() {
        return login().optString("username", "");
    }

    public static void saveLogin(String token, String username) {
        try {
            JSONObject o = new JSONObject().put("token", token).put("username", username);
            IkdsCrypto.writeEncrypted(o.toString(), loginFile().getParent(), LOGIN_FILE);
        } catch (Throwable ignored) {
        }
    }

    public static void clearLogin() {
        loginFile().delete();
    }

    /** ANDROID_ID, or an id made once and kept in Hawk where the device has none. */
    public static String deviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) return id;
        id = Hawk.get("ikds_device_id", "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            Hawk.put("ikds_device_id", id);
        }
        return id;
    }

    /** POSTs the request to the app's server (string resource ikds_server); the reply, or null on failure. */
    public static JSONObject dispatch(JSONObject request) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(IkdsEpg.appContext().getString(R.string.ikds_server)).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(request.toString().getBytes("UTF-8"));
            os.close();
            if (c.getResponseCode() != 200) return null;
            return new JSONObject(readText(c.getInputStream()));
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // ================= playlists =================

    private static final String SOURCES = "ikds_sources";
    /** The local URLs of the playlists the server pushed, removed again on logout. */
    private static final String SYNCED = "ikds_synced";
    private static final String REFRESH_TIME = "ikds_refresh_time";
    private static final long REFRESH_INTERVAL = 6 * 3600 * 1000L;
    private static final String LOCAL_PREFIX = "http://127.0.0.1:" + IkdsLocalServer.PORT + "/";

    public static List<AddressItem> liveUrlList() {
        return Hawk.get(SOURCES, new ArrayList<AddressItem>());
    }

    public static String currentLiveUrl() {
        return Hawk.get("live_url", "");
    }

    public static String sourceNameFor(String url) {
        for (AddressItem it : liveUrlList()) if (it.getLiveUrl().equals(url)) return it.getLiveUrlName();
        return "";
    }

    public static boolean isBuiltinSource(String url) {
        return builtinUrl().equals(url);
    }

    private static String builtinUrl() {
        return IkdsEpg.appContext().getString(R.string.ikds_builtin_url);
    }

    /** Puts the built-in playlist first in the list if missing, and makes it current when none is. */
    public static synchronized void ensureBuiltinSources() {
        if (TextUtils.isEmpty(sourceNameFor(builtinUrl()))) {
            List<AddressItem> list = liveUrlList();
            list.add(0, new AddressItem(IkdsEpg.appContext().getString(R.string.ikds_builtin_name), builtinUrl()));
            Hawk.put(SOURCES, list);
        }
        if (TextUtils.isEmpty(currentLiveUrl())) Hawk.put("live_url", builtinUrl());
    }

    /** The user's own playlist (the manage page's import); an address already listed is not added again. */
    static synchronized void addLiveSource(String name, String url) {
        List<AddressItem> list = liveUrlList();
        if (TextUtils.isEmpty(sourceNameFor(url))) list.add(new AddressItem(name, url));
        Hawk.put(SOURCES, list);
    }

    /** A current local-server playlist whose stored copy is gone gives way to the built-in; the next sync stores it again. */
    public static void repairLocalSource() {
        String cur = currentLiveUrl();
        if (!cur.startsWith(LOCAL_PREFIX)) return;
        if (IkdsLocalServer.has(cur.substring(LOCAL_PREFIX.length()).replace(".m3u", ""))) return;
        Hawk.put("live_url", builtinUrl());
        Hawk.delete("ikds_sync_hash");
    }

    /** Makes the running live screen, if any, load url (on the main thread). */
    public static void reloadCurrentSource(final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                LivePlayActivity live = LivePlayActivity.liveData;
                if (live != null && !live.isFinishing()) live.loadSource(url);
            }
        });
    }

    public static synchronized boolean deleteLiveSource(String url) {
        if (isBuiltinSource(url)) return false;
        removeSources(Collections.singletonList(url));
        return true;
    }

    public static synchronized void removeSyncedSources() {
        removeSources(Hawk.get(SYNCED, new ArrayList<String>()));
        Hawk.delete(SYNCED);
    }

    /** Drops the urls from the list; a current one among them falls back to the built-in. */
    private static void removeSources(List<String> urls) {
        List<AddressItem> list = liveUrlList();
        for (int i = list.size() - 1; i >= 0; i--) if (urls.contains(list.get(i).getLiveUrl())) list.remove(i);
        Hawk.put(SOURCES, list);
        if (urls.contains(currentLiveUrl())) {
            Hawk.put("live_url", builtinUrl());
            reloadCurrentSource(builtinUrl());
        }
    }

    /** Fetches the playlists pushed to the user and lists them; skipped while the list is unchanged. */
    public static void syncUserPlaylists() {
        sync(false);
    }

    /** Fetches them whatever the hash; the message for the toast. */
    public static String refreshRemoteSources() {
        return sync(true);
    }

    public static void autoRefreshIfDue() {
        if (System.currentTimeMillis() - Hawk.get(REFRESH_TIME, 0L) >= REFRESH_INTERVAL) refreshRemoteSources();
    }

    private static String sync(boolean force) {
        String token = token();
        if (TextUtils.isEmpty(token)) return "未登录账号，请先登录后再刷新";
        JSONObject reply = null;
        try {
            reply = dispatch(new JSONObject().put("action", "playlists").put("token", token));
        } catch (Throwable ignored) {
        }
        if (reply == null) return "服务器连接失败，请检查网络后重试";
        if (!reply.optBoolean("success", false)) return reply.optString("message", "刷新失败");
        JSONArray lists = reply.optJSONArray("playlists");
        if (lists == null) lists = new JSONArray();
        return store(lists, force);
    }

    /** Replaces the synced playlists with the fetched ones; the current one follows its name. */
    private static synchronized String store(JSONArray lists, boolean force) {
        Hawk.put(REFRESH_TIME, System.currentTimeMillis());
        String hash = String.valueOf(lists.toString().hashCode());
        if (!force && hash.equals(Hawk.get("ikds_sync_hash", ""))) return "播放列表没有变化";
        List<String> old = Hawk.get(SYNCED, new ArrayList<String>());
        String cur = currentLiveUrl();
        String curName = old.contains(cur) ? sourceNameFor(cur) : null;
        List<AddressItem> list = liveUrlList();
        for (int i = list.size() - 1; i >= 0; i--) if (old.contains(list.get(i).getLiveUrl())) list.remove(i);
        ArrayList<String> synced = new ArrayList<>();
        String next = curName == null ? cur : builtinUrl();
        for (int i = 0; i < lists.length(); i++) {
            JSONObject p = lists.optJSONObject(i);
            if (p == null) continue;
            String url = IkdsLocalServer.put(p.optString("id"), p.optString("content"));
            list.add(new AddressItem(p.optString("name"), url));
            synced.add(url);
            if (p.optString("name").equals(curName)) next = url;
        }
        Hawk.put(SOURCES, list);
        Hawk.put(SYNCED, synced);
        Hawk.put("ikds_sync_hash", hash);
        if (!next.equals(cur)) {
            Hawk.put("live_url", next);
            reloadCurrentSource(next);
        }
        return "刷新完成，已同步 " + synced.size() + " 个播放列表";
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

    /** The line under the exit dialog (string resource ikds_copyright). */
    public static String copyrightText() {
        return IkdsEpg.appContext().getString(R.string.ikds_copyright);
    }
}
