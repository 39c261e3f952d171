package de.dorrovia.taschenlampe.stubs;

import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's camera service, on top of Robolectric's ShadowCameraManager: like a
 * real one, it reports each camera's current torch state to a torch callback as soon as the
 * callback is registered, on the handler's looper (the calling thread's when the handler is null),
 * after registerTorchCallback has returned. A camera whose torch was never set is off.
 */
@Implements(CameraManager.class)
public class TorchReportingCameraManager extends ShadowCameraManager {

    @Implementation
    @Override
    protected void registerTorchCallback(CameraManager.TorchCallback callback, Handler handler) {
        super.registerTorchCallback(callback, handler);
        Map<String, ?> cameras =
                ReflectionHelpers.getStaticField(ShadowCameraManager.class, "cameraIdToCharacteristics");
        Map<String, Boolean> torches =
                ReflectionHelpers.getStaticField(ShadowCameraManager.class, "cameraTorches");
        Handler target = handler != null ? handler : new Handler(Looper.myLooper());
        for (String cameraId : cameras.keySet()) {
            boolean enabled = torches.getOrDefault(cameraId, false);
            target.post(() -> callback.onTorchModeChanged(cameraId, enabled));
        }
    }
}
