/*
 * Downloads an XMLTV programme guide, which may be gzip-compressed, and writes each programme that
 * has a description and starts between yesterday and two days ahead as one tab-separated row of
 * desc.idx under the app's files directory. It then answers lookups of a description by channel
 * name and "HH:mm" start time. scheduleRebuild skips the download while the index is under ten
 * hours old and desc.url still holds the current EPG address; otherwise build parses into a temp
 * file, renames it over the index, records the address, clears the caches and bumps generation.
 * get serves from a per-channel map; on a miss it queues a scan of the index on one worker thread,
 * returns null, and the scan stores the map and notifies the UI so a later get finds it. LOCK
 * guards the cache, the loading set, generation and creation of the worker.
 */
package com.torvorio.addon;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

/** 独立采集节目描述 */
public final class IkdsEpgDesc {

    /**
     * Ten hours: 10 × 3,600,000 = 36,000,000 ms.
     */
    private static final long MAX_AGE_MS = 10L * 60 * 60 * 1000L;
    /**
     * Longer descriptions are cut to 200 characters plus an ellipsis, so a stored description is
     * at most 201 characters.
     */
    private static final int DESC_MAX_LEN = 200;
    /**
     * The check runs before each put, so the cache can briefly hold 49 channels before it is
     * emptied.
     */
    private static final int CACHE_LIMIT = 48;

    private static final Object LOCK = new Object();
    /**
     * Keyed by the lowercased channel name; each value maps an "HH:mm" start time to a
     * description, with exact index matches overriding fuzzy ones.
     */
    private static final HashMap<String, HashMap<String, String>> CHANNEL_CACHE =
            new HashMap<String, HashMap<String, String>>();
    /**
     * A key here means a scan is queued or running, which stops get() from queuing it twice; it is
     * removed when the scan stores its result and cleared on each rebuild.
     */
    private static final HashMap<String, Boolean> LOADING = new HashMap<String, Boolean>();
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /**
     * Set under LOCK but reset in build()'s finally without it; volatile makes that reset visible
     * to the next caller.
     */
    private static volatile boolean building;
    /** Counts index rebuilds, so a channel load that read the replaced index is not stored. */
    private static int generation;
    /**
     * Created once and kept; being a single thread, channel scans run one at a time in the order
     * they were posted.
     */
    private static HandlerThread worker;
    private static Handler workerHandler;

