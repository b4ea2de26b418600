/*
 * Robolectric tests for the settings activity and the widget provider, run against Android
 * shadows. One test sets each list preference and reads it back from the default shared
 * preferences. One creates two widgets and clicks each icon to check which intent is started. One
 * launches settings with a configure request and checks that it answers OK with the same widget
 * id.
 */
package com.PelbeTia.petals3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

/**
 * The settings screen and the home-screen widget that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("deprecation")
    public void settingsScreenStoresTheFourChoices() {
        WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
        // Keys and choices are paired by index; each `setValue` is written through to the default
        // shared preferences, so it reads back as a string.
        String[] keys = {"theme", "background", "speed", "density"};
        String[] choices = {"3", "5", "200", "20"};
        for (int i = 0; i < keys.length; i++) {
            ListPreference preference = (ListPreference) settings.findPreference(keys[i]);
            preference.setValue(choices[i]);
            assertEquals(choices[i], PreferenceManager.getDefaultSharedPreferences(app).getString(keys[i], null));
        }
        // CloudSystem's particle arrays hold 30.
        for (CharSequence density : ((ListPreference) settings.findPreference("density")).getEntryValues()) {
            // Every offered density must also parse as an integer, or `parseInt` throws and fails
            // the test.
            assertTrue(Integer.parseInt(density.toString()) <= 30);
        }
        // Launched without a configure request, the activity leaves its result at canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    @Test
    public void eachPlacedWidgetOpensSettingsWithItsOwnId() {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()), 0);
        // The first receiver answering the update broadcast in this package must be
        // `petalsWidget`.
        assertEquals(petalsWidget.class.getName(), receivers.get(0).activityInfo.name);

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets are used so that one id reused for both clicks would fail the check.
        for (int id : widgets.createWidgets(petalsWidget.class, R.layout.widget, 2)) {
            widgets.getViewFor(id).findViewById(R.id.imageIcon).performClick();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(WallpaperSettings.class.getName(), started.getComponent().getClassName());
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, started.getAction());
            // The default of -1 makes a missing extra fail rather than match.
            assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    @Test
    public void configuringAWidgetAnswersOkWithItsId() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(petalsWidget.class, R.layout.widget);
        Intent request = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // `setup` runs create, start and resume, so the OK result must be set by the time it
        // returns.
        WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class, request).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }
}
