/*
 * Does all its work in the constructor. It reads the two private mMediaPlayer fields to reach the
 * system MediaPlayer inside the VideoView, then collects its audio and subtitle tracks. If there
 * are any it opens an OptionDialog of them; otherwise it shows a toast. Any exception on the way
 * is swallowed and simply leaves the list empty. This includes a player object that is not an
 * AndroidMediaPlayer, where Field.get throws.
 */
package androidx.base.livesettings;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import xyz.doikki.videoplayer.player.AndroidMediaPlayer;
import xyz.doikki.videoplayer.player.BaseVideoView;
import xyz.doikki.videoplayer.player.VideoView;

/** 轨道切换: lists the playing stream's audio and subtitle tracks and selects the chosen one. */
public class TrackSwitchHelper {

    public TrackSwitchHelper(LivePlayActivity activity, VideoView videoView) {
        final ArrayList<String> names = new ArrayList<>();
        // indexes.get(k) is the player's track index for dialog row k, needed because the rows
        // skip video and other track types.
        final ArrayList<Integer> indexes = new ArrayList<>();
        MediaPlayer player = null;
        try {
            Field view = BaseVideoView.class.getDeclaredField("mMediaPlayer");
            view.setAccessible(true);
            Field system = AndroidMediaPlayer.class.getDeclaredField("mMediaPlayer");
            system.setAccessible(true);
            player = (MediaPlayer) system.get(view.get(videoView));
            MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
            for (int i = 0; i < tracks.length; i++) {
                int type = tracks[i].getTrackType();
                boolean audio = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
                if (!audio && type != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                        && type != MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) continue;
                // Rows are numbered in list order, not by track index. For tracks video, audio,
                // subtitle the rows are 音轨 1 and 字幕 2, with indexes 1 and 2. ✓ marks the track the
                // player reports as selected for that type.
                names.add((audio ? "音轨 " : "字幕 ") + (names.size() + 1) + " " + tracks[i].getLanguage()
                        + (player.getSelectedTrack(type) == i ? "  ✓" : ""));
                indexes.add(i);
            }
        } catch (Throwable ignored) {
        }
        // Also reached when the reflection or getTrackInfo threw.
        if (names.isEmpty()) {
            Toast.makeText(activity, "当前节目没有可切换的音轨或字幕", Toast.LENGTH_SHORT).show();
            return;
        }
        final MediaPlayer mediaPlayer = player;
        new OptionDialog(activity, "轨道切换", names, -1) {
            @Override
            protected void onChosen(int position) {
                try {
                    // A failing selectTrack is ignored; the dialog closes either way.
                    mediaPlayer.selectTrack(indexes.get(position));
                } catch (Throwable ignored) {
                }
                dismiss();
            }
        }.show();
    }
}
