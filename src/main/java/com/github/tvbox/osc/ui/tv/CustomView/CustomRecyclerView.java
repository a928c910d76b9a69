package com.github.tvbox.osc.ui.tv.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** A vertical list whose rows report when they take focus. */
public class CustomRecyclerView extends RecyclerView {

    public interface OnItemListener {
        void onItemSelected(CustomRecyclerView parent, View itemView, int position);
    }

    private OnItemListener listener;
    /** Row to focus once it is laid out; -1 for none. */
    private int pendingSelection = -1;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        setItemAnimator(null);
    }

    public void setOnItemListener(OnItemListener listener) {
        this.listener = listener;
    }

    public void scrollToItem(int position) {
        scrollToPosition(position);
    }

    public void smoothScrollToItem(int position) {
        smoothScrollToPosition(position);
    }

    /** Focuses the row at position, now or as soon as it is laid out. */
    public void setSelection(int position) {
        pendingSelection = position;
        focusPending();
    }

    public boolean isScrolling() {
        return getScrollState() != SCROLL_STATE_IDLE;
    }

    private void focusPending() {
        ViewHolder holder = pendingSelection < 0 ? null : findViewHolderForAdapterPosition(pendingSelection);
        if (holder != null && holder.itemView.requestFocus()) pendingSelection = -1;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        focusPending();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        if (listener != null && !isComputingLayout()) listener.onItemSelected(this, child, getChildAdapterPosition(child));
    }
}