    /** 后台刷新描述索引 */
    public static void scheduleRebuild() {
        // Every call starts a new thread; overlapping builds are stopped by the building flag, not
        // here.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (fresh()) {
                        return;
                    }
                    build();
                } catch (Throwable ignored) {
                }
            }
        }, "ikds-epg-desc").start();
    }

    private static boolean fresh() {
        try {
            File idx = indexFile();
            // A missing or empty index forces a rebuild.
            if (idx == null || !idx.isFile() || idx.length() <= 0) {
                return false;
            }
            long age = System.currentTimeMillis() - idx.lastModified();
            // A negative age, from a modification time in the future, is treated as stale rather
            // than fresh.
            if (age < 0 || age >= MAX_AGE_MS) {
                return false;
            }
            // EPG 地址变了必须重采，不能沿用上次地址的 desc.idx
            return urlMatchesMarker();
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean urlMatchesMarker() {
        String url = currentUrl();
        File mark = markerFile();
        // Without an app context there is nothing to compare, so the index counts as stale.
        if (mark == null) {
            return false;
        }
        if (!mark.isFile()) {
            // 没有标记文件时视为地址一致
            return true;
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(mark), "UTF-8"));
            String line = r.readLine();
            // An empty marker makes readLine return null, which never equals the URL, so a rebuild
            // follows.
            return url.equals(line);
        } catch (Throwable t) {
            return false;
        } finally {
            close(r);
        }
    }

    private static void build() {
        // Check and set happen together under the lock, so a second caller returns at once instead
        // of waiting.
        synchronized (LOCK) {
            if (building) {
                return;
            }
            building = true;
        }
        try {
            Context ctx = IkdsEpg.appContext();
            if (ctx == null) {
                return;
            }
            File idx = indexFile();
            // Parsing into a temp file keeps a failed or partial download from replacing a working
            // index.
            File tmp = new File(dir(ctx), "desc.idx.tmp");
            try {
                InputStream in = download();
                int rows = parseTo(in, tmp);
                // Zero rows means the feed gave nothing usable, so the old index stays in place.
                if (rows > 0 && tmp.length() > 0) {
                    if (idx != null && idx.exists()) {
                        // If the rename below then fails, no index and no marker update remain, so
                        // fresh() returns false and the next schedule retries.
                        idx.delete();
                    }
                    // Returning here skips the marker, the cache clear and the UI notice.
                    if (!tmp.renameTo(idx)) {
                        return;
                    }
                    // 记录本轮采集所针对的 EPG 地址，供 fresh() 判断失效
                    File mark = markerFile();
                    if (mark != null) {
                        BufferedWriter w = null;
                        try {
                            w = new BufferedWriter(
                                    new OutputStreamWriter(new FileOutputStream(mark), "UTF-8"));
                            // No newline is written; readLine in urlMatchesMarker still returns
                            // the whole address.
                            w.write(currentUrl());
                        } catch (Throwable ignored) {
                        } finally {
                            close(w);
                        }
                    }
                    // Bumping generation makes any scan already running discard its result instead
                    // of caching rows from the replaced index.
                    synchronized (LOCK) {
                        CHANNEL_CACHE.clear();
                        LOADING.clear();
                        generation++;
                    }
                    // Views re-query after this, and each channel loads again from the new index
                    // on its first get().
                    IkdsEpg.notifyUi();
                } else {
                    tmp.delete();
                }
            } catch (Throwable ignored) {
                if (tmp != null) {
                    // 失败不替换旧 desc.idx，同时不写 marker
                    try {
                        tmp.delete();
                    } catch (Throwable ignored2) {
                    }
                }
            }
        } finally {
            // Runs on every return after the flag was set; the early return at the lock never set
            // it, so it must not reset it.
            building = false;
        }
    }

    /**
     * The caller owns the returned stream; parseTo closes it when done.
     */
    private static InputStream download() throws Exception {
        URL u = new URL(currentUrl());
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("GET");
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ikds-live");
        int code = c.getResponseCode();
        // Codes 200 to 399 pass; anything else ends the connection and makes build() keep the old
        // index.
        if (code < 200 || code >= 400) {
            c.disconnect();
            throw new IllegalStateException("http " + code);
        }
        // Buffering supports mark/reset, so the first two bytes can be peeked and then read again
        // by the parser.
        InputStream in = new BufferedInputStream(c.getInputStream(), 65536);
        in.mark(2);
        int b0 = in.read();
        int b1 = in.read();
        in.reset();
        // Gzip is detected by its two magic bytes rather than by header or file name, so
        // compressed and plain feeds both work.
        if (b0 == 0x1f && b1 == 0x8b) {
            return new GZIPInputStream(in, 32768);
        }
        return in;
    }

    /**
     * A configured address is trimmed before use; a null, empty or throwing lookup falls back to
     * the built-in address.
     */
    private static String currentUrl() {
        try {
            String u = Ikds.currentEpgUrl();
            if (!TextUtils.isEmpty(u)) {
                return u.trim();
            }
        } catch (Throwable ignored) {
        }
        return Ikds.epgBuiltinUrl();
    }

    /** 索引行格式：频道\t日期\t时分\t标题\t简介 */
    private static int parseTo(InputStream in, File out) throws Exception {
        // Counts the rows written; build() treats zero as a failed collection.
        int kept = 0;
        // names maps a channel id to the lowercased first display-name of its first channel
        // element; listed keeps later elements with the same id from overriding it.
        HashMap<String, String> names = new HashMap<String, String>();
        HashMap<String, Boolean> listed = new HashMap<String, Boolean>();
        // yyyy-MM-dd strings sort the same as the dates, so plain string comparison selects the
        // window from yesterday through the day after tomorrow.
        String fromDay = windowDay(-1);
        String toDay = windowDay(2);
        XmlPullParser p = Xml.newPullParser();
        // The stream is decoded as UTF-8 whatever the XML declaration says.
        p.setInput(new InputStreamReader(in, "UTF-8"));
        BufferedWriter w = null;
        try {
            w = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(out), "UTF-8"), 65536);
            int ev = p.getEventType();
            String curChan = null;
            String curTag = null;
            String pStart = null;
            String pChan = null;
            String pTitle = null;
            String pDesc = null;
            String dispName = null;

            while (ev != XmlPullParser.END_DOCUMENT) {
                if (ev == XmlPullParser.START_TAG) {
                    curTag = p.getName();
                    if ("channel".equals(curTag)) {
                        curChan = attr(p, "id");
                        dispName = null;
                    } else if ("programme".equals(curTag)) {
                        pChan = attr(p, "channel");
                        pStart = attr(p, "start");
                        pTitle = null;
                        pDesc = null;
                    }
                } else if (ev == XmlPullParser.TEXT) {
                    String text = trim(p.getText());
                    if (text.length() > 0) {
                        // A non-null pChan confines title and desc capture to a programme; only
                        // the first non-empty text of each is kept.
                        if ("title".equals(curTag) && pChan != null) {
                            if (pTitle == null) {
                                pTitle = text;
                            }
                        } else if ("desc".equals(curTag) && pChan != null) {
                            if (pDesc == null) {
                                pDesc = text;
                            }
                        } else if ("display-name".equals(curTag) && dispName == null) {
                            dispName = text;
                        }
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    curTag = p.getName();
                    if ("channel".equals(curTag)) {
                        // A channel is named only if it closes before its programmes; otherwise
                        // rows fall back to the lowercased id.
                        if (curChan != null && curChan.length() > 0 && dispName != null) {
                            if (!listed.containsKey(curChan)) {
                                names.put(curChan, lower(dispName));
                                listed.put(curChan, Boolean.TRUE);
                            }
                        }
                    } else if ("programme".equals(curTag)) {
                        // XMLTV start looks like "YYYYMMDDhhmmss +zone": characters 0–8 give the
                        // day and 8–12 the hour and minute; the zone offset is not applied, so
                        // times are kept as the feed writes them.
                        if (pDesc != null && pStart != null && pStart.length() >= 12) {
                            String day = pStart.substring(0, 4) + "-"
                                    + pStart.substring(4, 6) + "-"
                                    + pStart.substring(6, 8);
                            if (day.compareTo(fromDay) >= 0 && day.compareTo(toDay) <= 0) {
                                String hhmm = pStart.substring(8, 10) + ":"
                                        + pStart.substring(10, 12);
                                String ck = names.get(pChan);
                                if (ck == null) {
                                    ck = lower(pChan);
                                }
                                // oneLine also strips tabs and line breaks, keeping each programme
                                // on a single five-field row; titles are cut at 60 characters.
                                String d = oneLine(pDesc, DESC_MAX_LEN);
                                // The key is empty only when the programme has no channel
                                // attribute and no mapped name.
                                if (d.length() > 0 && ck.length() > 0) {
                                    w.write(ck);
                                    w.write('\t');
                                    w.write(day);
                                    w.write('\t');
                                    w.write(hhmm);
                                    w.write('\t');
                                    w.write(oneLine(pTitle == null ? "" : pTitle, 60));
                                    w.write('\t');
                                    w.write(d);
                                    w.newLine();
                                    kept++;
                                }
                            }
                        }
                        // Clearing pChan ends title and desc capture until the next programme;
                        // pTitle and pDesc are reset at that programme's start.
                        pStart = null;
                        pChan = null;
                    }
                }
                ev = p.next();
            }
            w.flush();
        } finally {
            close(w);
            // Closing the input here also releases the download stream build() opened.
            close(in);
        }
        return kept;
    }

    private static String windowDay(int offset) {
        try {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, offset);
            // Locale.US keeps the digits ASCII so they compare with the feed's dates.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
        } catch (Throwable t) {
            return "";
        }
    }

    /** 仅取简介 */
    public static String get(String channel, String time) {
        try {
            if (TextUtils.isEmpty(channel) || TextUtils.isEmpty(time)) {
                return null;
            }
            // Lowercased the same way as index keys; time must match the "HH:mm" text in the index
            // exactly.
            String key = lower(channel);
            HashMap<String, String> slot = null;
            boolean needLoad = false;
            synchronized (LOCK) {
                slot = CHANNEL_CACHE.get(key);
                // Only the first miss queues a scan; calls made while it runs find no slot and
                // return null.
                if (slot == null && LOADING.get(key) == null) {
                    needLoad = true;
                }
                if (needLoad) {
                    LOADING.put(key, Boolean.TRUE);
                }
            }
            if (needLoad) {
                loadChannel(key, channel);
                return null;
            }
            if (slot == null) {
                return null;
            }
            // Null also when the channel has no description starting at that minute.
            return slot.get(time);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void loadChannel(final String key, final String rawChan) {
        // Null only if the worker thread could not be started; then nothing is queued.
        Handler h = handler();
        if (h == null) {
            return;
        }
        h.post(new Runnable() {
            public void run() {
                int gen;
                synchronized (LOCK) {
                    // Read before the scan, so a rebuild that finishes mid-scan is detected when
                    // storing.
                    gen = generation;
                }
                HashMap<String, String> exact = new HashMap<String, String>();
                HashMap<String, String> fuzzy = new HashMap<String, String>();
                File idx = indexFile();
                BufferedReader r = null;
                try {
                    if (idx != null && idx.isFile()) {
                        r = new BufferedReader(
                                new InputStreamReader(new FileInputStream(idx), "UTF-8"), 65536);
                        String line;
                        while ((line = r.readLine()) != null) {
                            int t1 = line.indexOf('\t');
                            // Skips lines with no tab or an empty channel field.
                            if (t1 <= 0) {
                                continue;
                            }
                            String ch = line.substring(0, t1);
                            boolean isExact = ch.equals(key);
                            boolean isFuzzy = !isExact && matches(ch, key);
                            if (!isExact && !isFuzzy) {
                                continue;
                            }
                            String[] parts = line.split("\t");
                            // Skips truncated rows that lack the description field.
                            if (parts.length < 5) {
                                continue;
                            }
                            String time = parts[2];
                            String desc = parts[4];
                            if (desc.length() == 0) {
                                continue;
                            }
                            HashMap<String, String> bucket = isExact ? exact : fuzzy;
                            // Within each bucket the first row for a time, in file order, wins.
                            if (bucket.get(time) == null) {
                                bucket.put(time, desc);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    close(r);
                }
                // Exact rows override fuzzy ones at the same time: fuzzy "cctv1hd" and exact
                // "cctv1" both at 20:00 leave the exact description.
                HashMap<String, String> merged = new HashMap<String, String>(fuzzy);
                merged.putAll(exact);
                try {
                    synchronized (LOCK) {
                        // A rebuild since the scan began has cleared the maps; this channel loads
                        // again from the new index on its next get().
                        if (gen != generation) {
                            return;
                        }
                        if (CHANNEL_CACHE.size() > CACHE_LIMIT) {
                            // The whole cache is dropped rather than the oldest entry; dropped
                            // channels simply rescan on their next get().
                            CHANNEL_CACHE.clear();
                        }
                        // An empty map is cached too, so a channel with no rows is not rescanned
                        // until a rebuild or cache clear.
                        CHANNEL_CACHE.put(key, merged);
                        LOADING.remove(key);
                    }
                } catch (Throwable ignored) {
                }
                // Views re-query so get() can now return the loaded descriptions; skipped when the
                // result was discarded above.
                IkdsEpg.notifyUi();
            }
        });
    }

    /** 模糊匹配：字母数字部分互为前缀或包含 */
    private static boolean matches(String indexKey, String liveKey) {
        // Example: "cctv-1" and "cctv1 hd" reduce to "cctv1" and "cctv1hd", a prefix, so they
        // match; "tv" and "tv5" fail the three-character minimum.
        if (indexKey.equals(liveKey)) {
            return true;
        }
        String i = alphanumeric(indexKey);
        String l = alphanumeric(liveKey);
        if (i.length() >= 3 && l.length() >= 3) {
            return i.startsWith(l) || l.startsWith(i) || i.contains(l) || l.contains(i);
        }
        return false;
    }

    private static Handler handler() {
        synchronized (LOCK) {
            // Created lazily under LOCK so concurrent first calls share one thread.
            if (worker == null) {
                try {
                    worker = new HandlerThread("ikds-epg-desc");
                    worker.start();
                    workerHandler = new Handler(worker.getLooper());
                } catch (Throwable t) {
                    // Cleared so a later call tries to start the thread again.
                    worker = null;
                    return null;
                }
            }
            return workerHandler;
        }
    }

    private static File dir(Context ctx) {
        File root = new File(ctx.getFilesDir(), "ikds_epg");
        if (!root.isDirectory()) {
            // The mkdirs result is ignored; a failure shows up later when the files are opened.
            root.mkdirs();
        }
        return root;
    }

    private static File indexFile() {
        Context ctx = IkdsEpg.appContext();
        return ctx == null ? null : new File(dir(ctx), "desc.idx");
    }

    private static File markerFile() {
        Context ctx = IkdsEpg.appContext();
        return ctx == null ? null : new File(dir(ctx), "desc.url");
    }

    private static String attr(XmlPullParser p, String name) {
        try {
            // A missing attribute gives "" rather than null.
            return trim(p.getAttributeValue(null, name));
        } catch (Throwable e) {
            return "";
        }
    }

    private static String oneLine(String in, int max) {
        // Line breaks and tabs become spaces, so the text stays inside its tab-separated row.
        String s = trim(in == null ? "" : in).replaceAll("[\\t\\r\\n]+", " ");
        // Example: a 250-character text becomes its first 200 characters plus "…", 201 in all.
        return s.length() > max ? s.substring(0, max) + "\u2026" : s;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String lower(String s) {
        // String.trim does not strip the full-width space U+3000, so it is turned into an ordinary
        // space and trimmed again.
        return trim(s).toLowerCase(Locale.US).replace('\u3000', ' ').trim();
    }

    private static String alphanumeric(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // isLetterOrDigit accepts CJK characters, so Chinese channel names keep their text for
            // fuzzy matching.
            if (Character.isLetterOrDigit(c)) {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
