package com.zallelin.laundrytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsDashboardAndSettingsOpens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowLooper.idleMainLooper();

        assertEquals("Laundry Tracker", activity.getSupportActionBar().getTitle().toString());
        GridView grid = (GridView) activity.findViewById(R.id.gridview);
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(12, App.getDatabase().getItemCount());

        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_settings));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
    }
}
