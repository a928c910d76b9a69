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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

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

    /** Today's programmes of the last guide loaded, by lower-cased channel display name and id. */
    private static volatile HashMap<String, ArrayList<LiveEpgItem>> epg = new HashMap<>();

    /** The custom address while ikds_epg_custom is on and it is set, else the built-in one. */
    public static String currentEpgUrl() {
        String url = Hawk.get("epg_url", "");
        if (Boolean.TRUE.equals(Hawk.get("ikds_epg_custom", Boolean.FALSE)) && !TextUtils.isEmpty(url)) return url;
        return epgBuiltinUrl();
    }

    /** Stores the address and loads its guide into the live screen. */
    public static void applyEpgUrl(final String url) {
        Hawk.put("epg_url", url);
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
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            final int channels = parseGuide(gzip ? new GZIPInputStream(in) : in);
            Hawk.put("xml_epg_key", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + "=" + url);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LivePlayActivity a = LivePlayActivity.liveData;
                    if (a != null) {
                        for (LiveChannelGroup g : a.channelGroups)
                            for (LiveChannelItem ch : g.getLiveChannels()) a.loadEpg(ch, 0);
                    }
                    IkdsEpg.onParsed(a, channels);
                }
            });
        } catch (Throwable t) {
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
                if ("display-name".equals(tag)) names.put(p.getText().trim().toLowerCase(Locale.US), id);
                if ("title".equals(tag) && title == null) title = p.getText().trim();
            } else if (ev == XmlPullParser.END_TAG) {
                tag = null;
                if ("programme".equals(p.getName()) && start != null && stop != null
                        && start.before(dayEnd) && stop.after(dayStart)) {
                    ArrayList<LiveEpgItem> list = byId.get(id);
                    if (list == null) byId.put(id, list = new ArrayList<>());
                    list.add(new LiveEpgItem(title, hm.format(start.before(dayStart) ? dayStart : start), hm.format(stop)));
                }
            }
        }
        in.close();
        if (byId.isEmpty()) throw new IOException("no programmes today");
        HashMap<String, ArrayList<LiveEpgItem>> map = new HashMap<>();
        for (String k : byId.keySet()) map.put(k.trim().toLowerCase(Locale.US), byId.get(k));
        for (String n : names.keySet()) if (byId.containsKey(names.get(n))) map.put(n, byId.get(names.get(n)));
        epg = map;
        return byId.size();
    }

    /** XMLTV time "yyyyMMddHHmmss +zzzz" (local when it has no offset); null if unreadable. */
    private static Date guideTime(String s) {
        try {
            s = s.trim();
            return new SimpleDateFormat(s.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US).parse(s);
        } catch (Throwable t) {
            return null;
        }
    }

    // ================= notices =================

    public static String copyrightText() {
        return "";
    }
}
