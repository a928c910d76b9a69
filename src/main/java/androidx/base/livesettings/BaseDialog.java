/*
 * Gives every dialog of the settings panel the LiveDialog style and a dismiss listener. On dismiss
 * the listener calls IkdsHook.initSettingState on the running panel's controller, then redraws
 * both of its columns.
 */
package androidx.base.livesettings;

import android.app.Dialog;
import android.content.DialogInterface;

import com.bnxf.live.R;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.torvorio.addon.IkdsHook;

/** A dialog opened from the settings panel; when it closes the panel shows the stored state again. */
public class BaseDialog extends Dialog {
    protected final LivePlayActivity activity;

    public BaseDialog(LivePlayActivity activity) {
        super(activity, R.style.LiveDialog);
        this.activity = activity;
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LiveSettingController controller = LivePlayActivity.settingController;
                // Skipped when no panel controller exists yet.
                if (controller == null) return;
                IkdsHook.initSettingState(controller);
                // Full redraws, because any group or item may now be marked or highlighted
                // differently.
                controller.groupAdapter.notifyDataSetChanged();
                controller.itemAdapter.notifyDataSetChanged();
            }
        });
    }
}
