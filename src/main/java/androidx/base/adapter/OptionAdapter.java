/*
 * Turns a list of strings into focusable text rows. Each row comes from the static row(), so the
 * settings panel's other adapters build identical rows. onBindViewHolder reads data,
 * checkedPosition and selectedPosition every time it binds. A caller that changes either position
 * must notify the adapter before the row repaints. onChoose does nothing here; subclasses override
 * it to act on a choice.
 */
package androidx.base.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.base.ui.Dimens;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of text for the panel's dialogs: the row at selectedPosition is highlighted, the one at
 * checkedPosition marked; a click (or OK) on a row calls onChoose.
 */
public class OptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * -1 matches no adapter position, so every row starts transparent until the list reports
     * focus.
     */
    public int selectedPosition = -1;
    /**
     * A value outside 0..size-1, such as -1, puts the check mark on no row.
     */
    public int checkedPosition;
    protected final Context context;
    private final List<String> data;

    public OptionAdapter(List<String> data, Context context, int checkedPosition) {
        this.data = data;
        this.context = context;
        this.checkedPosition = checkedPosition;
    }

    /**
     * Receives the holder's adapter position read at click time, so a recycled row reports where
     * it is now.
     */
    protected void onChoose(int position) {
    }

    /** A row of the settings panel, sized by Dimens. */
    public static TextView row(Context context) {
        TextView row = new TextView(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.itemHeight));
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.textSize);
        row.setTextColor(Color.WHITE);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Side padding is a third of the row height; a 78 px row gets 26 px on each side.
        row.setPadding(Dimens.itemHeight / 3, 0, Dimens.itemHeight / 3, 0);
        return row;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = row(context);
        row.setFocusable(true);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read inside the click, not captured when the holder is created,
                // because the holder is reused for other positions.
                onChoose(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        row.setText(position == checkedPosition ? data.get(position) + "  ✓" : data.get(position));
        row.setBackgroundColor(position == selectedPosition ? ThemeAdapter.highlightColor(context) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
