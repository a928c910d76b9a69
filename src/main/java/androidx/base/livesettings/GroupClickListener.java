package androidx.base.livesettings;

import androidx.base.adapter.SettingGroupAdapter;

/** SKELETON */
public class GroupClickListener implements SettingGroupAdapter.OnItemClickListener {
    final LiveSettingController controller;

    public GroupClickListener(LiveSettingController controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(int position) {
    }
}
