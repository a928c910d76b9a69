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

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Rows rebuilt by a whole-list change hand focus to the first row; the focused row keeps it.
        adapter.registerAdapterDataObserver(new AdapterDataObserver() {
            @Override
            public void onChanged() {
                View focused = getFocusedChild();
                if (focused != null && pendingSelection < 0) pendingSelection = getChildLayoutPosition(focused);
            }
        });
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
        boolean moved = getFocusedChild() != child;
        super.requestChildFocus(child, focused);
        // A row laid out again keeps its focus: only a move is reported.
        if (listener == null || !moved) return;
        // Within a layout the listener's adapter updates would ask for a layout that is lost, so it waits for the layout's end.
        Runnable select = () -> listener.onItemSelected(this, child, getChildAdapterPosition(child));
        if (isInLayout() || isComputingLayout()) post(select);
        else select.run();
    }
}
