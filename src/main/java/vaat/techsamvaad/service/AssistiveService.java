/*
 * Shows a draggable floating icon over other apps through the WindowManager and uses it to switch
 * screens. onCreate creates the shared static icon and adds it as an overlay window. Each touch on
 * the icon goes first to a GestureDetector: dragging moves the window, and a confirmed single tap
 * alternates between opening VaatActivity and going to the home screen. When the finger lifts, the
 * touch listener snaps the icon to the left or right edge, and onDestroy removes the window.
 */
package vaat.techsamvaad.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import vaat.techsamvaad.R;
import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.util.AppUtils;

public class AssistiveService extends Service {
    private static ImageView iconView;
    /**
     * Window x and y saved in onDown at the start of each gesture; onScroll adds the finger's
     * travel to them.
     */
    int downX = 0;
    int downY = 0;
    private GestureDetector gestureDetector;
    private WindowManager.LayoutParams layoutParams = null;
    private WindowManager windowManager = null;
    private String logTag = getClass().getSimpleName();
    /**
     * Starts false and is true after a tap has opened VaatActivity, so the next tap goes to the
     * home screen instead.
     */
    private boolean showingHome = false;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            getSharedPreferences(AppUtils.PREFS_NAME, MODE_PRIVATE).getString("name", null);
            // Every confirmed tap clears the shared saved name before switching screens.
            AppUtils.savedName = "";

            // Alternates on each tap: the home screen with the icon at 0.9 alpha, or VaatActivity
            // with the icon dimmed to 0.5. NEW_TASK is required because the activity is started
            // from a service, not from an activity.
            if (showingHome) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                showingHome = false;
                iconView.setAlpha(0.9f);
            } else {
                Intent intent = new Intent(AssistiveService.this, VaatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                iconView.setAlpha(0.5f);
                showingHome = true;
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {

            // Uses raw screen coordinates because the view moves under the finger. For example,
            // downX 100 and a finger moving from raw x 300 to 350 put the window at x 150.
            layoutParams.x = downX + (int) (e2.getRawX() - e1.getRawX());
            layoutParams.y = downY + (int) (e2.getRawY() - e1.getRawY());
            windowManager.updateViewLayout(iconView, layoutParams);
            return true;
        }


        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here makes the touch listener report the down event as consumed, so
            // the view keeps receiving the move and up events of the gesture.
            downX = layoutParams.x;
            downY = layoutParams.y;
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap never reaches onSingleTapConfirmed, so it leaves the screen unchanged.
            return true;
        }
    };

    public AssistiveService() {
    }

    public static void prepare() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        // The icon is static, so a service created again after onDestroy reuses the same view,
        // along with its alpha.
        if (iconView == null)
            iconView = new ImageView(this);

        gestureDetector = new GestureDetector(this, gestureListener);
        iconView.setBackgroundResource(R.mipmap.ic_assis);

        // If adding the overlay fails, for example without overlay permission, the error is only
        // logged and the service runs with no icon.
        try {
            addOverlay();
        } catch (Exception exception) {
            exception.printStackTrace();
            Log.d(logTag, "Menu inflator error.\t" + exception.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // removeView throws if the view is not attached, as after a failed addOverlay, and
            // that exception is ignored.
            if (windowManager != null && iconView != null) windowManager.removeView(iconView);
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void addOverlay() {

        int layoutType;
        // From Android O on, apps cannot use TYPE_SYSTEM_ALERT and must use
        // TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // The square's side is the smaller of a tenth of the height and a sixth of the width. On a
        // 1920x1080 screen that is min(192, 180) = 180 px.
        int size = Math.min(AppUtils.getScreenHeight() / 10,
                AppUtils.getScreenWidth() / 6);

        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the icon through to it.
        layoutParams = new WindowManager.LayoutParams(size, size, layoutType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // With top-left gravity, x and y are offsets from the screen's top-left corner, which the
        // drag and snap code rely on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowManager.addView(iconView, layoutParams);
        iconView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector runs first, so taps and drags are handled before the edge snap
                // below.
                boolean ret = gestureDetector.onTouchEvent(event);

                // on release, snap the icon to the nearer side of the screen
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // The side is chosen by where the finger lifts. On a 1080 px wide screen, raw
                    // x 600 sends the icon to x 1080 on the right, and raw x 500 sends it to x 0.
                    if (event.getRawX() >= AppUtils.getScreenWidth() / 2) {
                        layoutParams.x = AppUtils.getScreenWidth();

                    } else {
                        layoutParams.x = 0;
                    }
                    windowManager.updateViewLayout(iconView, layoutParams);
                    // The up event is consumed even when the detector did not claim it.
                    ret = true;
                }

                return ret;
            }
        });
    }
}
