/*
 * Dialog that lists five theme names and highlights the row the selection moves to. Each selection
 * change stores the new position in the adapter's selectedPosition and repaints the old and new
 * rows. The caller scrolls to and selects the stored theme after show().
 */
package androidx.base.livesettings;

import android.view.View;

import androidx.base.adapter.ThemeAdapter;
import androidx.base.decoration.GridSpacingDecoration;

import com.bnxf.live.R;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.github.tvbox.osc.ui.tv.CustomView.CustomRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class ThemeDialog extends BaseDialog {

    public ThemeAdapter themeAdapter;
    public CustomRecyclerView themeList;

    public ThemeDialog(LivePlayActivity activity) {
        super(activity);
        setContentView(R.layout.dialog_theme);
        setCanceledOnTouchOutside(true);
        themeList = findViewById(R.id.theme_GridView);
        themeList.addItemDecoration(new GridSpacingDecoration(1, 6));
        ArrayList<String> data = new ArrayList<>(Arrays.asList("荧光蓝", "清新绿", "天空蓝", "暖心橙", "玫瑰红"));
        themeAdapter = new ThemeAdapter(data, activity);
        themeList.setAdapter(themeAdapter);
        themeAdapter.setOnSelectListener(new ThemeAdapter.OnSelectListener() {
        });

        themeList.setOnItemListener(new CustomRecyclerView.OnItemListener() {
            @Override
            public void onItemSelected(CustomRecyclerView parent, View itemView, int position) {
                // Moving from row 1 to row 3 repaints rows 1 and 3, and -1 means there is no row
                // to repaint.
                int oldSelectedPosition = themeAdapter.selectedPosition;
                themeAdapter.selectedPosition = position;
                if (oldSelectedPosition != -1) {
                    themeAdapter.notifyItemChanged(oldSelectedPosition);
                }
                if (themeAdapter.selectedPosition != -1) {
                    themeAdapter.notifyItemChanged(themeAdapter.selectedPosition);
                }
            }
        });
    }
}
