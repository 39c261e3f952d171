/*
 * Robolectric tests drive MainActivity through its lifecycle against shadowed camera and package
 * managers, then check the window flags, colours, labels, torch icon and torch mode. Each test
 * calls start first, which sets the flash feature, registers camera "0" and builds the activity;
 * the helpers then read state back from that activity. Lifecycle steps such as pause and resume go
 * through the controller that start stored. A sticky battery broadcast is sent before start, so
 * its level is already there when the activity starts.
 */
package de.dorrovia.taschenlampe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once from the application's CameraManager; the tests read torch modes through it.
     */
    private final ShadowCameraManager camera = shadowOf(app.getSystemService(CameraManager.class));
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Must run before any other helper, since activity stays null until then; passing false makes
     * the activity hide its torch button.
     */
    private void start(boolean flash) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        camera.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // setup runs create, start, postCreate, resume and visible, so each test begins with the
        // activity in the foreground.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private int icon() {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared directly with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_img_torch)).getDrawable())
                .getCreatedFromResId();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * The background is compared after resolving the colour resource, while both text colours are
     * compared as raw ARGB ints such as Color.WHITE.
     */
    private void assertLook(int background, int textColor, int label) {
        assertEquals(app.getColor(background),
                ((ColorDrawable) activity.findViewById(R.id.rl_root).getBackground()).getColor());
        assertEquals(textColor, text(R.id.tv_bat_level).getCurrentTextColor());
        assertEquals(textColor, text(R.id.tv_brighten_screen).getCurrentTextColor());
        assertEquals(app.getString(label), text(R.id.tv_brighten_screen).getText());
    }

    private String battery(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the registered receiver before the
        // label is read.
        shadowOf(Looper.getMainLooper()).idle();
        return text(R.id.tv_bat_level).getText().toString();
    }

    @Test
    public void opensDarkWithTorchOff() {
        start(true);
        assertLook(android.R.color.background_dark, Color.WHITE, R.string.brighten_screen);
        assertTrue(keepsScreenOn());
        assertEquals(R.drawable.img_torch_off, icon());
    }

    @Test
    public void showsBatteryLevelWhileInFront() {
        app.sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        start(true);
        String level = text(R.id.tv_bat_level).getText().toString();
        assertEquals(app.getString(R.string.battery_level, 57), level);
        assertTrue(level.contains("57"));
        Intent changed = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // With no EXTRA_LEVEL the label is built from -1.
        assertEquals(app.getString(R.string.battery_level, -1), battery(changed));
        // putExtra changes the same intent, so this call carries 80 and the later one replaces it
        // with 30.
        assertEquals(app.getString(R.string.battery_level, 80),
                battery(changed.putExtra(BatteryManager.EXTRA_LEVEL, 80)));

        // Once paused, the 30 broadcast leaves the label at 80, so the receiver only acts while
        // the activity is in front.
        controller.pause();
        assertEquals(app.getString(R.string.battery_level, 80),
                battery(changed.putExtra(BatteryManager.EXTRA_LEVEL, 30)));
    }

    @Test
    public void torchButtonTogglesTorchAndIcon() {
        start(true);
        click(R.id.rl_torch);
        assertTrue(camera.getTorchMode("0"));
        assertEquals(R.drawable.img_torch_on, icon());

        click(R.id.rl_torch);
        assertFalse(camera.getTorchMode("0"));
        assertEquals(R.drawable.img_torch_off, icon());
    }

    @Test
    public void brightenScreenSwitchesTorchOffAndBack() {
        start(true);
        click(R.id.rl_torch);
        // Brightening switches the torch off and forces the window to full brightness 1.0.
        click(R.id.rl_brighten_screen);
        assertFalse(camera.getTorchMode("0"));
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertLook(android.R.color.background_light, Color.BLACK, R.string.darken_screen);
        assertEquals(R.drawable.img_torch_off_black, icon());
        // The torch can be switched on again while bright, shown with the black icon variant.
        click(R.id.rl_torch);
        assertEquals(R.drawable.img_torch_on_black, icon());

        click(R.id.rl_brighten_screen);
        // -1 is BRIGHTNESS_OVERRIDE_NONE, handing brightness back to the system setting.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertLook(android.R.color.background_dark, Color.WHITE, R.string.brighten_screen);
    }

    @Test
    public void leavingSwitchesTorchOffAndComingBackRedraws() {
        start(true);
        click(R.id.rl_torch);
        // Pausing switches the torch off and drops the keep-screen-on flag.
        controller.pause();
        assertFalse(camera.getTorchMode("0"));
        assertFalse(keepsScreenOn());

        controller.resume();
        assertTrue(keepsScreenOn());
        // The icon is redrawn as off, matching the torch that pause switched off.
        assertEquals(R.drawable.img_torch_off, icon());
    }

    @Test
    public void windowFocusHidesStatusBar() {
        start(true);
        controller.windowFocusChanged(true);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking ignores any other visibility bits the decor view may carry.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    @Test
    public void withoutFlashTorchButtonIsGone() {
        // Without the flash feature the torch button is gone, but brightening still works.
        start(false);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_torch).getVisibility());
        click(R.id.rl_brighten_screen);
        assertEquals(app.getString(R.string.darken_screen), text(R.id.tv_brighten_screen).getText());
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
