/*
 * Builds a dialog from dialog_option: the title, then an OptionAdapter whose onChoose forwards to
 * onChosen. The list's item listener follows focus; the focused position becomes the adapter's
 * selectedPosition, and the old and new rows repaint. Subclasses override onChosen to act and
 * usually dismiss.
 */
package androidx.base.livesettings;

import android.view.View;
import android.widget.TextView;

import androidx.base.adapter.OptionAdapter;

import com.bnxf.live.R;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.github.tvbox.osc.ui.tv.CustomView.CustomRecyclerView;

import java.util.List;

/** A titled list of options; the focused row is highlighted, a click or OK on a row calls onChosen. */
public class OptionDialog extends BaseDialog {
    public CustomRecyclerView optionList;
    public OptionAdapter adapter;

    /**
     * checked is the row shown with ✓; -1 marks none.
     */
    public OptionDialog(LivePlayActivity activity, String title, List<String> options, int checked) {
        super(activity);
        setContentView(R.layout.dialog_option);
        ((TextView) findViewById(R.id.option_title)).setText(title);
        optionList = findViewById(R.id.option_list);
        adapter = new OptionAdapter(options, activity, checked) {
            @Override
            protected void onChoose(int position) {
                onChosen(position);
            }
        };
        optionList.setAdapter(adapter);
        optionList.setOnItemListener(new CustomRecyclerView.OnItemListener() {
            @Override
            public void onItemSelected(CustomRecyclerView parent, View itemView, int position) {
                int old = adapter.selectedPosition;
                adapter.selectedPosition = position;
                // On the first focus there is no earlier row to repaint.
                if (old != -1) adapter.notifyItemChanged(old);
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Empty here, so a plain OptionDialog stays open after a choice.
     */
    protected void onChosen(int position) {
    }
}
