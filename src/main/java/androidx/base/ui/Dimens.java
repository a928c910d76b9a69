package androidx.base.ui;

/** SKELETON */
public class Dimens {
    public static float textSize = 24;
    public static int itemHeight = 60;
}
