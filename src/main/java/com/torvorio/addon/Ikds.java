/*
 * Holds the add-on's shared state in static methods: the live screen reference, an encrypted
 * login, JSON requests to the app's server, the playlist sources kept in Hawk, and the EPG.
 * Syncing asks the server for the user's playlists with the stored token, stores each one's
 * content in IkdsLocalServer and lists it under the URL that put() returns, while deletion and
 * logout drop URLs and fall back to the built-in playlist. The guide is fetched on its own thread,
 * parsed into today's programmes per channel and swapped in whole, after which the live screen
 * reloads each channel's EPG on the main thread. The methods that rewrite the source list are
 * synchronized on the class.
 */
package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Xml;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.AddressItem;
import com.github.tvbox.osc.bean.LiveChannelGroup;
import com.github.tvbox.osc.bean.LiveChannelItem;
import com.github.tvbox.osc.bean.LiveEpgItem;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/** The add-on's state: login, server requests, playlist sources and the EPG address. */
public class Ikds {

    // ================= live screen =================

    /** Weak, so a finished live screen is not kept alive. */
    private static WeakReference<Activity> livePlay = new WeakReference<>(null);

    /**
     * Null when no screen was set or the last one has been collected.
     */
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

    /**
     * A missing, unreadable or malformed login file gives an empty object, so token() and
     * username() return an empty string instead of failing.
     */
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
            // Written under the same name in the folder of loginFile(), where login() reads it;
            // errors are ignored, so the caller cannot tell whether the login was saved.
            IkdsCrypto.writeEncrypted(o.toString(), loginFile().getParent(), LOGIN_FILE);
        } catch (Throwable ignored) {
        }
    }

    public static void clearLogin() {
        // Afterwards token() is empty, so sync() stops with its not-logged-in message.
        loginFile().delete();
    }

    /** The device's ANDROID_ID. */
    public static String deviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** POSTs the request to the app's server (string resource ikds_server); the reply, or null on failure. */
    public static JSONObject dispatch(JSONObject request) {
        HttpURLConnection c = null;
        try {
            // Timeouts of 8 s to connect and 15 s to read bound the wait; the call blocks its
            // thread, so it must not run on the Android main thread.
            c = (HttpURLConnection) new URL(IkdsEpg.appContext().getString(R.string.ikds_server)).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = c.getOutputStream();
            os.write(request.toString().getBytes("UTF-8"));
            os.close();
            // Any status other than 200, a bad body or a network error gives null, which sync()
            // turns into its connection-failed message.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return new JSONObject(readText(c.getInputStream()));
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Reads the stream to its end as UTF-8 and closes it. */
    public static String readText(InputStream in) throws IOException {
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
    /**
     * Six hours: 6 × 3600 × 1000 = 21,600,000 ms.
     */
    private static final long REFRESH_INTERVAL = 6 * 3600 * 1000L;
    /**
     * A current URL starting with this is a local-server playlist; repairLocalSource() strips it
     * to get the stored id.
     */
    private static final String LOCAL_PREFIX = "http://127.0.0.1:" + IkdsLocalServer.PORT + "/";

    public static List<AddressItem> liveUrlList() {
        // The stored list, or a new empty one; callers change it and put it back under SOURCES.
        return Hawk.get(SOURCES, new ArrayList<AddressItem>());
    }

    public static String currentLiveUrl() {
        return Hawk.get("live_url", "");
    }

    public static String sourceNameFor(String url) {
        // The name of the first entry with exactly this URL, or an empty string when none matches.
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
        // Presence is judged by a non-empty name for the built-in URL; index 0 puts it at the top.
        if (TextUtils.isEmpty(sourceNameFor(builtinUrl()))) {
            List<AddressItem> list = liveUrlList();
            list.add(0, new AddressItem(IkdsEpg.appContext().getString(R.string.ikds_builtin_name), builtinUrl()));
            Hawk.put(SOURCES, list);
        }
        // Only an empty live_url is replaced, so a chosen source is kept.
        if (TextUtils.isEmpty(currentLiveUrl())) Hawk.put("live_url", builtinUrl());
    }

    /** The user's own playlist (the manage page's import). */
    static synchronized void addLiveSource(String name, String url) {
        List<AddressItem> list = liveUrlList();
        list.add(new AddressItem(name, url));
        Hawk.put(SOURCES, list);
    }

    /** A current local-server playlist whose stored copy is gone gives way to the built-in; the next sync stores it again. */
    public static void repairLocalSource() {
        String cur = currentLiveUrl();
        if (!cur.startsWith(LOCAL_PREFIX)) return;
        // For a current URL of prefix + id + ".m3u", has() is asked about id; a stored copy that
        // still exists leaves everything unchanged.
        if (IkdsLocalServer.has(cur.substring(LOCAL_PREFIX.length()).replace(".m3u", ""))) return;
        Hawk.put("live_url", builtinUrl());
        // Deleting the stored hash makes the next non-forced sync store the playlists again
        // instead of answering that nothing changed.
        Hawk.delete("ikds_sync_hash");
    }

    /** Makes the running live screen, if any, load url (on the main thread). */
    public static void reloadCurrentSource(final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Read on the main thread; with no screen or a finishing one nothing is reloaded.
                LivePlayActivity live = LivePlayActivity.liveData;
                if (live != null && !live.isFinishing()) live.loadSource(url);
            }
        });
    }

    public static synchronized boolean deleteLiveSource(String url) {
        // The built-in playlist cannot be deleted; false tells the caller nothing changed.
        if (isBuiltinSource(url)) return false;
        removeSources(Collections.singletonList(url));
        return true;
    }

    public static synchronized void removeSyncedSources() {
        removeSources(Hawk.get(SYNCED, new ArrayList<String>()));
        // The synced URL list is forgotten too, so a later store() has no old entries to remove.
        Hawk.delete(SYNCED);
    }

    /** Drops the urls from the list; a current one among them falls back to the built-in. */
    private static void removeSources(List<String> urls) {
        List<AddressItem> list = liveUrlList();
        // Walking backwards keeps the remaining indexes valid while entries are removed.
        for (int i = list.size() - 1; i >= 0; i--) if (urls.contains(list.get(i).getLiveUrl())) list.remove(i);
        Hawk.put(SOURCES, list);
        // Only when the current source was among them is the built-in stored as current and loaded
        // into a running live screen.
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
        // A missing timestamp reads as 0, so a refresh is due; the time is written only in
        // store(), so an attempt that is logged out or fails at the server is retried on the next
        // call.
        if (System.currentTimeMillis() - Hawk.get(REFRESH_TIME, 0L) >= REFRESH_INTERVAL) refreshRemoteSources();
    }

    private static String sync(boolean force) {
        String token = token();
        // Each early return is a message for the toast and leaves the stored list untouched.
        if (TextUtils.isEmpty(token)) return "未登录账号，请先登录后再刷新";
        JSONObject reply = null;
        try {
            reply = dispatch(new JSONObject().put("action", "playlists").put("token", token));
        } catch (Throwable ignored) {
        }
        if (reply == null) return "服务器连接失败，请检查网络后重试";
        if (!reply.optBoolean("success", false)) return reply.optString("message", "刷新失败");
        JSONArray lists = reply.optJSONArray("playlists");
        // A success reply without playlists counts as an empty list, which removes every synced
        // source.
        if (lists == null) lists = new JSONArray();
        return store(lists, force);
    }

    /** Replaces the synced playlists with the fetched ones; the current one follows its name. */
    private static synchronized String store(JSONArray lists, boolean force) {
        Hawk.put(REFRESH_TIME, System.currentTimeMillis());
        // The hash of the whole JSON text decides whether anything changed; any difference in that
        // text, even in order, counts as a change.
        String hash = String.valueOf(lists.toString().hashCode());
        if (!force && hash.equals(Hawk.get("ikds_sync_hash", ""))) return "播放列表没有变化";
        List<String> old = Hawk.get(SYNCED, new ArrayList<String>());
        String cur = currentLiveUrl();
        // curName is set only when the current source is a synced one, since only those are
        // replaced.
        String curName = old.contains(cur) ? sourceNameFor(cur) : null;
        List<AddressItem> list = liveUrlList();
        for (int i = list.size() - 1; i >= 0; i--) if (old.contains(list.get(i).getLiveUrl())) list.remove(i);
        ArrayList<String> synced = new ArrayList<>();
        // A non-synced current source stays; a synced one falls back to the built-in unless a
        // fetched playlist has the same name. Example: the current source is synced "News" at
        // local URL A; the new list holds "News" again, stored under URL B, so next becomes B and
        // the screen reloads B.
        String next = curName == null ? cur : builtinUrl();
        // The previous stored copies are dropped before the fetched contents are put.
        IkdsLocalServer.clear();
        for (int i = 0; i < lists.length(); i++) {
            JSONObject p = lists.optJSONObject(i);
            // Non-object entries are skipped; missing fields read as empty strings.
            if (p == null) continue;
            String url = IkdsLocalServer.put(p.optString("id"), p.optString("content"));
            list.add(new AddressItem(p.optString("name"), url));
            synced.add(url);
            if (p.optString("name").equals(curName)) next = url;
        }
        Hawk.put(SOURCES, list);
        Hawk.put(SYNCED, synced);
        Hawk.put("ikds_sync_hash", hash);
        // The live screen is told only when the current URL actually changed.
        if (!next.equals(cur)) {
            Hawk.put("live_url", next);
            reloadCurrentSource(next);
        }
        return "刷新完成，已同步 " + synced.size() + " 个播放列表";
    }

    // ================= EPG =================

    /** Today's programmes of the last guide loaded, by lower-cased channel display name and id. */
    private static volatile HashMap<String, ArrayList<LiveEpgItem>> epg = new HashMap<>();

    /** The custom address while ikds_epg_custom is on and it is set, else the built-in one. */
    public static String currentEpgUrl() {
        String url = Hawk.get("epg_url", "");
        // Needs both the ikds_epg_custom switch and a non-empty epg_url; otherwise the built-in
        // address is used.
        if (Boolean.TRUE.equals(Hawk.get("ikds_epg_custom", Boolean.FALSE)) && !TextUtils.isEmpty(url)) return url;
        return epgBuiltinUrl();
    }

    /** Stores the address and loads its guide into the live screen. */
    public static void applyEpgUrl(final String url) {
        Hawk.put("epg_url", url);
        // Marked as fetching before the thread starts, so the state is set before loadGuide can
        // report a result.
        IkdsEpg.markFetching();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadGuide(url);
            }
        }).start();
    }

    public static String epgBuiltinUrl() {
        return IkdsEpg.appContext().getString(R.string.ikds_epg_url);
    }

    /** Today's programmes of the channel with this name, or an empty list. */
    public static ArrayList<LiveEpgItem> epgOf(String channelName) {
        // Keys are trimmed and lower-cased with Locale.US, as parseGuide stores them; a null name
        // or a miss gives a fresh empty list.
        ArrayList<LiveEpgItem> list = channelName == null ? null : epg.get(channelName.trim().toLowerCase(Locale.US));
        return list != null ? list : new ArrayList<LiveEpgItem>();
    }

    private static void loadGuide(final String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            // Marking two bytes lets the gzip magic 0x1f 0x8b be peeked and reset, so the parser
            // or GZIPInputStream sees the stream from its first byte.
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            final int channels = parseGuide(gzip ? new GZIPInputStream(in) : in);
            // Today's local date joined by "=" to the URL, written only after a successful parse.
            Hawk.put("xml_epg_key", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "=" + url);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LivePlayActivity a = LivePlayActivity.liveData;
                    if (a != null) {
                        // Runs on the main thread after the new map is in place, so each channel's
                        // EPG is reloaded from it; onParsed gets null when no screen is open.
                        for (LiveChannelGroup g : a.channelGroups)
                            for (LiveChannelItem ch : g.getLiveChannels()) a.loadEpg(ch, 0);
                    }
                    IkdsEpg.onParsed(a, channels);
                }
            });
        } catch (Throwable t) {
            // A network, decode or parse failure, including a guide with no programme today, ends
            // here and keeps the previous map.
            IkdsEpg.onParseError();
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Keeps each channel's programmes that overlap today, in local "HH:mm"; one begun yesterday
     * starts at 00:00, one ending tomorrow keeps its end. Returns the number of channels.
     */
    private static int parseGuide(InputStream in) throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date dayStart = day.getTime();
        day.add(Calendar.DAY_OF_MONTH, 1);
        Date dayEnd = day.getTime();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        HashMap<String, ArrayList<LiveEpgItem>> byId = new HashMap<>();
        HashMap<String, String> names = new HashMap<>();
        XmlPullParser p = Xml.newPullParser();
        p.setInput(new InputStreamReader(in, "UTF-8"));
        String tag = null, id = null, title = null;
        Date start = null, stop = null;
        // tag is the element whose text is awaited; id is the current channel's id or programme's
        // channel, and text counts only while id is set.
        for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
            if (ev == XmlPullParser.START_TAG) {
                tag = p.getName();
                if ("channel".equals(tag)) id = p.getAttributeValue(null, "id");
                if ("programme".equals(tag)) {
                    id = p.getAttributeValue(null, "channel");
                    start = guideTime(p.getAttributeValue(null, "start"));
                    stop = guideTime(p.getAttributeValue(null, "stop"));
                    title = null;
                }
            } else if (ev == XmlPullParser.TEXT && id != null) {
                // display-name text maps the lower-cased name to the channel id; for a name used
                // by several channels the later one wins.
                if ("display-name".equals(tag)) names.put(p.getText().trim().toLowerCase(Locale.US), id);
                // Only the first text of a title is kept.
                if ("title".equals(tag) && title == null) title = p.getText().trim();
            } else if (ev == XmlPullParser.END_TAG) {
                // Clearing tag at each end tag keeps whitespace between elements from being read
                // as a name or title.
                tag = null;
                if ("programme".equals(p.getName()) && start != null && stop != null
                        && start.before(dayEnd) && stop.after(dayStart)) {
                    ArrayList<LiveEpgItem> list = byId.get(id);
                    if (list == null) byId.put(id, list = new ArrayList<>());
                    // Example: 23:30 yesterday to 00:30 today becomes 00:00 to 00:30; 23:30
                    // tonight to 01:00 tomorrow keeps "01:00" as its end.
                    list.add(new LiveEpgItem(title, hm.format(start.before(dayStart) ? dayStart : start), hm.format(stop)));
                }
            }
        }
        in.close();
        // An empty result throws, so the caller reports an error and the current guide stays.
        if (byId.isEmpty()) throw new IOException("no programmes today");
        HashMap<String, ArrayList<LiveEpgItem>> map = new HashMap<>();
        for (String k : byId.keySet()) map.put(k.trim().toLowerCase(Locale.US), byId.get(k));
        // Display names are added after ids, so a name equal to another channel's id overrides
        // that entry.
        for (String n : names.keySet()) if (byId.containsKey(names.get(n))) map.put(n, byId.get(names.get(n)));
        // Replaced in one step; readers of the volatile field see either the old map or the
        // complete new one.
        epg = map;
        // Counts channel ids with programmes today, not names.
        return byId.size();
    }

    /** XMLTV time "yyyyMMddHHmmss +zzzz" (local when it has no offset); null if unreadable. */
    private static Date guideTime(String s) {
        try {
            s = s.trim();
            // Up to 14 characters is read as bare yyyyMMddHHmmss in the device's time zone; a
            // longer value such as the digits plus " +0800" is parsed with its offset. A null or
            // malformed value throws and gives null.
            return new SimpleDateFormat(s.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US).parse(s);
        } catch (Throwable t) {
            return null;
        }
    }

    // ================= notices =================

    /** The line under the exit dialog (string resource ikds_copyright). */
    public static String copyrightText() {
        return IkdsEpg.appContext().getString(R.string.ikds_copyright);
    }
}
