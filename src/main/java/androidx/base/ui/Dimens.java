package androidx.base.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Text size and row height (px) of the settings panel, from the screen's short side. */
public class Dimens {
    public static float textSize;
    public static int itemHeight;

    static {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels);
        textSize = side / 30f;
        itemHeight = side / 13;
    }
}
