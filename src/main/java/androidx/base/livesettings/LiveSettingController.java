/*
 * Builds and drives the live player's two-pane settings popup, with groups on the right and their
 * items on the left. The constructor inflates the layout, wires both lists to their adapters and
 * listeners, and fills activity.settingGroups with six fixed groups. refresh() loads those groups,
 * selects group 0 and posts showRunnable, which sizes the panes and shows the popup over the video
 * view. dismissRunnable closes the popup after a timeout that each interaction restarts. onKey
 * moves the static selection on the side named by focusSide, and Enter calls onSettingClicked,
 * which stores choices in Hawk and applies them to the activity's player.
 */
package androidx.base.livesettings;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.base.adapter.SettingGroupAdapter;
import androidx.base.adapter.SettingItemAdapter;
import androidx.base.favorite.FavoriteManager;
import androidx.base.log.ErrorReporter;
import androidx.base.player.PlayerConfig;
import androidx.base.player.PlayerConfigApplier;
import androidx.base.ui.Dimens;

import com.bnxf.live.R;
import com.github.tvbox.osc.bean.LiveChannelGroup;
import com.github.tvbox.osc.bean.LiveChannelItem;
import com.github.tvbox.osc.bean.LiveSettingGroup;
import com.github.tvbox.osc.bean.LiveSettingItem;
import com.github.tvbox.osc.ui.activity.LivePlayActivity;
import com.github.tvbox.osc.ui.tv.CustomView.CustomRecyclerView;
import com.torvorio.addon.IkdsHook;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

/**
 * 直播设置控制器
 */
public class LiveSettingController implements View.OnKeyListener {

    /**
     * Owning screen; its settingGroups, videoView, playerConfig, channelGroups and settingPanel
     * are read and changed here.
     */
    public LivePlayActivity activity;

    public View rootView;

    public CustomRecyclerView groupList;
    public SettingGroupAdapter groupAdapter;

    public CustomRecyclerView itemList;
    public SettingItemAdapter itemAdapter;

    public LinearLayout leftLayout;
    public LinearLayout rightLayout;

    public LinearLayout leftHeight;
    public LinearLayout rightHeight;

    /**
     * Created on the first show and reused for every later show.
     */
    public PopupWindow popupWindow;
    /**
     * Every show and dismiss runnable is posted here, so removeCallbacks before postDelayed keeps
     * at most one pending dismiss.
     */
    public final Handler handler = new Handler();

    /**
     * Indices into the group list and the current group's item list; being static, they are shared
     * by every controller instance.
     */
    public static int selectedGroup;
    public static int selectedItem;

    /**
     * 0: 左侧选项列表
     * 1：右侧分组列表
     */
    public static int focusSide = 1;
    /**
     * Replaced with a new dialog each time the matching item is clicked.
     */
    public ThemeDialog themeDialog;
    public DohDialog dohDialog;

    public LiveSettingController(LivePlayActivity activity) {
        this.activity = activity;
        // Inflated with a null parent, so the root's layout_ attributes are not applied until the
        // popup hosts it.
        rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_set_group, null);
        groupList = rootView.findViewById(R.id.mSettingGroupView);
        itemList = rootView.findViewById(R.id.mSettingItemView);
        leftLayout = rootView.findViewById(R.id.mSetGroupLeftLayout);
        rightLayout = rootView.findViewById(R.id.mSetGroupRightLayout);
        leftHeight = rootView.findViewById(R.id.mSetGroupLeftHeight);
        rightHeight = rootView.findViewById(R.id.mSetGroupRightHeight);
        // D-pad navigation reaches onKey through the popup's content view.
        rootView.setOnKeyListener(this);
        groupAdapter = new SettingGroupAdapter(activity);
        groupList.setAdapter(groupAdapter);
        groupList.addOnScrollListener(new GroupScrollListener(this));
        groupAdapter.setOnItemClickListener(new GroupClickListener(this));
        itemAdapter = new SettingItemAdapter(activity);
        itemList.setAdapter(itemAdapter);
        itemList.addOnScrollListener(new ItemScrollListener(this));
        itemAdapter.setOnItemClickListener(new ItemClickListener(this));

