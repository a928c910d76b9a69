package androidx.base.livesettings;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;

/** SKELETON */
public class ClearDataDialog extends BaseDialog {
    public ClearDataDialog(LivePlayActivity activity) {
        super(activity);
    }
}
