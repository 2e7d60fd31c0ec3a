/*
 * Robolectric tests of the item rates screen, reached through the third dashboard tile and driven
 * through AppDriver as a user would drive it. Each test expects the twelve default items, with
 * Shirt on row 0 at 3.00, and rate steps of 0.5 at two decimal places. The tests cover saving,
 * adding and deleting items, the limits of the +/- steps, the rate input filter, a list jumped to
 * its end, and the prompt on leaving with unsaved rates. Stored values are read back from the
 * database, not from the screen.
 */
package com.zallelin.laundrytracker;

import static com.zallelin.laundrytracker.AppDriver.dialog;
import static com.zallelin.laundrytracker.AppDriver.dialogMessage;
import static com.zallelin.laundrytracker.AppDriver.idle;
import static com.zallelin.laundrytracker.AppDriver.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditItemsTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
    }

    /**
     * Reads the first row before moving, so it relies on queryItems returning a cursor already on
     * its first row. It returns -1 when no item has that name, and the delete check reads that as
     * absent.
     */
    private double storedRate(String name) {
        Cursor cursor = App.getDatabase().queryItems();
        do {
            if (cursor.getString(cursor.getColumnIndex("name")).equals(name)) {
                return cursor.getDouble(cursor.getColumnIndex("rate"));
            }
        } while (cursor.moveToNext());
        return -1;
    }

    /**
     * The row counts visible child views, not adapter positions.
     */
    private String rateShown(int row) {
        return ((EditText) app.list(R.id.item_list).getChildAt(row).findViewById(R.id.rate)).getText().toString();
    }

    private void addItem(String name, String rate) {
        app.menu(R.id.action_new_item);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.itemName)).setText(name);
        ((EditText) dialog.findViewById(R.id.rate)).setText(rate);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void aRateIsSavedAnItemAddedAndOneDeleted() {
        app.tile(2);
        assertEquals("Rate (\u20B9)", ((TextView) app.activity.findViewById(R.id.rate)).getText().toString());
        assertEquals("3.00", rateShown(0));
        app.click(R.id.item_list, 0, R.id.btn_plus);
        app.menu(R.id.action_save);
        assertEquals("Rates saved", ShadowToast.getTextOfLatestToast());
        assertEquals(3.5, storedRate("Shirt"), 0);
        assertNotNull(app.activity.findViewById(R.id.item_list));

        addItem("Towel", "12.75");
        assertEquals("Towel added", ShadowToast.getTextOfLatestToast());
        assertEquals(12.75, storedRate("Towel"), 0);
        assertEquals(13, app.list(R.id.item_list).getCount());

        app.back();
        // Taps + on row 1 (T-Shirt) only, so transaction 1 holds a T-Shirt line before that item
        // is deleted.
        app.give(1);
        app.tile(2);
        app.click(R.id.item_list, 1, R.id.btn_delete);
        assertEquals("Delete this item?", dialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("T-Shirt deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, storedRate("T-Shirt"), 0);
        assertEquals(12, app.list(R.id.item_list).getCount());
        // The transaction keeps its line after the item itself is deleted.
        assertEquals(1, App.getDatabase().queryTransactionItems(1).getCount());
    }

    @Test
    public void stepsStayBetweenZeroAnd999Point999AndFollowTheDecimalPlaces() {
        app.tile(2);
        app.type(R.id.item_list, 0, R.id.rate, "0.4");
        // A step is refused when its result would fall outside 0 to 999.999. Both 0.4 - 0.5 and
        // 999.5 + 0.5 leave the text as it was, while 998.5 + 0.5 is taken and written with two
        // decimals.
        app.click(R.id.item_list, 0, R.id.btn_minus);
        assertEquals("0.4", rateShown(0));
        app.type(R.id.item_list, 0, R.id.rate, "999.5");
        app.click(R.id.item_list, 0, R.id.btn_plus);
        assertEquals("999.5", rateShown(0));
        app.type(R.id.item_list, 0, R.id.rate, "998.5");
        app.click(R.id.item_list, 0, R.id.btn_plus);
        assertEquals("999.00", rateShown(0));

        PreferenceManager.getDefaultSharedPreferences(app.activity).edit()
                .putString("setting_key_currency_decimal_places", "0").commit();
        // Pause and resume make the screen read the new setting. With 0 places, row 1 shows 3 and
        // a step adds 1.
        app.controller.pause().resume();
        idle();
        assertEquals("3", rateShown(1));
        app.click(R.id.item_list, 1, R.id.btn_plus);
        assertEquals("4", rateShown(1));
    }

    @Test
    public void theInputFilterHoldsThreeWholeDigitsAndTheCurrencyFraction() {
        DhobiItemsFragment.DecimalInputFilter filter = new DhobiItemsFragment.DecimalInputFilter(3, 2);
        EditText field = new EditText(app.activity);
        field.setFilters(new android.text.InputFilter[] {filter});
        for (char c : "12345".toCharArray()) {
            field.append(String.valueOf(c));
        }
        // The whole part stops at three digits, so 4 and 5 are dropped.
        assertEquals("123", field.getText().toString());
        for (char c : ".4.56".toCharArray()) {
            field.append(String.valueOf(c));
        }
        // The second point and a third fraction digit are rejected, which leaves 123.45.
        assertEquals("123.45", field.getText().toString());
    }

    @Test
    public void anEmptyOrExistingNameAddsNothing() {
        app.tile(2);
        addItem("", "5");
        assertEquals("The item name is empty", ShadowToast.getTextOfLatestToast());
        // The name check ignores case, so shirt clashes with Shirt.
        addItem("shirt", "");
        assertEquals("shirt already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(12, App.getDatabase().getItemCount());

        // An empty rate and a lone point are both stored as 0.
        addItem("Cap", "");
        assertEquals(0, storedRate("Cap"), 0);
        addItem("Scarf", ".");
        assertEquals(0, storedRate("Scarf"), 0);
    }

    @Test
    public void aListJumpedToItsLastRowSavesThatRateAndLeavingClosesItsCursor() {
        app.tile(2);
        Cursor items = app.cursor(R.id.item_list);
        // Jumping to the end reuses row views, so this checks that + acts on the row now showing
        // Others.
        app.last(R.id.item_list).findViewById(R.id.btn_plus).performClick();
        app.menu(R.id.action_save);
        assertEquals(3.5, storedRate("Others"), 0);
        app.back();
        assertTrue(items.isClosed());
    }

    @Test
    public void leavingWithUnsavedRatesAsks() {
        app.tile(2);
        app.click(R.id.item_list, 0, R.id.btn_plus);
        app.back();
        assertEquals("Save the changes?", dialogMessage());
        // Declining discards the change, and the screen still returns to the dashboard grid.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, storedRate("Shirt"), 0);
        assertNotNull(app.activity.findViewById(R.id.gridview));

        app.tile(2);
        app.click(R.id.item_list, 0, R.id.btn_minus);
        app.menu(android.R.id.home);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2.5, storedRate("Shirt"), 0);
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.gridview).getVisibility());
    }
}
