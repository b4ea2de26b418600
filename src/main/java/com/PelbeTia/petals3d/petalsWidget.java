/*
 * Home-screen widget whose icon opens the wallpaper settings activity for that widget; onUpdate
 * rebuilds each listed widget's view, and the other callbacks only log.
 */
package com.PelbeTia.petals3d;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class petalsWidget extends AppWidgetProvider {
    final String logTag = "myLogs";

    /**
     * The widget id doubles as the PendingIntent request code, so each widget gets its own
     * PendingIntent carrying its own id extra, instead of reusing one created for another widget.
     */
    static void setupWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);

        Intent intent = new Intent(context, WallpaperSettings.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendInt = PendingIntent.getActivity(context, appWidgetId, intent, 0);
        widgetView.setOnClickPendingIntent(R.id.imageIcon, pendInt);

        appWidgetManager.updateAppWidget(appWidgetId, widgetView);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d(logTag, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(logTag, "onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(logTag, "onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.d(logTag, "onUpdate " + Arrays.toString(appWidgetIds));

        // Each id gets a new RemoteViews pushed through updateAppWidget.
        for (int id : appWidgetIds) {
            setupWidget(context, appWidgetManager, id);
        }
    }
}
