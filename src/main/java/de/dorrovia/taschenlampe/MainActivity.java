/*
 * Runs a full-screen flashlight screen that switches the camera flash through a Torch, or instead
 * lights the whole window at full brightness with a light background. It also shows the battery
 * level from battery broadcasts. onResume registers the battery receiver, keeps the screen on and
 * redraws, and onPause undoes all three and turns the flash off, so the receiver is registered
 * only between resume and pause. The isScreenBright flag is shared by the click handlers and
 * drives both the layout colors and which torch image is shown.
 */
package de.dorrovia.taschenlampe;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    private Torch torch;

    /**
     * True only while the window brightness override is at full; updateLayout and updateTorchImage
     * read it to pick light or dark colors and the black icon variants.
     */
    private boolean isScreenBright = false;

    private RelativeLayout rlRoot;
    private TextView tvBatteryLevel;
    private TextView tvBrightenScreen;
    /**
     * Stays null when the device has no flash, and updateTorchImage relies on that to skip all
     * image work.
     */
    private ImageView ivTorch;

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level at
     * once and later changes arrive while the screen is resumed.
     */
    private final BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the intent carries no level, and that value is then displayed.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            tvBatteryLevel.setText(getString(R.string.battery_level, level));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Created before setUpLayout, because setUpLayout asks the torch whether a flash exists.
        torch = new Torch(this);

        setUpLayout();
    }

    private void setUpLayout() {
        rlRoot = findViewById(R.id.rl_root);

        tvBatteryLevel = findViewById(R.id.tv_bat_level);

        RelativeLayout rlTorch = findViewById(R.id.rl_torch);
        // Without a flash the torch area is hidden and gets no listener, and ivTorch is never
        // looked up.
        if (torch.isAvailable()) {
            rlTorch.setOnClickListener(this::onTorchClicked);
            ivTorch = findViewById(R.id.iv_img_torch);
        } else {
            rlTorch.setVisibility(View.GONE);
        }

        RelativeLayout rlBrightenScreen = findViewById(R.id.rl_brighten_screen);
        rlBrightenScreen.setOnClickListener(this::onBrightenScreenClicked);
        tvBrightenScreen = findViewById(R.id.tv_brighten_screen);
    }

    private void onTorchClicked(View view) {
        // Torch.isOn only becomes true after a successful setTorchMode, so a failed turnOn leaves
        // it false and the next tap tries turnOn again.
        if (torch.isOn()) {
            torch.turnOff();
        } else {
            torch.turnOn();
        }
        updateTorchImage();
    }

    private void onBrightenScreenClicked(View view) {
        if (isScreenBright) {
            darkenScreen();
        } else {
            // The flash is switched off before brightening, so only one light source is active;
            // the torch image is refreshed through updateLayout below.
            torch.turnOff();
            brightenScreen();
        }

        updateLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The immersive flags are applied again each time the window regains focus, which hides
        // the status bar and lays the content out behind it.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Switching the flash off here keeps it from staying lit while the screen is not visible;
        // onResume then redraws with the torch image in its off state.
        torch.turnOff();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(batteryInfoReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(batteryInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        updateLayout();
    }

    private void brightenScreen() {
        isScreenBright = true;
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
    }

    private void darkenScreen() {
        isScreenBright = false;
        // Removing the override lets the window follow the system brightness again.
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    /**
     * The attributes must be passed back through setAttributes to take effect; FULL is 1.0 and
     * NONE is a negative value that drops the override.
     */
    private void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        getWindow().setAttributes(layoutParams);
    }

    private void updateLayout() {
        if (isScreenBright) {
            rlRoot.setBackgroundColor(getColor(android.R.color.background_light));
            tvBatteryLevel.setTextColor(Color.BLACK);
            tvBrightenScreen.setTextColor(Color.BLACK);
            tvBrightenScreen.setText(getString(R.string.darken_screen));
        } else {
            rlRoot.setBackgroundColor(getColor(android.R.color.background_dark));
            tvBatteryLevel.setTextColor(Color.WHITE);
            tvBrightenScreen.setTextColor(Color.WHITE);
            tvBrightenScreen.setText(getString(R.string.brighten_screen));
        }

        updateTorchImage();
    }

    private void updateTorchImage() {
        // no torch image exists when the device has no flash
        if (ivTorch == null) {
            return;
        }
        // Two flags pick one of four images, e.g. torch on with a bright screen gives
        // img_torch_on_black, torch off with a dark screen gives img_torch_off.
        if (torch.isOn()) {
            if (isScreenBright) {
                ivTorch.setImageResource(R.drawable.img_torch_on_black);
            } else {
                ivTorch.setImageResource(R.drawable.img_torch_on);
            }
        } else {
            if (isScreenBright) {
                ivTorch.setImageResource(R.drawable.img_torch_off_black);
            } else {
                ivTorch.setImageResource(R.drawable.img_torch_off);
            }
        }
    }
}
