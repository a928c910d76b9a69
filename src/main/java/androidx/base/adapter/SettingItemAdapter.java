/*
 * Shows the items of one settings group, handed in by setItems. Two sources drive each row. The
 * check mark comes from each LiveSettingItem's own selected flag. The highlight comes from
 * LiveSettingController's static selectedItem and focusSide, the same state the group column
 * reads. selectItem writes flags and then repaints the whole list.
 */
package androidx.base.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.base.livesettings.LiveSettingController;
import androidx.recyclerview.widget.RecyclerView;

import com.github.tvbox.osc.bean.LiveSettingItem;

import java.util.ArrayList;
import java.util.List;

/** The panel's item column: a selected item is marked ✓, the current row highlighted while the items have focus. */
public class SettingItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Extends the group listener type so that SettingGroupAdapter.clickableRow can build rows for
     * this column too.
     */
    public interface OnItemClickListener extends SettingGroupAdapter.OnItemClickListener {
    }

    private final Context context;
    /**
     * Starts empty, so the count is 0 before setItems. setItems keeps the given list itself, so
     * flag changes write into the caller's items.
     */
    private List<LiveSettingItem> items = new ArrayList<>();
    private OnItemClickListener listener;

    public SettingItemAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<LiveSettingItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /** Marks the item at index; single clears the other marks first. */
    public void selectItem(int index, boolean selected, boolean single) {
        // For single-choice groups every flag is cleared first; choosing index 2 of three items
        // then leaves only item 2 marked. Otherwise only the one flag changes.
        if (single) {
            for (LiveSettingItem item : items) item.setItemSelected(false);
        }
        // index must lie within items, or List.get throws.
        items.get(index).setItemSelected(selected);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return SettingGroupAdapter.clickableRow(context, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        LiveSettingItem item = items.get(position);
        row.setText(item.isItemSelected() ? item.getItemName() + "  ✓" : item.getItemName());
        // Highlighted only when focusSide is 0, so the item row loses its colour while the groups
        // column has focus.
        row.setBackgroundColor(position == LiveSettingController.selectedItem && LiveSettingController.focusSide == 0
                ? ThemeAdapter.highlightColor(context) : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
