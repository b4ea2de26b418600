/*
 * Shows the preferences in R.xml.settings, whose saved strings PetalsEngine reads each time it
 * becomes visible. When started with a widget id, it also sets that widget up.
 */
package com.PelbeTia.petals3d;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen, for the wallpaper and for the widget. Given a widget id, it also sets that
 * widget up and answers RESULT_OK with the id.
 */
public class WallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        int widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            petalsWidget.setupWidget(this, AppWidgetManager.getInstance(this), widgetId);
            // The result is set at creation, so leaving the screen any way still reports success
            // to the widget host.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        }
    }
}
