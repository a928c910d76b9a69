package androidx.base.livesettings;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;

import xyz.doikki.videoplayer.player.VideoView;

/** SKELETON */
public class TrackSwitchHelper {
    public TrackSwitchHelper(LivePlayActivity activity, VideoView videoView) {
    }
}
