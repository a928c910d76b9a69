package androidx.base.livesettings;

import androidx.recyclerview.widget.RecyclerView;

/** SKELETON */
public class GroupScrollListener extends RecyclerView.OnScrollListener {
    final LiveSettingController controller;

    public GroupScrollListener(LiveSettingController controller) {
        this.controller = controller;
    }
}
