package androidx.base.livesettings;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.github.tvbox.osc.ui.tv.CustomView.CustomRecyclerView;

/** SKELETON */
public class DohDialog extends BaseDialog {
    public CustomRecyclerView optionList;

    public DohDialog(LivePlayActivity activity) {
        super(activity);
    }
}
