package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.AddressItem;
import com.orhanobut.hawk.Hawk;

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

    /** The line under the exit dialog (string resource ikds_copyright). */
    public static String copyrightText() {
        return IkdsEpg.appContext().getString(R.string.ikds_copyright);
    }
}
