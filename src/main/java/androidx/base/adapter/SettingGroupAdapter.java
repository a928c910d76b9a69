/*
 * Shows the names from the static mGroups list, which every instance shares. Anything that fills
 * that list must notify the adapter afterwards. The row colour is read at bind time from
 * LiveSettingController's static selectedGroup and focusSide, so changing either needs a notify
 * before it shows. clickableRow is shared with SettingItemAdapter, so both columns build and click
 * their rows the same way.
 */
package androidx.base.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.base.livesettings.LiveSettingController;
import androidx.recyclerview.widget.RecyclerView;

import com.github.tvbox.osc.bean.LiveSettingGroup;

import java.util.ArrayList;
import java.util.List;

/** The panel's group column; the selected group is highlighted, dimmed while the items have focus. */
public class SettingGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static, so it outlives any one adapter and keeps its groups while the panel is rebuilt.
     */
    public static List<LiveSettingGroup> mGroups = new ArrayList<>();

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    /**
     * Passed to clickableRow only when a holder is created, so a listener set after rows exist
     * does not reach those rows.
     */
    private OnItemClickListener listener;

    public SettingGroupAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return clickableRow(context, listener);
    }

    /** A panel row whose click reports its position to the listener. */
    static RecyclerView.ViewHolder clickableRow(Context context, final OnItemClickListener listener) {
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(OptionAdapter.row(context)) { };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener a click does nothing.
                if (listener != null) listener.onItemClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        row.setText(mGroups.get(position).getGroupName());
        // Three cases: any other group is transparent. The selected group takes the theme colour
        // while focusSide is 1, meaning the groups have focus. Otherwise it is translucent white,
        // 0x44 alpha, about 27% opaque.
        row.setBackgroundColor(position != LiveSettingController.selectedGroup ? Color.TRANSPARENT
                : LiveSettingController.focusSide == 1 ? ThemeAdapter.highlightColor(context) : 0x44FFFFFF);
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }
}
