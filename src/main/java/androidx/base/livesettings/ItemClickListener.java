package androidx.base.livesettings;

import androidx.base.adapter.SettingItemAdapter;

/** SKELETON */
public class ItemClickListener implements SettingItemAdapter.OnItemClickListener {
    final LiveSettingController controller;

    public ItemClickListener(LiveSettingController controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(int position) {
    }
}
