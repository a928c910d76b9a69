package androidx.base.livesettings;

import androidx.base.adapter.SettingGroupAdapter;

/** A click on a group gives the groups focus and opens that group. */
public class GroupClickListener implements SettingGroupAdapter.OnItemClickListener {
    final LiveSettingController controller;

    public GroupClickListener(LiveSettingController controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(int position) {
        LiveSettingController.focusSide = 1;
        controller.selectGroup(position);
    }
}
