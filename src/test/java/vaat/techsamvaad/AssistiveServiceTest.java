/*
 * Checks the floating icon service in Robolectric. The test resets the service's static icon view,
 * creates the service and takes the single view it adds to the window manager, which must be an
 * application overlay. Scripted touches then drag the icon and check that the window moves by the
 * finger's delta and that release snaps it to the left or right edge. A first tap starts the chat
 * activity and dims the icon to 0.5 alpha; a second tap sends the user home and sets alpha to 0.9.
 * Destroying the service must remove the view.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.service.AssistiveService;
import vaat.techsamvaad.util.AppUtils;

/** The floating icon: shown as an overlay, dragged and snapped to an edge, tapped to open or leave the app. */
@RunWith(RobolectricTestRunner.class)
public class AssistiveServiceTest {

    /**
     * Shared with the helper methods, which dispatch touches to it and read its window layout.
     */
    private View icon;

    @Test
    public void iconIsAnOverlayThatDragsSnapsAndTogglesTheChat() throws Exception {
        // The icon view is static and would otherwise carry an earlier test's window and alpha.
        Field iconField = AssistiveService.class.getDeclaredField("iconView");
        iconField.setAccessible(true);
        // Setting a static field through reflection takes null as the target object.
        iconField.set(null, null);

        // Only create is run, which is enough for the overlay to be added.
        ServiceController<AssistiveService> controller = Robolectric.buildService(AssistiveService.class).create();
        WindowManager windowManager = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists the views added to it, which lets the test reach the
        // icon without any reference from the service.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
        assertEquals(1, views.size());
        icon = views.get(0);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window().type);

        int width = AppUtils.getScreenWidth();
        touch(MotionEvent.ACTION_DOWN, 20, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 160);
        // The window starts at 0,0; a move from (20,100) to (60,160) adds the delta (40,60),
        // giving x 40 and y 60.
        assertEquals(40, window().x);
        assertEquals(60, window().y);
        touch(MotionEvent.ACTION_UP, 60, 160);
        // A release at x 60, near the left, snaps x to 0 and leaves y unchanged.
        assertEquals(0, window().x);
        assertEquals(60, window().y);

        touch(MotionEvent.ACTION_DOWN, 30, 100);
        touch(MotionEvent.ACTION_MOVE, width - 20, 130);
        // Down at (30,100), move to (width-20,130): the delta (width-50, 30) is added to (0,60),
        // giving x width-50 and y 90.
        assertEquals(width - 50, window().x);
        assertEquals(90, window().y);
        touch(MotionEvent.ACTION_UP, width - 20, 130);
        // A release near the right snaps x to the full screen width.
        assertEquals(width, window().x);
        // Neither drag may count as a tap, so no activity has been started yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tap();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VaatActivity.class.getName(), chat.getComponent().getClassName());
        // The first tap opens the chat and dims the icon.
        assertEquals(0.5f, icon.getAlpha(), 0f);

        tap();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The second tap starts the home screen instead, so taps alternate between the two
        // actions.
        assertEquals(0.9f, icon.getAlpha(), 0f);

        controller.destroy();
        // Destroy must take the icon out of the window manager.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().contains(icon));
    }

    /** The layout the window manager holds for the icon. */
    private WindowManager.LayoutParams window() {
        // Reads the attributes the view root holds, that is, the params last applied by the window
        // manager.
        return icon.getViewRootImpl().mWindowAttributes;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; the event is recycled once it has been
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        icon.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A down and up, then the wait after which the gesture detector confirms a single tap. */
    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 50, 200);
        touch(MotionEvent.ACTION_UP, 50, 200);
        // Idling past the double-tap timeout, plus a 50 ms margin, makes the detector treat the
        // press as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }
}
