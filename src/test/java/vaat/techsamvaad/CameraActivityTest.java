/*
 * Tests the camera screen in Robolectric with native graphics, so JPEG bytes really decode. Before
 * each test, external storage is redirected to a temporary folder and a back camera (id 0) and a
 * front camera (id 1) are registered before the activity is set up. The main test checks that the
 * front camera opens, runs the countdown by idling the looper and hands a 4x2 JPEG to
 * onPictureTaken. It then expects a single 2x4 file under Vaat, a media-scan broadcast for it, and
 * a delete that removes the file and finishes the screen. Other tests cover the permission request
 * with code 206 that holds the picture until it is granted, the alert for a null picture, and
 * setup with no front camera at all.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import vaat.techsamvaad.activity.CameraActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    /**
     * A fresh folder per test, so onlyPicture can expect exactly one file.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    @Before
    public void openWithABackAndAFrontCamera() {
        // Camera info must be registered before setup, because the activity picks its camera while
        // it starts.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // setup runs create, start and resume, so the camera is already open when a test begins.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Closing runs the rest of the lifecycle so the camera is released between tests.
        controller.close();
    }

    @Test
    public void frontCameraCountsDownSavesTheTurnedPictureAndDeleteRemovesIt() throws Exception {
        // writing the picture takes the write permission alone
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Id 1 is the camera registered as front-facing, so the front one was chosen over id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        View delete = activity.findViewById(R.id.btn_img_delete);
        // The delete button stays hidden until a picture exists.
        assertEquals(View.GONE, delete.getVisibility());

        // Ten seconds of main-looper time runs the countdown to its end; afterwards the timer text
        // is hidden and delete is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textView_timer).getVisibility());

        // Robolectric's camera delivers no picture, so it is handed over as the camera would
        activity.onPictureTaken(jpeg(4, 2), null);
        File saved = onlyPicture();
        Bitmap picture = decode(saved);
        // The 4-wide, 2-high input is saved 2 wide and 4 high, so the picture was turned a quarter
        // turn.
        assertEquals(2, picture.getWidth());
        assertEquals(4, picture.getHeight());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        // The scan broadcast carries the saved file's own uri, so the media store can pick it up.
        assertEquals(Uri.fromFile(saved), scan.getData());

        // A click deletes the saved file and finishes the screen.
        delete.performClick();
        assertFalse(saved.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureWaitsForStoragePermissionAndAMissingPictureShowsTheAlert() throws Exception {
        // No permission has been granted in this test, so the picture must not be written yet.
        activity.onPictureTaken(jpeg(4, 2), null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(206, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // File.list returns null when the path is not a directory, so the Vaat folder was not even
        // created.
        assertNull(new File(storage.getRoot(), "Vaat").list());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result with the same code 206 lets the held picture be written.
        activity.onRequestPermissionsResult(206, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Height 4 shows that the held picture was turned just as in the direct path.
        assertEquals(4, decode(onlyPicture()).getHeight());

        // Null data shows the alert dialog instead of saving anything.
        activity.onPictureTaken(null, null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("આ સુવિધા તમારા ફોન માટે ઉપલબ્ધ નથી",
                ((TextView) alert.findViewById(R.id.alert_text)).getText().toString());
        // The alert's button dismisses the dialog.
        alert.findViewById(R.id.alert_thik_6).performClick();
        assertFalse(alert.isShowing());
    }

    @Test
    public void withoutAFrontCameraNothingOpensAndTheScreenStillCloses() {
        // With both cameras removed there is none to open; the test passes if setup and close
        // throw nothing.
        ShadowCamera.clearCameraInfo();
        Robolectric.buildActivity(CameraActivity.class).setup().close();
    }

    private File onlyPicture() {
        // Exactly one file must exist, named IMG_, then 8 digits, an underscore, 6 digits and
        // .jpg.
        File[] files = new File(storage.getRoot(), "Vaat").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        return files[0];
    }

    private static Bitmap decode(File picture) throws IOException {
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // Decodes the saved bytes so the test can check the stored width and height.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap compressed at quality 90 gives valid JPEG bytes of the requested
        // size.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
