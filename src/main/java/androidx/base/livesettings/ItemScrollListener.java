package androidx.base.livesettings;

import androidx.recyclerview.widget.RecyclerView;

/** SKELETON */
public class ItemScrollListener extends RecyclerView.OnScrollListener {
    final LiveSettingController controller;

    public ItemScrollListener(LiveSettingController controller) {
        this.controller = controller;
    }
}
