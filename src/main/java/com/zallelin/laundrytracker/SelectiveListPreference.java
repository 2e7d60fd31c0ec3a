/*
 * A list preference whose dialog lets the user choose only the first few entries. The remaining
 * entries appear disabled with a premium tag and show an upgrade message when tapped. The number
 * of unlocked rows is fixed at construction: all entries for premium users, otherwise one less
 * than the lockedFrom attribute. When the dialog is built, the stored value is read and
 * EntryAdapter is installed. Its unlocked rows save the tapped value straight to the default
 * shared preferences and dismiss the dialog, using the shared radioButtons list to uncheck the
 * other rows.
 */
package com.zallelin.laundrytracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class SelectiveListPreference extends ListPreference {

    Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    CharSequence[] entries;
    CharSequence[] entryValues;
    private LayoutInflater inflater;
    EntryAdapter adapter = null;
    AttributeSet attrs;
    /**
     * Rows at positions below this value are selectable; all others are locked.
     */
    int unlockedCount;
    /**
     * Index of the stored value in entryValues, or -1 when it is not found, in which case no row
     * starts checked.
     */
    int selectedIndex;

    public SelectiveListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;

        inflater = LayoutInflater.from(context);

        radioButtons = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        prefsEditor = prefs.edit();

        //Get a TypedArray holding the values defined by our custom attributes - the second argument just maps
        //the given attrs to the ones defined in our custom view class

        if (Settings.isPremiumUser(context)) { //If the user is opted for premium version
            // Premium users get every entry unlocked.
            unlockedCount = getEntries().length;
        } else {
            // Example: lockedFrom = 3 unlocks positions 0 and 1, and without the attribute the
            // default of 1 leaves no row unlocked.
            TypedArray a = this.context.obtainStyledAttributes(attrs, R.styleable.SelectiveListPreference);
            // Rows at positions below this count are selectable
            unlockedCount = a.getInt(R.styleable.SelectiveListPreference_lockedFrom, 1) - 1;

            a.recycle();
        }
    }

    ArrayList<RadioButton> radioButtons;

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        entries = getEntries();
        entryValues = getEntryValues();
        // The adapter indexes entries and entryValues by the same position, so both arrays must
        // exist with equal lengths.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        String key = getKey();
        // Read directly from the default shared preferences with "1" as the fallback, so an
        // unsaved key checks whichever entry has the value "1", if any.
        String value = prefs.getString(key, "1");
        selectedIndex = Arrays.asList(entryValues).indexOf(value);

        // Rows of an earlier dialog are gone, so their radio buttons are dropped.
        radioButtons.clear();
        adapter = new EntryAdapter(context);
        // Each row sets its own click listener in getView, so the builder's item listener does
        // nothing.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // No positive button is added; a tap on an unlocked row saves the value and closes the
        // dialog at once.
        builder.setPositiveButton(null, null);
    }

    class RowHolder {
        TextView label;
        RadioButton radioButton;
    }

    /**
     * Positions serve as both item and id, and every row reads the outer entries, entryValues and
     * unlockedCount.
     */
    private class EntryAdapter extends BaseAdapter {

        public EntryAdapter(Context context) {
        }

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            RowHolder holder;
            if (row == null) {
                row = inflater.inflate(R.layout.selective_list_preference_row, parent, false);
                holder = new RowHolder();
                holder.label = (TextView) row.findViewById(R.id.custom_list_view_row_text_view);
                holder.radioButton = (RadioButton) row.findViewById(R.id.custom_list_view_row_radio_button);
                row.setTag(holder);
            } else {
                holder = (RowHolder) row.getTag();
            }

            // clear the radioButton, so that when the list is scrolled up/down
            // the state
            // of radioButton is not maintained
            holder.radioButton.setChecked(false);
            if (position < unlockedCount) {
                row.setClickable(true);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // uncheck every other radio button, store the chosen value and close the dialog
                        Iterator<RadioButton> iterator = radioButtons.iterator();
                        while (iterator.hasNext()) {
                            RadioButton rb = iterator.next();
                            // Radio button ids are set to row positions below, so this unchecks
                            // every tracked button except the tapped row's.
                            if (rb.getId() != position)
                                rb.setChecked(false);
                        }

                        int index = position;
                        String value = (String) entryValues[index];
                        prefsEditor.putString(getKey(), value);
                        // commit() writes synchronously before notifyChanged and the summary
                        // update, so the new value is stored by the time the dialog closes.
                        prefsEditor.commit();
                        notifyChanged();
                        setSummary(entries[index] + "");
                        getDialog().dismiss();
                    }
                });

                holder.label.setText(entries[position]);

                if (position == selectedIndex) {

                    holder.radioButton.setChecked(true);
                }
                holder.label.setEnabled(true);
                // The id ties the button to its position for the click handler, and the contains
                // check keeps recycled buttons from being added twice.
                holder.radioButton.setId(position);
                if (!radioButtons.contains(holder.radioButton))
                    radioButtons.add(holder.radioButton);
            } else {
                // Locked rows show the premium upgrade message and leave the stored value
                // unchanged.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BillingAdapter.showPremiumUpgradeMessage(context, R.string.default_premium_upgrade_msg);
                    }
                });

                holder.label.setText(entries[position] + " " +
                        Html.fromHtml(context.getResources().getString(R.string.premium_tag)));
                // The disabled label, together with the premium tag text, marks the row as locked.
                holder.label.setEnabled(false);
                holder.radioButton.setChecked(false);
                if (!radioButtons.contains(holder.radioButton))
                    radioButtons.add(holder.radioButton);
            }

            return row;
        }
    }
}
