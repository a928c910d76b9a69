/*
 * Keeps one shared favourites list, read from Hawk when getInstance first creates the instance.
 * Edits stay in memory until save writes the whole list back.
 */
package androidx.base.favorite;

import com.github.tvbox.osc.bean.LiveChannelItem;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

/** The favourite channels, kept in Hawk "live_favorites". */
public class FavoriteManager {
    private static FavoriteManager instance;
    public List<LiveChannelItem> favorites = Hawk.get("live_favorites", new ArrayList<LiveChannelItem>());

    public static FavoriteManager getInstance() {
        if (instance == null) instance = new FavoriteManager();
        return instance;
    }

    public void save() {
        Hawk.put("live_favorites", favorites);
    }
}
