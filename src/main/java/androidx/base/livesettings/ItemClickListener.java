/*
 * Runs when an item row is clicked. It moves the static focus state to the items column and
 * repaints every row whose colour depends on that state. Then it hands the position to the
 * controller.
 */
package androidx.base.livesettings;

import androidx.base.adapter.SettingItemAdapter;

/** A click on an item gives the items focus, highlights the item and acts on it. */
public class ItemClickListener implements SettingItemAdapter.OnItemClickListener {
    final LiveSettingController controller;

    public ItemClickListener(LiveSettingController controller) {
        this.controller = controller;
    }

    @Override
    public void onItemClick(int position) {
        int previous = LiveSettingController.selectedItem;
        LiveSettingController.focusSide = 0;
        LiveSettingController.selectedItem = position;
        // The old row, the new row and the selected group row are repainted. The group row
        // switches from the theme colour to translucent once focusSide is 0.
        controller.itemAdapter.notifyItemChanged(previous);
        controller.itemAdapter.notifyItemChanged(position);
        controller.groupAdapter.notifyItemChanged(LiveSettingController.selectedGroup);
        controller.onSettingClicked(position);
    }
}
