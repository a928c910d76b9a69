package com.github.tvbox.osc.ui.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.tvbox.osc.bean.LiveChannelGroup;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: filled by the live-screen work. */
public class LiveChannelItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public void setGroups(List<LiveChannelGroup> groups) {
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
