package androidx.base.player;

import com.orhanobut.hawk.Hawk;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory;
import xyz.doikki.videoplayer.ijk.IjkPlayerFactory;
import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;
import xyz.doikki.videoplayer.player.VideoView;
import xyz.doikki.videoplayer.render.TextureRenderViewFactory;

public class PlayerConfigApplier {

    /**
     * Before url plays: loads the channel's stored settings into settings, then sets the decoder
     * (0 系统, 1 硬解, 2 软解, 3 EXO; the channel's "pl" when pl_memory_set_select, else play_type),
     * the render view (play_render) and the scale (play_scale).
     */
    public static void applyConfig(VideoView videoView, JSONObject settings, String url) throws JSONException {
        PlayerConfig.load(settings, url);
        int type = Hawk.get("pl_memory_set_select", false) && settings.has("pl") ? settings.getInt("pl") : Hawk.get("play_type", 1);
        videoView.setPlayerFactory(type == 0 ? AndroidMediaPlayerFactory.create()
                : type == 3 ? ExoMediaPlayerFactory.create() : IjkPlayerFactory.create());
        videoView.setRenderViewFactory(Hawk.get("play_render", 0) == 1 ? new SurfaceRenderViewFactory() : TextureRenderViewFactory.create());
        videoView.setScreenScaleType(Hawk.get("play_scale", 0));
    }
}
