package androidx.base.livesettings;

import android.app.Dialog;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;

/** SKELETON */
public class BaseDialog extends Dialog {
    public BaseDialog(LivePlayActivity activity) {
        super(activity);
    }
}
