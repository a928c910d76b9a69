package androidx.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.tvbox.osc.bean.LiveSettingGroup;
import com.github.tvbox.osc.bean.LiveSettingItem;

import java.util.ArrayList;
import java.util.List;

/** SKELETON */
public class SettingGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static List<LiveSettingGroup> mGroups = new ArrayList<>();

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SettingGroupAdapter(Context context) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
    }

    public void setItems(List<LiveSettingItem> items) {
    }

    public void selectItem(int index, boolean selected, boolean single) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
