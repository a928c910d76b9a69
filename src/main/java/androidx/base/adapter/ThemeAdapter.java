/*
 * Lists theme names and stores the chosen position under Hawk theme_select, which defaults to 2.
 * highlightColor reads that key on every call. Any row bound after a choice therefore picks up the
 * new colour.
 */
package androidx.base.adapter;

import android.content.Context;

import com.bnxf.live.R;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

/** The theme rows; choosing one stores theme_select, which sets the panel's highlight colour. */
public class ThemeAdapter extends OptionAdapter {
    /**
     * Row i of the theme list selects COLORS[i] through the stored position.
     */
    private static final int[] COLORS = {R.color.theme_0, R.color.theme_1, R.color.theme_2, R.color.theme_3, R.color.theme_4};

    public interface OnSelectListener {
        default void onSelected(int position) {
        }
    }

    private OnSelectListener listener;

    public ThemeAdapter(ArrayList<String> data, Context context) {
        super(data, context, Hawk.get("theme_select", 2));
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /** The highlight colour of the chosen theme. */
    public static int highlightColor(Context context) {
        return context.getResources().getColor(COLORS[Hawk.get("theme_select", 2)]);
    }

    @Override
    protected void onChoose(int position) {
        // Stored before the notify, so the rows rebound next already read the new highlight
        // colour.
        Hawk.put("theme_select", position);
        checkedPosition = position;
        notifyDataSetChanged();
        if (listener != null) listener.onSelected(position);
    }
}
