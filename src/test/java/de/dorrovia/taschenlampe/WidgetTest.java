/*
 * Robolectric tests place two WidgetProvider widgets on a shadowed widget host and tap their light
 * image, then check the broadcast sent, the torch modes of the shadowed camera manager and the
 * icon on every widget. place sets the flash feature, registers the given camera ids and creates
 * the widgets. tap clicks and then idles the main looper, so the receivers have run before any
 * assertion.
 */
package de.dorrovia.taschenlampe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowCameraManager camera = shadowOf(app.getSystemService(CameraManager.class));
    /**
     * Creates the widgets and keeps their inflated views, which light and assertIcons read.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Returns the ids of two widgets that share R.layout.widget; the cameras are registered in the
     * order given.
     */
    private int[] place(boolean flash, String... cameraIds) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        for (String cameraId : cameraIds) {
            camera.addCamera(cameraId, ShadowCameraCharacteristics.newCameraCharacteristics());
        }
        // A real host replaces a widget's views on each full update, click intents included.
        host.setAlwaysRecreateViewsDuringUpdate(true);
        return host.createWidgets(WidgetProvider.class, R.layout.widget, 2);
    }

    private ImageView light(int widgetId) {
        return host.getViewFor(widgetId).findViewById(R.id.iv_light);
    }

    private void tap(int widgetId) {
        light(widgetId).performClick();
        // Delivers the pending broadcast so the receiver's torch change and widget update have
        // happened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertIcons(int[] widgetIds, int icon) {
        for (int widgetId : widgetIds) {
            assertEquals(icon, shadowOf(light(widgetId).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void placedWidgetsTapToggleFlashAtReceiver() {
        int[] widgetIds = place(true, "0");
        assertIcons(widgetIds, R.drawable.img_torch_off);

        tap(widgetIds[1]);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one the tap sent; it must carry the toggle action and name
        // WidgetReceiver explicitly.
        Intent tapped = sent.get(sent.size() - 1);
        assertEquals(WidgetProvider.ACTION_TOGGLE_FLASH, tapped.getAction());
        assertEquals(new ComponentName(app, WidgetReceiver.class), tapped.getComponent());
    }

    @Test
    public void tapTogglesTorchAndEveryWidget() {
        int[] widgetIds = place(true, "0");
        // A tap on either widget flips the torch, and both widgets show the new icon.
        tap(widgetIds[0]);
        assertTrue(camera.getTorchMode("0"));
        assertIcons(widgetIds, R.drawable.img_torch_on);

        tap(widgetIds[1]);
        assertFalse(camera.getTorchMode("0"));
        assertIcons(widgetIds, R.drawable.img_torch_off);
    }

    @Test
    public void tapFollowsOnlyTheTorchOfItsCamera() throws Exception {
        int[] widgetIds = place(true, "0", "1");
        // Camera "1" is lit before the tap; afterwards only "0" has changed and "1" stays on.
        app.getSystemService(CameraManager.class).setTorchMode("1", true);
        tap(widgetIds[0]);
        assertTrue(camera.getTorchMode("0"));
        assertTrue(camera.getTorchMode("1"));
    }

    @Test
    public void withoutFlashTapOpensMainActivity() {
        int[] widgetIds = place(false, "0");
        // Without flash, a tap starts MainActivity with FLAG_ACTIVITY_NEW_TASK, which a start from
        // outside an activity needs.
        tap(widgetIds[0]);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void removingLastWidgetSwitchesTorchOff() throws Exception {
        place(true, "0");
        app.getSystemService(CameraManager.class).setTorchMode("0", true);
        // Sent explicitly to the provider, as a host does when the last widget is removed.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setClass(app, WidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(camera.getTorchMode("0"));
    }
}
