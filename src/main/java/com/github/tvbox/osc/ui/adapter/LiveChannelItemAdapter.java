/*
 * Shows the live drawer's channels as rows built by row() and filled by bindRow(), which the group
 * list reuses. bindRow stores a small callback in each row's tag, and the focus and click
 * listeners set once in row() call it, so a recycled row reports the position of its latest bind.
 * Logos come through loadLogo, which keeps every fetched bitmap in a static map shared by all
 * lists and fetches a missing one on a new thread.
 */
package com.github.tvbox.osc.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.LiveChannelItem;
import com.orhanobut.hawk.Hawk;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The channel list of the live drawer: number, name and (by Hide_channel_logo) logo; the playing row is marked. */
public class LiveChannelItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** A row got focus (clicked false) or was chosen (clicked true). */
    public interface OnRowListener {
        void onRow(int position, boolean clicked);
    }

    /**
     * Fetched logos by URL for the whole process; written only in loadLogo's runnable posted to
     * the main thread.
     */
    private static final HashMap<String, Bitmap> LOGOS = new HashMap<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private List<LiveChannelItem> channels = new ArrayList<>();
    private int marked = -1;
    private OnRowListener listener;

    /**
     * marked is a position in channels, or -1 for no highlighted row; one full rebind follows.
     */
    public void setChannels(List<LiveChannelItem> channels, int marked) {
        this.channels = channels;
        this.marked = marked;
        notifyDataSetChanged();
    }

    public void setOnRowListener(OnRowListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return row(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LiveChannelItem item = channels.get(position);
        // The number is always shown here; the logo URL is passed only while the Hide_channel_logo
        // setting is true, which is its default.
        bindRow(holder.itemView, position, listener, String.valueOf(item.getChannelNum()), item.getChannelName(),
                Hawk.get("Hide_channel_logo", true) ? item.getLogo() : null, position == marked);
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * The listeners cast the tag that bindRow sets, so a row must be bound before it takes focus
     * or a click.
     */
    static RecyclerView.ViewHolder row(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_row, parent, false);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean has) {
                // Focus paints a half-transparent blue backdrop and losing focus clears it; only
                // gaining focus is reported, as a non-click.
                v.setBackgroundColor(has ? 0x8000B8E6 : 0);
                if (has) ((OnClick) v.getTag()).onRow(false);
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnClick) v.getTag()).onRow(true);
            }
        });
        return new RecyclerView.ViewHolder(v) { };
    }

    /** Fills a row; num null hides the number, logo null or empty hides the logo. */
    static void bindRow(View v, final int position, final OnRowListener l, String num, String name, String logo, boolean marked) {
        // The tag is replaced on every bind, so the captured position is that of the row's current
        // data; a null listener makes focus and clicks do nothing.
        v.setTag(new OnClick() {
            @Override
            public void onRow(boolean clicked) {
                if (l != null) l.onRow(position, clicked);
            }
        });
        TextView numView = v.findViewById(R.id.rowNum);
        numView.setVisibility(num == null ? View.GONE : View.VISIBLE);
        numView.setText(num);
        TextView nameView = v.findViewById(R.id.rowName);
        nameView.setText(name);
        nameView.setTextColor(marked ? 0xFF35E4FF : 0xFFFFFFFF);
        ImageView logoView = v.findViewById(R.id.rowLogo);
        // loadLogo runs only for a non-empty URL, so a hidden logo view starts no fetch.
        logoView.setVisibility(TextUtils.isEmpty(logo) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(logo)) loadLogo(logoView, logo);
    }

    private interface OnClick {
        void onRow(boolean clicked);
    }

    /** Shows the image at url in view, fetched once over HTTP off the main thread. */
    public static void loadLogo(final ImageView view, final String url) {
        // Tagging the view with url lets the posted result check that a recycled view still wants
        // this image.
        view.setTag(url);
        // Shows the cached bitmap, or clears the view with null, so a recycled row does not keep
        // the previous channel's logo while the fetch runs.
        view.setImageBitmap(LOGOS.get(url));
        if (LOGOS.containsKey(url)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(10000);
                    final Bitmap bitmap = BitmapFactory.decodeStream(c.getInputStream());
                    c.disconnect();
                    // Undecodable data and caught errors are not cached, so a later bind tries the
                    // URL again.
                    if (bitmap == null) return;
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            LOGOS.put(url, bitmap);
                            if (url.equals(view.getTag())) view.setImageBitmap(bitmap);
                        }
                    });
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }
}
