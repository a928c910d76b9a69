/*
 * Offers the two render views and checks the stored play_render. On a choice it stores the value
 * and replays the current channel, so playUrl applies the new view through PlayerConfigApplier.
 */
package androidx.base.livesettings;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.orhanobut.hawk.Hawk;

import java.util.Arrays;

/** 渲染类型: stores play_render (0 TextureView, 1 SurfaceView) and replays the channel with it. */
public class RenderDialog extends OptionDialog {

    public RenderDialog(LivePlayActivity activity) {
        super(activity, "渲染类型", Arrays.asList("TextureView", "SurfaceView"), Hawk.get("play_render", 0));
    }

    @Override
    protected void onChosen(int position) {
        Hawk.put("play_render", position);
        dismiss();
        // Before any channel plays there is nothing to replay, so only the setting is stored.
        if (activity.currentChannel != null) {
            activity.playUrl(activity.currentChannel.getUrl());
        }
    }
}
