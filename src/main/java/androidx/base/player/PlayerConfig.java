package androidx.base.player;

import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** The player settings of the current channel ("pl": its decoder), kept per url in Hawk "playerHashMap". */
public class PlayerConfig {
    public static HashMap playerMap = new HashMap();
    public JSONObject settings = new JSONObject();

    /** Replaces what settings holds with the settings stored for url. */
    static void load(JSONObject settings, String url) throws JSONException {
        playerMap = Hawk.get("playerHashMap", new HashMap());
        JSONArray names = settings.names();
        for (int i = 0; names != null && i < names.length(); i++) settings.remove(names.getString(i));
        Object stored = playerMap.get(url);
        if (!(stored instanceof JSONObject)) return;
        Iterator<String> keys = ((JSONObject) stored).keys();
        while (keys.hasNext()) {
            String key = keys.next();
            settings.put(key, ((JSONObject) stored).get(key));
        }
    }
}