        // The position of each name fixes its index, and the switch statements in onSettingClicked
        // and selectGroup depend on it: 0 account, 1 live management, 2 scale, 3 decoder, 4
        // display, 5 other.
        ArrayList<String> groups = new ArrayList<>(Arrays.asList("注册登录", "直播管理", "画面比例", "解码方式", "显示设置", "其他设置"));
        ArrayList<ArrayList<String>> groupItems = new ArrayList<>();
        ArrayList<String> loginGroup = new ArrayList<>(Arrays.asList("注册账号", "登录账号", "退出账号"));
        // The position of an item is passed unchanged to setScreenScaleType and stored as
        // play_scale, so reordering changes behaviour.
        ArrayList<String> scaleGroup = new ArrayList<>(Arrays.asList("默认", "16:9", "4:3", "填充"));
        // The position of an item is the decoder type stored as play_type or under "pl".
        ArrayList<String> decoderGroup = new ArrayList<>(Arrays.asList("系统", "硬解", "软解", "EXO"));
        ArrayList<String> liveManageGroup = new ArrayList<>(Arrays.asList("导入列表", "切换列表", "刷新列表", "EPG设置"));
        // Positions must match the inner switch of case 4 in onSettingClicked.
        ArrayList<String> displayGroup = new ArrayList<>(Arrays.asList("显示时间", "显示网速", "列表图标", "底部图标", "关闭收藏"));
        ArrayList<String> otherGroup = new ArrayList<>(Arrays.asList("渲染类型", "轨道切换", "安全DNS", "主题切换", "清除数据", "关闭密码", "开机自启"));
        // Items are added in display order, matching the names in groups.
        groupItems.add(loginGroup);
        groupItems.add(liveManageGroup);
        groupItems.add(scaleGroup);
        groupItems.add(decoderGroup);
        groupItems.add(displayGroup);
        groupItems.add(otherGroup);

        int groupIndex = 0;
        // Cleared first so that building a second controller for the same activity does not
        // duplicate groups.
        activity.settingGroups.clear();
        while (groupIndex < groups.size()) {
            LiveSettingGroup settingGroup = new LiveSettingGroup();
            ArrayList<LiveSettingItem> liveSettingItems = new ArrayList<>();
            settingGroup.setGroupIndex(groupIndex);
            settingGroup.setGroupName(groups.get(groupIndex));
            int itemIndex = 0;
            // For example, group 4 gets five items with indices 0 to 4.
            while (itemIndex < groupItems.get(groupIndex).size()) {
                LiveSettingItem settingItem = new LiveSettingItem();
                settingItem.setItemIndex(itemIndex);
                settingItem.setItemName(groupItems.get(groupIndex).get(itemIndex));
                liveSettingItems.add(settingItem);
                itemIndex++;
            }
            settingGroup.setLiveSettingItems(liveSettingItems);
            activity.settingGroups.add(settingGroup);
            groupIndex++;
        }

