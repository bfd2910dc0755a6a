/*
 * Takes a delayed selfie. The front camera previews on a SurfaceView, a ten-second countdown fires
 * the shutter, and the JPEG is rotated and written to a Vaat folder on external storage. onCreate
 * binds the views and calls setupCamera, which registers the surface callbacks that attach and
 * start the preview, then opens the camera. onPictureTaken keeps the bytes in pictureData and
 * either saves at once or asks for storage permission with request code 206, saving later in
 * onRequestPermissionsResult. The delete button removes savedFile, releases the camera and closes
 * the screen; back and onDestroy also release the camera.
 */
package vaat.techsamvaad.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import vaat.techsamvaad.R;

public class CameraActivity extends Activity implements Camera.PictureCallback,
        Camera.ShutterCallback, SurfaceHolder.Callback {



    /**
     * Stays null when no front camera exists or opening failed; the methods below either check for
     * null or run inside a catch.
     */
    private Camera camera = null;
    private SurfaceView surfaceView = null;
    private String tag = "CameraActivity";
    private TextView timerText = null;
    private ImageView imageView = null;
    private Button deleteButton = null;
    /**
     * Set by saveImage to the file just written, so the delete button can remove it.
     */
    private File savedFile = null;
    /**
     * Raw JPEG bytes from the last capture, held so that saving can wait for the storage
     * permission; null means nothing has been captured.
     */
    private byte[] pictureData = null;



    private void capturePicture() {
        // Passes this as both the shutter and the JPEG callback and null for raw and postview, so
        // only onShutter and onPictureTaken are called back.
        camera.takePicture(this, null, null, this);
    }


    private void saveImage() {
        // With no captured bytes, the not-available alert is shown instead of saving.
        if (pictureData == null) {
            final Dialog dialog = new Dialog(CameraActivity.this);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog);

            TextView thik = (TextView) dialog.findViewById(R.id.alert_thik_6);
            TextView alertText = (TextView) dialog.findViewById(R.id.alert_text);
            alertText.setText("આ સુવિધા તમારા ફોન માટે ઉપલબ્ધ નથી");
            thik.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.length);

            // Rotating by 270 degrees swaps width and height, so a 640x480 capture is saved as a
            // 480x640 image.
            Matrix matrix = new Matrix();
            matrix.postRotate(270);

            final File directory = new File(Environment.getExternalStorageDirectory(), "Vaat");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // The name is IMG_ plus eight date digits, an underscore and six time digits in local
            // time. Two captures in the same second get the same name, and the later one
            // overwrites the earlier.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            savedFile = new File(directory.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

            if (savedFile == null) {
                Log.d("TEST", "Error creating media file, check storage permissions");
                return;
            }

            try {
                FileOutputStream outStream = new FileOutputStream(savedFile);
                // Builds the rotated copy with filtering, then writes it as JPEG at quality 100.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.close();

                // Asks the media scanner to index the new file so that it shows up in MediaStore
                // image queries.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(savedFile));
                sendBroadcast(mediaScanIntent);

            } catch (FileNotFoundException e) {
                Log.d("TEST", "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d("TEST", "Error accessing file: " + e.getMessage());
            }
        }

    }


    public void setupCamera() {
        // Registering the callback here means surfaceCreated and surfaceChanged attach and start
        // the preview once the view's surface exists, by which time the camera below is already
        // open.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.setClickable(true);
        surfaceView.setFocusable(true);
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        int numberOfCameras;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        numberOfCameras = Camera.getNumberOfCameras();

        // Scans every camera and opens each front-facing one; if there are several, camera ends up
        // holding the last one that opened.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    Log.e(tag, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        // Counts down 10 seconds in 1-second ticks, and the label shows whole seconds left; for
        // example, 9400 ms left shows 9.
        new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                timerText.setText(String.valueOf(millisUntilFinished / 1000));
            }

            public void onFinish() {
                timerText.setText("Completed !!");
                try{
                    // A RuntimeException here, such as when camera is null, is swallowed so that
                    // the timer label and the delete button still switch.
                    capturePicture();
                }catch (RuntimeException e){
                }
                timerText.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            }
        }.start();
    }


    @Override
    public void onBackPressed() {
        if (camera != null) {
            camera.release();
        }
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        surfaceView = (SurfaceView) findViewById(R.id.surface_camera);
        timerText = (TextView) findViewById(R.id.textView_timer);
        deleteButton = (Button) findViewById(R.id.btn_img_delete);
        imageView = (ImageView) findViewById(R.id.image_view);
        setupCamera();

        // Discards the capture: it deletes the file saveImage wrote, if any, frees the camera and
        // closes the screen.
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    if (savedFile != null && savedFile.exists()) {
                        savedFile.delete();
                    }
                    if (camera != null) {
                        camera.release();
                    }
                    surfaceView.setVisibility(View.GONE);
                    finish();
                } catch (Exception e) {

                }
            }
        });

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The camera stays null when no front camera opened.
        if (camera != null) {
            camera.release();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // keep the picture so it can be saved once the permission is granted
        pictureData = data;
        // Saving needs WRITE_EXTERNAL_STORAGE; without it, the request below defers saving to
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            saveImage();
        } else {
            ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    206);
        }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for request 206 calls saveImage, which saves pictureData when it is present;
        // other request codes show the not-available alert.
        if (requestCode == 206) {
            saveImage();
        } else {
            final Dialog dialog = new Dialog(CameraActivity.this);
            dialog.setCancelable(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog);

            TextView thik = (TextView) dialog.findViewById(R.id.alert_thik_6);
            TextView alertText = (TextView) dialog.findViewById(R.id.alert_text);
            alertText.setText("આ સુવિધા તમારા ફોન માટે ઉપલબ્ધ નથી");
            thik.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onShutter() {

    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Skips preview setup when no camera opened.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Takes the first size the camera lists rather than matching the surface's width and
        // height; display orientation 90 turns the preview for a portrait screen.
        Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
        parameters.setPreviewSize(size.width, size.height);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
        camera.startPreview();

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The holder must be attached before startPreview runs in surfaceChanged; a null
            // camera throws here, and the exception is only printed.
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("PREVIEW", "surfaceDestroyed");
    }
}
