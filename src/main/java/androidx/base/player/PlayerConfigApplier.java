package androidx.base.player;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.player.VideoView;

/** SKELETON */
public class PlayerConfigApplier {
    public static void applyConfig(VideoView videoView, JSONObject settings, String url) throws JSONException {
    }
}
