/*
 * Wraps the camera2 torch of the first listed camera. Flash availability is checked once at
 * construction, and isOn records only the last request this instance made that succeeded.
 */
package de.dorrovia.taschenlampe;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.util.Log;

public class Torch {
    private final Context context;
    private final boolean isAvailable;
    /**
     * Tracks only this instance's own calls; torch changes made elsewhere are not seen, which is
     * why WidgetReceiver asks the camera service for the real state.
     */
    private boolean isOn = false;

    private CameraManager cameraManager;
    private String cameraId;

    public Torch(Context context) {
        this.context = context;
        this.isAvailable = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        setUpCameraTorch();
    }

    private void setUpCameraTorch() {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraId = cameraManager.getCameraIdList()[0]; // zero means the first camera
        } catch (CameraAccessException e) {
            // On failure cameraId stays null, and later torch requests go to the catch in toggle.
            Log.i("TORCH", "can not access camera" + e.getMessage());
        }
    }

    public void turnOn() {
        toggle(true);
    }

    public void turnOff() {
        toggle(false);
    }

    /**
     * Does nothing when the device has no flash. Any caught failure sets isOn to false regardless
     * of the requested state, so a failed turnOff also reports the torch as off.
     */
    private void toggle(boolean on) {
        if (this.isAvailable) {
            try {
                cameraManager.setTorchMode(cameraId, on);
                this.isOn = on;
            } catch (CameraAccessException | IllegalArgumentException e) {
                this.isOn = false;
            }
        }
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public boolean isOn() {
        return isOn;
    }

    public String getCameraId() {
        return cameraId;
    }
}
