package androidx.base.livesettings;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.github.tvbox.osc.ui.tv.CustomView.CustomRecyclerView;

/** SKELETON */
public class RenderDialog extends BaseDialog {
    public CustomRecyclerView optionList;

    public RenderDialog(LivePlayActivity activity) {
        super(activity);
    }
}
