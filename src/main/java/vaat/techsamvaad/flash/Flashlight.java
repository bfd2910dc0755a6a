/*
 * Switches the camera flash on or off as a torch, using a different camera API depending on the
 * Android version. turnOn and turnOff check the camera permission and the flash feature before
 * calling setTorch. On API 23 and up, setTorch sets torch mode on the first camera id from
 * CameraManager. Below that, it drives the legacy Camera with a flash mode and preview, through a
 * static handle that is released and cleared when the torch goes off. Any failure is caught and
 * answered with a fixed spoken bot message through the activity's shared text-to-speech player.
 */
package vaat.techsamvaad.flash;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import vaat.techsamvaad.activity.VaatActivity;
import vaat.techsamvaad.model.ChatMessage;

public class Flashlight {
    private Context context;
    /**
     * Fetched on the first legacy call and then kept for this instance, so later calls reuse this
     * parameter object even after the static camera has been released and reopened.
     */
    private Camera.Parameters cameraParams;
    /**
     * This field is static, so one opened legacy camera is shared by every Flashlight instance
     * until the torch goes off, which releases it.
     */
    public static Camera camera;
    private CameraManager cameraManager;
    private ChatMessage errorInfo;

    public Flashlight(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    private void setTorch(boolean status) {
        // Only the API 23+ branches read cameraId, and those always run after the Lollipop lookup
        // below, so it is set whenever setTorchMode receives it.
        String cameraId = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                // Always takes the first listed camera; on a device that reports no cameras the
                // index throws and the catch below handles it.
                cameraId = cameraManager.getCameraIdList()[0];
            }

            if (status) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cameraManager.setTorchMode(cameraId, true);
                } else {
                    if (camera == null) {
                        camera = Camera.open();
                    }

                    if (cameraParams == null) {
                        cameraParams = camera.getParameters();
                    }

                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    camera.setParameters(cameraParams);
                    camera.startPreview();
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                cameraManager.setTorchMode(cameraId, false);
            } else {
                if (camera == null) {
                    camera = Camera.open();
                }

                if (cameraParams == null) {
                    cameraParams = camera.getParameters();
                }

                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
                camera.stopPreview();
                // Releasing and nulling the shared handle makes the next legacy call open a fresh
                // camera through the null check above.
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Any exception from either direction ends here; the message is marked as from the bot
            // and handed to speak with the message itself, which can add it to the chat when the
            // utterance starts.
            errorInfo = new ChatMessage();
            errorInfo.setFromBot(true);
            errorInfo.setText("મને માફ કરો! મને સમજાયું નહીં.");
            VaatActivity.textToSpeech.speak(errorInfo.getText(), errorInfo);
        }
    }

    public boolean hasFlash() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    public boolean hasCameraPermission() {
        // Below API 23 the permission is granted at install time, so only newer versions need the
        // runtime check.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void turnOff() {
        if (hasCameraPermission() && hasFlash()) {
            setTorch(false);
        }
    }

    public void turnOn() {
        if (hasCameraPermission() && hasFlash()) {
            setTorch(true);
        }
    }
}
