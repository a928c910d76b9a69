/*
 * STAND-IN for the device: Robolectric runs the app here. Starts the stand-in server with the data
 * in stubs/data, launches the manifest's launcher activity, lets time pass and follows each activity
 * that the app starts, as a device would, then prints the activity reached with its visible texts
 * and saves a screenshot of it (target/screen.png). A user's presses can be given in order: the text
 * of a control to click, or a key (MENU, BACK, DPAD_CENTER, DPAD_UP, ...), sent to the dialog on top
 * or else the activity.
 *
 * Run: mvn -q test -Dtest=DeviceRun [-Ddevice.steps="跳  过,MENU"]
 */
package ikds.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class DeviceRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(new File("stubs/data"), StubServer.DEFAULT_PORT);
        // The device's media player: every stream is a playable minute of video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0);
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Activity current = null;
            String steps = System.getProperty("device.steps", "");
            for (String step : (steps.isEmpty() ? "" : steps + ",").split(",", -1)) {
                while (launch != null) {
                    current = start(launch);
                    System.out.println("[device] started " + current.getClass().getName());
                    launch = settle(current);
                }
                if (step.isEmpty()) break;
                View top = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : current.getWindow().getDecorView();
                System.out.println("[device] press " + step);
                if (step.matches("[A-Z_0-9]+")) {
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + step);
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                } else if (!click(top, step)) {
                    System.out.println("[device] nothing shows " + step);
                }
                launch = settle(current);
            }
            System.out.println("[device] on screen: " + current.getClass().getName());
            printTexts(current.getWindow().getDecorView(), "  ");
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("[device] dialog on top:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
            File png = new File("target/screen.png");
            save(current.getWindow().getDecorView(), png);
            System.out.println("[device] screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Builds the activity an intent names (an alias resolves to its target) and shows it. */
    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets up to 30 s of device time pass (with real time for background work); the next activity started, or null. */
    private static Intent settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    private static boolean click(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static void printTexts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            System.out.println(indent + "[field] " + ((EditText) v).getText() + " (" + ((EditText) v).getHint() + ")");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + (v.isClickable() ? "[button] " : "") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static void save(View root, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
