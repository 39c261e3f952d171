/*
 * Handles the widget's broadcasts. A fresh Torch cannot know whether the flash is lit, so
 * onReceive registers a torch callback and stores the action; the camera service then reports the
 * current torch mode and the callback passes it to toggleTorch. toggleTorch acts on the action and
 * redraws every widget. Without a flash, a tap opens MainActivity instead.
 */
package de.dorrovia.taschenlampe;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.widget.RemoteViews;

public class WidgetReceiver extends BroadcastReceiver {
    /**
     * These fields are set in onReceive and read later from the callback; each broadcast
     * overwrites them.
     */
    private CameraManager cameraManager;
    private Context context;
    private Torch torch;
    private String action;

    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            // Reports for other cameras are ignored. Unregistering before toggling keeps the torch
            // change made by toggleTorch from calling back into it again.
            if (cameraId.equals(torch.getCameraId())) {
                cameraManager.unregisterTorchCallback(this);
                toggleTorch(enabled);
            }
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        torch = new Torch(context);
        if (torch.isAvailable()) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            // A null handler runs the callback on the calling thread's looper. Registering makes
            // the service report each camera's current torch mode.
            cameraManager.registerTorchCallback(this.torchCallback, null);
            action = intent.getAction();
        } else if (!WidgetProvider.ACTION_TURN_OFF_FLASH.equals(intent.getAction())) {
            Intent torchIntent = new Intent(context, MainActivity.class);
            torchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(torchIntent);
        }
    }

    private void toggleTorch(boolean enabled) {
        // enabled is the torch state before this request. For example, a toggle with enabled true
        // calls turnOff, isOn becomes false and the widget shows img_torch_off.
        if (action.equals(WidgetProvider.ACTION_TURN_OFF_FLASH)) {
            torch.turnOff();
        } else if (action.equals(WidgetProvider.ACTION_TOGGLE_FLASH)) {
            if (enabled) {
                torch.turnOff();
            } else {
                torch.turnOn();
            }
        }
        updateWidget(this.context, torch);
    }

    private void updateWidget(Context context, Torch torch) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        if (torch.isOn()) {
            remoteViews.setImageViewResource(R.id.iv_light,
                    R.drawable.img_torch_on);
        } else {
            remoteViews.setImageViewResource(R.id.iv_light,
                    R.drawable.img_torch_off);
        }
        // A full update replaces the views, so the tap's intent is set again as in WidgetProvider.
        Intent intent = new Intent(context, WidgetReceiver.class).setAction(WidgetProvider.ACTION_TOGGLE_FLASH);
        remoteViews.setOnClickPendingIntent(R.id.iv_light,
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        // Updating by component name redraws every instance of the widget at once.
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
    }
}
