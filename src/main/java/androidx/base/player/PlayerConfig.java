package androidx.base.player;

import org.json.JSONObject;

import java.util.HashMap;

/** SKELETON */
public class PlayerConfig {
    public static HashMap playerMap = new HashMap();
    public JSONObject settings = new JSONObject();
}
