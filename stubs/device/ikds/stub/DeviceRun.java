/*
 * STAND-IN for the device: Robolectric runs the app here. Starts the stand-in server with the data
 * in stubs/data, launches the manifest's launcher activity, lets time pass and follows each activity
 * that the app starts, as a device would, then prints the activity reached with its visible texts
 * and saves a screenshot of it (target/screen.png). A user's presses can be given in order: the text
 * of a control to click, a key (MENU, BACK, DPAD_CENTER, DPAD_UP, ...) or HINT=TEXT to type into the
 * field with that hint, each in the window on top (the activity, a popup or a dialog); LAUNCHER opens
 * the app again from its icon, in the same process; WAIT lets two minutes pass. An arrow key that no
 * view takes moves focus that way; a finished activity goes and the one below comes back. A press
 * takes a second of device time, and longer while a thread it started is at work (a server's answer).
 *
 * Run: mvn -q test -Dtest=DeviceRun [-Ddevice.steps="跳  过,MENU"] [-Ddevice.data=DIR (default stubs/data)]
 */
package ikds.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
public class DeviceRun {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start(new File(System.getProperty("device.data", "stubs/data")), StubServer.DEFAULT_PORT);
        // The device's media player: every stream is a playable minute of video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A TV box is driven by its remote, not by touch.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0);
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            Intent icon = new Intent(launch);
            Activity current = null;
            String steps = System.getProperty("device.steps", "");
            for (String step : (steps.isEmpty() ? "" : steps + ",").split(",", -1)) {
                while (launch != null) {
                    if (launch.getComponent() == null) {
                        System.out.println("[device] handed to another app: " + launch);
                        launch = null;
                        break;
                    }
                    current = start(launch);
                    System.out.println("[device] started " + current.getClass().getName());
                    launch = settle(current, 30, null);
                }
                if (step.isEmpty()) break;
                List<View> windows = windows();
                View top = windows.get(windows.size() - 1);
                System.out.println("[device] press " + step);
                if (step.equals("LAUNCHER")) {
                    launch = icon;
                    continue;
                }
                if (step.equals("WAIT")) {
                    launch = settle(current, 120, null);
                    continue;
                }
                Set<Thread> before = Thread.getAllStackTraces().keySet();
                if (step.matches("[A-Z_0-9]+")) {
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + step);
                    boolean handled = top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    // An arrow key that no view takes moves focus that way, as the view root does.
                    int arrow = code - KeyEvent.KEYCODE_DPAD_UP;
                    if (!handled && arrow >= 0 && arrow < 4) {
                        int direction = new int[] {View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT, View.FOCUS_RIGHT}[arrow];
                        View focused = top.findFocus();
                        View next = focused == null ? null : focused.focusSearch(direction);
                        if (focused == null) top.restoreDefaultFocus();
                        else if (next != null) next.requestFocus(direction);
                    }
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                } else if (step.contains("=")) {
                    EditText field = field(top, step.substring(0, step.indexOf('=')));
                    if (field != null) field.setText(step.substring(step.indexOf('=') + 1));
                    else System.out.println("[device] no field " + step);
                } else if (!click(top, step)) {
                    System.out.println("[device] nothing shows " + step);
                }
                launch = settle(current, 1, before);
                if (launch == null && current.isFinishing()) {
                    // The activity below comes back and takes the keys.
                    removeFinished();
                    if (running.isEmpty()) break;
                    current = running.get(running.size() - 1).restart().resume().get();
                    System.out.println("[device] back to " + current.getClass().getName());
                }
            }
            System.out.println("[device] on screen: " + current.getClass().getName());
            for (View window : windows()) {
                System.out.println("[device] window " + window.getClass().getSimpleName() + ":");
                printTexts(window, "  ");
            }
            File png = new File("target/screen.png");
            save(current.getWindow().getDecorView(), png);
            System.out.println("[device] screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** Builds the activity an intent names (an alias resolves to its target) and shows it; the one below stops, finished ones go. */
    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
        for (ActivityController<? extends Activity> c : running) {
            if (c.get().isResumed()) c.pause().stop();
        }
        removeFinished();
        running.add(started);
        return started.get();
    }

    private void removeFinished() {
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                if (c.get().isResumed()) c.pause();
                c.stop().destroy();
                running.remove(c);
            }
        }
    }

    /** Whether a thread started since before is still at work (not one that waits for connections). */
    private static boolean busy(Set<Thread> before) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(thread.getKey()) || thread.getKey().getState() != Thread.State.RUNNABLE) continue;
            boolean serving = false;
            for (StackTraceElement frame : thread.getValue()) serving |= frame.getMethodName().startsWith("accept");
            if (!serving) return true;
        }
        return false;
    }

    private static int toasts;

    /**
     * Lets some seconds of device time pass (with real time for background work), and more while a
     * thread started since before (a press) is at work; the next activity started, or null.
     */
    private static Intent settle(Activity activity, int seconds, Set<Thread> before) throws InterruptedException {
        boolean working = false;
        for (int i = 0; i < seconds * 2 || working; i++) {
            // Sampled before the idle, so that what a finished thread posted is run.
            working = before != null && i < 120 && busy(before);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (ShadowToast.shownToastCount() > toasts) System.out.println("[device] toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            Thread.sleep(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    /** The windows on screen, bottom to top (the activity, then popups and dialogs). */
    private static List<View> windows() {
        List<View> out = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root != null && root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) out.add(root);
        }
        return out;
    }

    private static EditText field(View v, String hint) {
        if (v instanceof EditText && v.getVisibility() == View.VISIBLE && hint.equals(String.valueOf(((EditText) v).getHint()))) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText f = field(((ViewGroup) v).getChildAt(i), hint);
                if (f != null) return f;
            }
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
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            window.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
