/*
 * Checks the dashboard that MainActivity opens on: the action bar title, the five tile labels in
 * order, the items stocked into the database at start and the settings menu starting the Settings
 * activity. It also checks back navigation: back from a tile screen returns to the grid, and only
 * back on the grid finishes the activity.
 */
package com.zallelin.laundrytracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheDashboardStocksTheItemsAndOpensSettings() {
        AppDriver app = new AppDriver();

        assertEquals("Laundry Tracker", app.activity.getSupportActionBar().getTitle().toString());
        GridView grid = (GridView) app.activity.findViewById(R.id.gridview);
        assertEquals(5, grid.getCount());
        String[] labels = {"Give clothes", "Receive clothes", "Edit items", "Edit transactions", "Reports"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) grid.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        }
        // Twelve item rows exist as soon as the activity starts, though the test adds none.
        assertEquals(12, App.getDatabase().getItemCount());

        app.menu(R.id.action_settings);
        Intent next = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backLeavesAScreenAndFinishesOnlyOnTheDashboard() {
        AppDriver app = new AppDriver();
        // Tile 4 opens reports; the first back returns to the five-tile grid without finishing.
        app.tile(4);
        app.back();
        assertFalse(app.activity.isFinishing());
        assertEquals(5, ((GridView) app.activity.findViewById(R.id.gridview)).getCount());
        app.back();
        assertTrue(app.activity.isFinishing());
    }
}
