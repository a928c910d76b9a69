package androidx.base.livesettings;

import androidx.recyclerview.widget.RecyclerView;

/** Scrolling the items keeps the panel open for another 10 seconds. */
public class ItemScrollListener extends RecyclerView.OnScrollListener {
    final LiveSettingController controller;

    public ItemScrollListener(LiveSettingController controller) {
        this.controller = controller;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        controller.handler.removeCallbacks(controller.dismissRunnable);
        controller.handler.postDelayed(controller.dismissRunnable, 10000);
    }
}
