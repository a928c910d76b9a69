/*
 * Asks for confirmation; on 确定 it empties Hawk and removes the cache folder tree, then closes.
 */
package androidx.base.livesettings;

import android.widget.Toast;

import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.util.Arrays;

/** 清除数据: asks, then deletes the stored settings (Hawk) and the cache folder. */
public class ClearDataDialog extends OptionDialog {

    public ClearDataDialog(LivePlayActivity activity) {
        // -1 puts the check mark on neither option.
        super(activity, "清除所有设置和缓存？", Arrays.asList("确定", "取消"), -1);
    }

    @Override
    protected void onChosen(int position) {
        // Only position 0, 确定, clears anything; 取消 just closes the dialog.
        if (position == 0) {
            Hawk.deleteAll();
            delete(activity.getCacheDir());
            Toast.makeText(activity, "数据已清除", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    /**
     * Depth-first: children are removed before their folder, since File.delete does not remove a
     * non-empty directory. listFiles gives null for a plain file, so a file is deleted directly.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
