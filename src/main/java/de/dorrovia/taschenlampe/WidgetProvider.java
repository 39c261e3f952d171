/*
 * Sets up the home-screen flashlight widget. Each update gives every widget the same layout, whose
 * image tap sends ACTION_TOGGLE_FLASH to WidgetReceiver. When the last widget is removed,
 * onDisabled sends ACTION_TURN_OFF_FLASH so the flash is not left lit.
 */
package de.dorrovia.taschenlampe;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {
    public static final String ACTION_TOGGLE_FLASH = "ACTION_TOGGLE_FLASH";
    public static final String ACTION_TURN_OFF_FLASH = "ACTION_TURN_OFF_FLASH";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

        Intent intent = new Intent(context, WidgetReceiver.class).setAction(ACTION_TOGGLE_FLASH);
        // Request code 0 with this explicit intent matches the one WidgetReceiver.updateWidget
        // builds, so both resolve to the same broadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        remoteViews.setOnClickPendingIntent(R.id.iv_light, pendingIntent);

        // One RemoteViews is shared by all given widget ids, so every instance gets the same click
        // target.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Intent intent = new Intent(context, WidgetReceiver.class).setAction(ACTION_TURN_OFF_FLASH);
        context.sendBroadcast(intent);
    }
}
