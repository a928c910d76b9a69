/*
 * Robolectric tests for the boot screen. On the process's first entry it plays a video and then
 * forwards to the login screen, carrying the launch intent's extras. Its static played flag makes
 * a later entry forward at once. Static state survives between tests in one run, so each test
 * clears the flag first.
 */
package com.torvorio.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IkdsBootActivityTest {

    /** Each test starts as the process's first entry, which plays the video. */
    @Before
    public void firstEntry() throws Exception {
        // played is private and static, so reflection with a null target is the way the test can
        // clear it.
        Field played = IkdsBootActivity.class.getDeclaredField("played");
        played.setAccessible(true);
        played.setBoolean(null, false);
    }

    @Test
    public void firstEntryPlaysThenForwardsToLoginWithExtras_secondForwardsAtOnce() throws Exception {
        Intent launch = new Intent().putExtra("from", "launcher");
        ActivityController<IkdsBootActivity> first =
                Robolectric.buildActivity(IkdsBootActivity.class, launch).setup();
        // Playing: nothing started until the video ends or the guard fires.
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(first.get()).getNextStartedActivity());
        // Advancing the looper nine seconds lets the forward happen even though nothing ends the
        // video in the test.
        ShadowLooper.idleMainLooper(9000, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(first.get()).getNextStartedActivity();
        assertEquals("com.github.tvbox.osc.ui.activity.LoginActivity", next.getComponent().getClassName());
        assertEquals("launcher", next.getStringExtra("from"));
        // The forward names LoginActivity by class name. The package manager resolves that name to
        // an alias whose target is IkdsLoginActivity.
        ActivityInfo alias = first.get().getPackageManager().getActivityInfo(next.getComponent(), 0);
        assertEquals(IkdsLoginActivity.class.getName(), alias.targetActivity);
        assertTrue(first.get().isFinishing());

        // played is now set, so this entry forwards right after setup, with no timer.
        ActivityController<IkdsBootActivity> second = Robolectric.buildActivity(IkdsBootActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Intent again = shadowOf(second.get()).getNextStartedActivity();
        assertEquals(new ComponentName(second.get(), "com.github.tvbox.osc.ui.activity.LoginActivity"), again.getComponent());
    }

    @Test
    public void backWhilePlayingLeavesWithoutForwarding() throws Exception {
        ActivityController<IkdsBootActivity> boot = Robolectric.buildActivity(IkdsBootActivity.class).setup();
        for (int act : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            boot.get().dispatchKeyEvent(new KeyEvent(act, KeyEvent.KEYCODE_BACK));
        assertTrue(boot.get().isFinishing());
        // Running the rest of the lifecycle and then idling past the same nine seconds shows that
        // no delayed forward fires after back.
        boot.pause().stop().destroy();
        ShadowLooper.idleMainLooper(9000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(null, shadowOf(boot.get()).getNextStartedActivity());
    }
}
