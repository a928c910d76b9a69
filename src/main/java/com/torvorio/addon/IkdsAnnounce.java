package com.torvorio.addon;

import android.app.Activity;
import android.content.Context;

/** SKELETON: the server's announcement on the live screen. */
public class IkdsAnnounce {
    public static void attach(Activity activity) {
    }

    public static int dp(Context ctx, int v) {
        return IkdsHook.dp(ctx, v);
    }
}
