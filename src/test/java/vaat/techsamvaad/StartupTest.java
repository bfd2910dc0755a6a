/*
 * Follows the app's launch path. UserGuideActivity shows its cards on first launch and records in
 * shared preferences that the guide was seen, after which launches pass straight to
 * AssistiveTouch. AssistiveTouch starts AssistiveService when the overlay permission is held and
 * the service is not running, and stops it when it is. Without the permission it asks for it and
 * finishes on a refusal. ShadowSettings sets the permission before each launch, and started and
 * stopped services are read from the application's shadow queues.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import vaat.techsamvaad.activity.AssistiveTouch;
import vaat.techsamvaad.activity.UserGuideActivity;
import vaat.techsamvaad.service.AssistiveService;
import vaat.techsamvaad.util.AppUtils;

/** The launch path: the guide on first launch, then AssistiveTouch switching the overlay service. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void guideShowsItsCardsOnceThenLaunchesGoStraightToAssistiveTouch() {
        // With the overlay permission the permission card is left out.
        ShadowSettings.setCanDrawOverlays(true);
        // With the permission granted the guide has 3 pages.
        try (ActivityController<UserGuideActivity> granted =
                     Robolectric.buildActivity(UserGuideActivity.class).setup()) {
            assertEquals(3, find(granted.get().getWindow().getDecorView(), ViewPager.class)
                    .getAdapter().getCount());
        }

        // Without it, a 4th card asks for the permission.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<UserGuideActivity> first = Robolectric.buildActivity(UserGuideActivity.class).setup();
        View root = first.get().getWindow().getDecorView();
        assertEquals(4, find(root, ViewPager.class).getAdapter().getCount());
        // The first button in the tree is the start button.
        Button start = find(root, Button.class);
        assertEquals(app.getString(R.string.start_app), start.getText().toString());

        start.performClick();
        assertEquals(AssistiveTouch.class.getName(),
                shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.get().isFinishing());
        // The default is true, so false proves the start tap stored the flag.
        assertFalse(app.getSharedPreferences(AppUtils.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("IsFirstTimeLaunch", true));
        first.close();

        // Only create is run: the redirect happens there, before the screen would be shown.
        ActivityController<UserGuideActivity> later = Robolectric.buildActivity(UserGuideActivity.class).create();
        assertEquals(AssistiveTouch.class.getName(),
                shadowOf(later.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.get().isFinishing());
        later.close();
    }

    @Test
    public void assistiveTouchSwitchesTheServiceOrAsksForTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true);
        // setup runs the whole launch, so the service start and the finish both happen inside it.
        AssistiveTouch starting = Robolectric.buildActivity(AssistiveTouch.class).setup().get();
        assertEquals(AssistiveService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(starting.isFinishing());

        // Already running: the same launch stops it instead.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AssistiveService.class);
        // Reported as running, the service makes the next launch stop it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        AssistiveTouch stopping = Robolectric.buildActivity(AssistiveTouch.class).setup().get();
        assertEquals(AssistiveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The start from the first launch was taken off the queue above, so null means this launch
        // started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(stopping.isFinishing());

        // Without the permission it opens the permission screen and closes on a refusal.
        ShadowSettings.setCanDrawOverlays(false);
        AssistiveTouch asking = Robolectric.buildActivity(AssistiveTouch.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
        // The request code that the screen expects back with the result.
        assertEquals(1234, request.requestCode);
        assertFalse(asking.isFinishing());
        // Result code 0 is RESULT_CANCELED, the refusal.
        shadowOf(asking).receiveResult(request.intent, 0, null);
        assertTrue(asking.isFinishing());
        // After a refusal neither a start nor a stop happens.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    /** The first view of the given type in the tree, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        // Checked before the children, so a matching group wins over its descendants.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        // Null when nothing in this subtree matches, which lets the caller go on to the next
        // sibling.
        return null;
    }
}
