package androidx.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.hawk.Hawk;
import com.torvorio.addon.IkdsBootActivity;

/** 开机自启: starts the app after the device boots when boot_start is on. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && Hawk.get("boot_start", false)) {
            context.startActivity(new Intent(context, IkdsBootActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
