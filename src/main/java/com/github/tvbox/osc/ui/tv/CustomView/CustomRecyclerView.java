package com.github.tvbox.osc.ui.tv.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** SKELETON */
public class CustomRecyclerView extends RecyclerView {

    public interface OnItemListener {
        void onItemSelected(CustomRecyclerView parent, View itemView, int position);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemListener(OnItemListener listener) {
    }

    public void scrollToItem(int position) {
    }

    public void smoothScrollToItem(int position) {
    }

    public void setSelection(int position) {
    }

    public boolean isScrolling() {
        return false;
    }
}
