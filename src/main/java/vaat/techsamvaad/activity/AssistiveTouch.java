/*
 * Starts or stops AssistiveService each time this activity is launched, then closes itself. On API
 * 23 and later it first checks that the app may draw overlays. If it may not, it opens the overlay
 * settings screen with request code 1234, and onActivityResult toggles only when the permission is
 * now granted. On older versions it toggles at once.
 */
package vaat.techsamvaad.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import vaat.techsamvaad.service.AssistiveService;

public class AssistiveTouch extends Activity {

    /**
     * Checks the running state before acting, so repeated launches alternate between start and
     * stop. finish comes last, so the activity closes after every toggle.
     */
    private void toggleService() {
        Intent assistiveIntent = new Intent(this, AssistiveService.class);
        if (isServiceRunning(AssistiveService.class))
            stopService(assistiveIntent);
        else
            startService(assistiveIntent);
        finish();
    }

    /**
     * Matches by fully qualified class name against the running services list. Integer.MAX_VALUE
     * puts no cap on how many entries are scanned.
     */
    private boolean isServiceRunning(Class<AssistiveService> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // The result comes back through onActivityResult under the same 1234 code.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 1234);
            } else {
                toggleService();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if received request code is equal our requested code for draw permission
        if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If the user left the settings screen without granting the permission, the
                // activity finishes without touching the service.
                if (Settings.canDrawOverlays(this)) {
                    toggleService();
                } else { //Permission is not available
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkOverlayPermission();
            } else {
                toggleService();
            }
        } catch (Exception e) {
            Log.e("AssistiveTouch", e.toString());
        }

    }
}