        // Runs last, after settingGroups is fully built.
        IkdsHook.initSettingState(this);
    }

    /**
     * 设置项目点击处理
     */
    public final void onSettingClicked(int itemIndex) {
        // Holds a toggled flag and is passed to selectItem so the row shows the new state.
        boolean newValue;
        //画面比例和解码方式为单选，先标记选中项
        if (selectedGroup >= 2 && selectedGroup < 4)
            itemAdapter.selectItem(itemIndex, true, true);
        switch (selectedGroup) {
            case 0:     // 账户设置
                IkdsHook.onAccountClick(activity, itemIndex);
                break;
            case 1:     // 直播管理
                IkdsHook.onLiveManageClick(activity, itemIndex);
                break;
            case 2:     // 画面缩放
                // Without a current channel nothing is stored or applied, although the row was
                // already marked above.
                if (LivePlayActivity.liveData.currentChannel == null) break;
                // Stored so that selectGroup(2) can highlight this choice the next time the group
                // opens.
                Hawk.put("play_scale", itemIndex);
                activity.videoView.setScreenScaleType(itemIndex);
                break;
            case 3:     // 视频解码
                if (LivePlayActivity.liveData.currentChannel == null) break;
                // The player is released before the decoder is reconfigured, then restarted by
                // playUrl and start below.
                activity.videoView.release();
                String url = LivePlayActivity.liveData.currentChannel.getUrl();
                PlayerConfig playerConfig = activity.playerConfig;
                try {
                    // When per-channel memory is on, the choice goes into playerConfig.settings
                    // under "pl" and into the map keyed by URL. When it is off, the choice becomes
                    // the global play_type and the map is emptied, so no channel keeps its own
                    // decoder.
                    boolean rememberPerChannel = Hawk.get("pl_memory_set_select", false);
                    // Reloaded from Hawk so the static map matches what is stored before it is
                    // edited and saved back.
                    PlayerConfig.playerMap = Hawk.get("playerHashMap", new HashMap());
                    if (rememberPerChannel) {
                        playerConfig.settings.put("pl", itemIndex);
                        PlayerConfig.playerMap.put(url, playerConfig.settings);
                    } else {
                        Hawk.put("play_type", itemIndex);
                        PlayerConfig.playerMap.clear();
                    }
                    Hawk.put("playerHashMap", PlayerConfig.playerMap);
                    PlayerConfigApplier.applyConfig(activity.videoView, playerConfig.settings, url);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorReporter.report("json播放器配置出错 切换解码", "错误信息=" + e.getMessage());
                }
                activity.playUrl(LivePlayActivity.liveData.currentChannel.getUrl());
                activity.videoView.start();
                // Saved video, audio and subtitle selections are removed after every decoder
                // change.
                Hawk.delete("videoSelected");
                Hawk.delete("audioSelected");
                Hawk.delete("subSelected");
                Hawk.delete("subSwitch");
                Hawk.delete("lastSubSelected");
                activity.settingPanel.setVisibility(View.GONE);
                break;
            case 4:     // 显示设置
                switch (itemIndex) {
                    case 0:
                        // 显示时间
                        newValue = !Hawk.get("live_show_time", false);
                        Hawk.put("live_show_time", newValue);
                        activity.refreshTimeDisplay();
                        break;
                    case 1:
                        // 显示网速
                        newValue = !Hawk.get("live_show_net_speed", false);
                        Hawk.put("live_show_net_speed", newValue);
                        // 刷新显示状态
                        activity.refreshNetSpeedDisplay();
                        break;
                    case 2:
                        // 列表图标
                        newValue = !Hawk.get("Hide_channel_logo", true);
                        Hawk.put("Hide_channel_logo", newValue);
                        break;
                    case 3:
                        // 底部图标
                        newValue = !Hawk.get("Hide_bottom_logo", true);
                        Hawk.put("Hide_bottom_logo", newValue);
                        break;
                    case 4:
                        // 显示收藏
                        newValue = !Hawk.get(" hide_favor", false);
                        Hawk.put(" hide_favor", newValue);
                        if (!newValue) {
                            LiveChannelGroup liveChannelGroupFavor = new LiveChannelGroup();
                            liveChannelGroupFavor.setGroupName("我的收藏");
                            // The favourites collection must really be an ArrayList, or this cast
                            // throws.
                            liveChannelGroupFavor.setLiveChannels((ArrayList<LiveChannelItem>) FavoriteManager.getInstance().favorites);
                            activity.channelGroups.add(0, liveChannelGroupFavor);
                        } else {
                            activity.channelGroups.remove(0);
                        }
                        // Pushes the changed group list to the channel list adapter.
                        LivePlayActivity.liveData.channelGroupAdapter.setGroups(activity.channelGroups);
                        break;
                    default:
                        // Unknown indices deselect their row.
                        newValue = false;
                        break;
                }
                // The third argument is false here, unlike the true passed for the single-choice
                // groups.
                itemAdapter.selectItem(itemIndex, newValue, false);
                break;
            case 5:     // 其他设置
                switch (itemIndex) {
                    case 0:
                        // 渲染类型
                        RenderDialog dialog = new RenderDialog(activity);
                        dialog.show();
                        // The stored renderer index, default 0, is scrolled to and selected once
                        // the dialog's list exists.
                        int render = Hawk.get("play_render", 0);
                        if (dialog.optionList != null) {
                            dialog.optionList.scrollToItem(render);
                            dialog.optionList.setSelection(render);
                        }
                        break;
                    case 1:
                        // 轨道切换
                        new TrackSwitchHelper(activity, activity.videoView);
                        break;
                    case 2:
                        // 安全DNS
                        dohDialog = new DohDialog(activity);
                        dohDialog.show();
                        int doh = Hawk.get("doh_url", 0);
                        if (dohDialog.optionList != null) {
                            dohDialog.optionList.scrollToItem(doh);
                            dohDialog.optionList.setSelection(doh);
                        }
                        break;
                    case 3:
                        // 主题切换
                        themeDialog = new ThemeDialog(activity);
                        themeDialog.show();
                        // Theme index 2 is shown as selected when no theme has been stored.
                        int theme = Hawk.get("theme_select", 2);
                        if (themeDialog.themeList != null) {
                            themeDialog.themeList.scrollToItem(theme);
                            themeDialog.themeList.setSelection(theme);
                        }
                        break;
                    case 4:
                        // 清除数据
                        new ClearDataDialog(activity).show();
                        break;
                    case 5:
                        // 关闭密码
                        Hawk.put("live_skip_password", newValue = !Hawk.get("live_skip_password", false));
                        itemAdapter.selectItem(itemIndex, newValue, false);
                        break;
                    case 6:
                        // 开机自启
                        // 默认关闭
                        Hawk.put("boot_start", newValue = !Hawk.get("boot_start", false));
                        itemAdapter.selectItem(itemIndex, newValue, false);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every click restarts the 10-second dismiss timer, so the popup stays open while the user
        // acts.
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, 10000);
    }

    /**
     * Makes index the current group: repaints the old and new rows, loads the group's items,
     * preselects the stored choice for scale and decoder, moves the item cursor back to 0 and
     * restarts the dismiss timer. -1 is ignored, and index must be a valid position in
     * settingGroups.
     */
    public final void selectGroup(int index) {
        if (index == -1) {
            return;
        }

        // Both rows are repainted; moving from 2 to 3 notifies rows 2 and 3.
        int previousGroup = selectedGroup;
        selectedGroup = index;
        if (previousGroup != -1) {
            groupAdapter.notifyItemChanged(previousGroup);
        }
        if (selectedGroup != -1) {
            groupAdapter.notifyItemChanged(selectedGroup);
        }
        itemAdapter.setItems(activity.settingGroups.get(index).getLiveSettingItems());

        // When settings can't be shown, the items stay loaded, but preselection, the cursor reset
        // and the timer restart are skipped.
        if (!activity.canShowSettings()) {
            return;
        }

        switch (index) {
            case 0:
                break;
            case 1:
                break;
            case 2:     // 画面缩放
                itemAdapter.selectItem(Hawk.get("play_scale", 0), true, true);
                break;
            case 3: {   // 视频解码
                PlayerConfig playerConfig = activity.playerConfig;
                // Falls back to 1 if reading "pl" throws, which matches the stored default of
                // play_type.
                int playerType = 1;
                try {
                    playerType = Hawk.get("pl_memory_set_select", false) ? playerConfig.settings.getInt("pl")
                            : Hawk.get("play_type", 1);
                } catch (JSONException ignored) {
                }
                itemAdapter.selectItem(playerType, true, true);
                break;
            }
            default:
                break;
        }

        // Each group change starts the item cursor at the top.
        itemList.scrollToItem(0);
        selectedItem = 0;
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, 10000);
    }

    /**
     * Entry point for opening the panel: reloads the groups, selects the first one and schedules
     * the show with a longer 20-second timeout.
     */
    public void refresh() {
        IkdsHook.updateLoginLabel();

        // The adapter's static group list is replaced in place with the activity's groups.
        SettingGroupAdapter.mGroups.clear();
        SettingGroupAdapter.mGroups.addAll(activity.settingGroups);
        int size = groupAdapter.getItemCount();
        // An empty adapter gets a full refresh; otherwise only the current range is redrawn.
        if (size == 0)
            groupAdapter.notifyDataSetChanged();
        else
            groupAdapter.notifyItemRangeChanged(0, size);
        selectGroup(0);
        groupList.scrollToItem(0);
        // Posted rather than run directly; showRunnable also waits until both lists are idle.
        handler.post(showRunnable);
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, 20000);
    }

    /**
     * Acts only when the popup exists and is showing, so posting it before the first show or after
     * a dismiss does nothing.
     */
    public final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    };

    public final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            // Retries every 100 ms while either list is scrolling or laying out, and sizes and
            // shows the popup only once both are idle.
            if (groupList.isScrolling() || itemList.isScrolling()
                    || groupList.isComputingLayout() || itemList.isComputingLayout()) {
                handler.postDelayed(this, 100);
                return;
            }

            // 设置主菜单的宽度
            TextView textView = new TextView(activity);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.textSize);
            ViewGroup.LayoutParams rightParams = rightLayout.getLayoutParams();
            // Pane widths are the measured widths of fixed sample strings at Dimens.textSize, so
            // they scale with text size.
            rightParams.width = (int) textView.getPaint().measureText("设置主菜单的宽2");
            rightLayout.setLayoutParams(rightParams);
            ViewGroup.LayoutParams leftParams = leftLayout.getLayoutParams();
            leftParams.width = (int) textView.getPaint().measureText("设置子菜单的宽2");
            leftLayout.setLayoutParams(leftParams);
            ViewGroup.LayoutParams leftHeightParams = leftHeight.getLayoutParams();
            // Both spacer views get exactly one item height.
            leftHeightParams.height = Dimens.itemHeight;
            leftHeight.setLayoutParams(leftHeightParams);
            ViewGroup.LayoutParams rightHeightParams = rightHeight.getLayoutParams();
            rightHeightParams.height = Dimens.itemHeight;
            rightHeight.setLayoutParams(rightHeightParams);

            if (popupWindow == null) {
                popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            // These flags are reapplied on every show, and update() pushes them to a popup that is
            // already showing.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setClippingEnabled(false);
            popupWindow.update();

            if (!popupWindow.isShowing()) {
                popupWindow.setAnimationStyle(R.style.Set_Group_PopupAnimation);
            }
            // Auto-hiding player controls are hidden when the panel opens.
            if (activity.controlView.getVisibility() == View.VISIBLE && activity.controlsAutoHide) {
                handler.post(activity.hideControlsRunnable);
            }
            // Every show is anchored to the video view: rootView is the popup's own content and
            // has no window once the popup has been dismissed.
            popupWindow.showAtLocation(activity.videoView, Gravity.CENTER_VERTICAL | Gravity.END, 0, 0);
            // If the channel list popup is also open, its show runnable is posted again after this
            // popup appears.
            PopupWindow channelPopup = LivePlayActivity.liveData.channelPopup;
            if (channelPopup != null && channelPopup.isShowing()) {
                handler.post(LivePlayActivity.liveData.showChannelList);
            }

            handler.removeCallbacks(dismissRunnable);
            handler.postDelayed(dismissRunnable, 20000);
        }
    };

    /**
     * Only ACTION_DOWN events are handled. Up and Down move within the focused side and wrap at
     * both ends, Left and Right switch sides, and Enter or Centre activates an item. Any other key
     * is not consumed but restarts the 10-second timer. Handled keys restart it only through
     * selectGroup or onSettingClicked.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (focusSide == 0) {
                    if (selectedItem > 0) {
                        // Pre-decrement: with selectedItem at 3, it becomes 2, and rows 3 and 2
                        // are repainted.
                        itemAdapter.notifyItemChanged(--selectedItem + 1);
                        itemAdapter.notifyItemChanged(selectedItem);
                        itemList.smoothScrollToItem(selectedItem);
                    } else {
                        // Wraps from the top to the last row, for example 0 to 3 with four items,
                        // and jumps there instead of scrolling smoothly.
                        selectedItem = itemAdapter.getItemCount() - 1;
                        itemAdapter.notifyItemChanged(0);
                        itemAdapter.notifyItemChanged(selectedItem);
                        itemList.scrollToItem(selectedItem);
                    }
                    int previousItem = selectedItem;
                    if (previousItem != -1) {
                        itemAdapter.notifyItemChanged(previousItem);
                    }
                    if (selectedItem != -1) {
                        itemAdapter.notifyItemChanged(selectedItem);
                    }
                } else if (focusSide == 1) {
                    if (selectedGroup > 0) {
                        groupAdapter.notifyItemChanged(--selectedGroup + 1);
                        groupAdapter.notifyItemChanged(selectedGroup);
                        groupList.smoothScrollToItem(selectedGroup);
                    } else {
                        selectedGroup = groupAdapter.getItemCount() - 1;
                        groupAdapter.notifyItemChanged(0);
                        groupAdapter.notifyItemChanged(selectedGroup);
                        groupList.scrollToItem(selectedGroup);
                    }
                    // Reloads the items for the new group and resets selectedItem when settings
                    // can be shown.
                    selectGroup(selectedGroup);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (focusSide == 0) {
                    if (selectedItem < itemAdapter.getItemCount() - 1) {
                        // Pre-increment: with selectedItem at 1, it becomes 2, and rows 1 and 2
                        // are repainted.
                        itemAdapter.notifyItemChanged(++selectedItem - 1);
                        itemAdapter.notifyItemChanged(selectedItem);
                        itemList.smoothScrollToItem(selectedItem);
                    } else {
                        // Wraps from the last row back to 0.
                        selectedItem = 0;
                        itemAdapter.notifyItemChanged(itemAdapter.getItemCount() - 1);
                        itemAdapter.notifyItemChanged(selectedItem);
                        itemList.scrollToItem(selectedItem);
                    }
                    int previousItem = selectedItem;
                    if (previousItem != -1) {
                        itemAdapter.notifyItemChanged(previousItem);
                    }
                    if (selectedItem != -1) {
                        itemAdapter.notifyItemChanged(selectedItem);
                    }
                } else if (focusSide == 1) {
                    if (selectedGroup < groupAdapter.getItemCount() - 1) {
                        groupAdapter.notifyItemChanged(++selectedGroup - 1);
                        groupAdapter.notifyItemChanged(selectedGroup);
                        groupList.smoothScrollToItem(selectedGroup);
                    } else {
                        selectedGroup = 0;
                        groupAdapter.notifyItemChanged(groupAdapter.getItemCount() - 1);
                        groupAdapter.notifyItemChanged(selectedGroup);
                        groupList.scrollToItem(selectedGroup);
                    }
                    selectGroup(selectedGroup);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (focusSide == 1) {
                    // Focus moves from the group list (1) to the item list (0), and both current
                    // rows are repainted to show the change.
                    focusSide--;
                    groupAdapter.notifyItemChanged(selectedGroup);
                    itemAdapter.notifyItemChanged(selectedItem);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focusSide == 0) {
                    focusSide++;
                    groupAdapter.notifyItemChanged(selectedGroup);
                    itemAdapter.notifyItemChanged(selectedItem);
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Enter while the group side has focus is consumed but does nothing.
                if (focusSide == 0) {
                    onSettingClicked(selectedItem);
                }
                return true;
            default:
                handler.removeCallbacks(dismissRunnable);
                handler.postDelayed(dismissRunnable, 10000);
                return false;
        }
    }
}
