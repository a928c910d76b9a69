/*
 * Lists the live drawer's channel groups as name-only rows, reusing the channel list's row view
 * and its bindRow(), so focus and clicks reach the same OnRowListener with the group's position.
 */
package com.github.tvbox.osc.ui.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.tvbox.osc.bean.LiveChannelGroup;

import java.util.ArrayList;
import java.util.List;

/** The group list of the live drawer; the group whose channels are shown is marked. */
public class LiveChannelGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<LiveChannelGroup> groups = new ArrayList<>();
    private int marked = -1;
    private LiveChannelItemAdapter.OnRowListener listener;

    public void setGroups(List<LiveChannelGroup> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    public void setMarked(int marked) {
        // Skips the full rebind when the mark has not moved.
        if (this.marked == marked) return;
        this.marked = marked;
        notifyDataSetChanged();
    }

    public void setOnRowListener(LiveChannelItemAdapter.OnRowListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return LiveChannelItemAdapter.row(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Null number and logo hide both; the row whose position equals marked gets the highlight
        // text colour.
        LiveChannelItemAdapter.bindRow(holder.itemView, position, listener, null,
                groups.get(position).getGroupName(), null, position == marked);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
