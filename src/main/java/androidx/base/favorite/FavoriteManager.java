package androidx.base.favorite;

import com.github.tvbox.osc.bean.LiveChannelItem;

import java.util.ArrayList;
import java.util.List;

/** SKELETON */
public class FavoriteManager {
    private static FavoriteManager instance;
    public List<LiveChannelItem> favorites = new ArrayList<>();

    public static FavoriteManager getInstance() {
        if (instance == null) instance = new FavoriteManager();
        return instance;
    }
}
