/*
 * Shows four secure DNS choices, position 0 being 关闭. It stores the chosen position as doh_url,
 * which is also the row checked the next time it opens.
 */
package androidx.base.livesettings;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.orhanobut.hawk.Hawk;

import java.util.Arrays;

/** 安全DNS: stores the chosen entry as doh_url. */
public class DohDialog extends OptionDialog {

    public DohDialog(LivePlayActivity activity) {
        super(activity, "安全DNS", Arrays.asList("关闭", "腾讯", "阿里", "360"), Hawk.get("doh_url", 0));
    }

    @Override
    protected void onChosen(int position) {
        Hawk.put("doh_url", position);
        dismiss();
    }
}
