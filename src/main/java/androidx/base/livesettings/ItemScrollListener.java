package androidx.base.livesettings;

/** Scrolling the items keeps the panel open for another 10 seconds, as for the groups. */
public class ItemScrollListener extends GroupScrollListener {

    public ItemScrollListener(LiveSettingController controller) {
        super(controller);
    }
}
