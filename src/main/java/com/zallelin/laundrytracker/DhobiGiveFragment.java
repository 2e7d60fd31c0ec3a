/*
 * Records a hand-over of clothes as a transaction: the user picks items in a list, sets a past or
 * present timestamp with a date-time picker, and saves. onCreate reads the item count and the
 * timestamp, and onCreateView builds the empty view or list and the timestamp button.
 * onActivityCreated then builds the adapter, restoring any saved list and modified flag, and
 * attaches it to a child ListFragment. onSaveInstanceState writes back the same keys. Leaving
 * through hasData or the up button goes through showSaveDialog, while saving goes through
 * saveAndExit, which shows a summary with an optional reminder and then switches to the menu
 * screen.
 */
package com.zallelin.laundrytracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zallelin.laundrytracker.AppUtils.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The fragment for dhobi give transaction
 * 
 */
public class DhobiGiveFragment extends BaseFragment {
	/* Data members */
	private android.support.v4.app.ListFragment listFragment;
	private View rootView;
	/**
	 * Built in onActivityCreated(Bundle); showSaveDialog, onSaveInstanceState(Bundle) and
	 * saveAndExit use it without a null check, while onDestroy() checks for null.
	 */
	private GiveItemAdapter adapter;

	/**
	 * The button always shows timestamp; the date picker and onResume() both update it when timestamp
	 * changes.
	 */
	private Button timestampButton;
	/**
	 * Set to the current time in onCreate unless restored; a saved value of -1 restores it as
	 * null, and the picker only accepts times that are not in the future.
	 */
	private Date timestamp;
	/**
	 * Read once from the database in onCreate; it picks the empty view or the list in onCreateView
	 * and gives the early exit in showSaveDialog, and nothing in this class changes it afterwards.
	 */
	private int itemCount;

	static DhobiGiveFragment newInstance() {
		AppLog.traceEnter();
		DhobiGiveFragment fragment = new DhobiGiveFragment();
		return fragment;
	}

	/**
	 * Always returns true and leaves the outcome to showSaveDialog, which either moves to the menu
	 * at once or asks the user.
	 */
	@Override
	public boolean hasData() {
		AppLog.traceEnter();
		showSaveDialog();
		return true;
	}

	public void showSaveDialog() {
		AppLog.traceEnter();
		// With no items or no changes there is no prompt, and the screen returns straight to the
		// menu. adapter stays null until onActivityCreated(Bundle) builds it, so this must not run before that.
		if (itemCount == 0 || adapter.isModified() == false) {
			AppLog.info("Transaction already saved or does not need to be saved. Jumping to Main screen");
			MainActivity.getInstance().showFragment(new DhobiMenuFragment());
			return;
		}

		// Yes saves through saveAndExit(false), Cancel only dismisses and stays on this screen,
		// and No drops the unsaved items and returns to the menu.
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_hdr_save)
				.setMessage(R.string.dlg_msg_save_confirm)
				.setCancelable(true)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppLog.traceEnter();
								saveAndExit(false);
							}
						})
				.setNeutralButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppLog.traceEnter();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppLog.traceEnter();
								MainActivity.getInstance().showFragment(new DhobiMenuFragment());
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
		AppUtils.setDialogFont(dialog, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.debug("savedInstanceState = " + savedInstanceState);
		rootView = inflater.inflate(R.layout.dhobi_give, container, false);

		// Set the set list view to be visible/invisible, based on whether
		// there are data to be displayed
		if (itemCount != 0) {
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
			rootView.findViewById(R.id.trans_item_list).setVisibility(
					View.VISIBLE);
		} else {
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.trans_item_list).setVisibility(View.GONE);
		}

		// The button starts with the timestamp formatted by AppUtils; a click opens the picker
		// through dateClickListener.
		timestampButton = (Button) rootView.findViewById(R.id.timestamp);
		timestampButton.setText(AppUtils.getDateTimeFormat().format(timestamp));
		timestampButton.setOnClickListener(dateClickListener);
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppLog.traceEnter();
		inflater.inflate(R.menu.menu_dhobi_give, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppLog.traceEnter();

		// Handle action buttons
		switch (item.getItemId()) {
			case android.R.id.home:
				AppLog.info("Up button clicked");
				AppUtils.hideKeyboard(getActivity());
				showSaveDialog();
				break;
		
			// Unlike the up button this skips the confirmation, and saveAndExit leaves the screen
			// even when nothing was saved.
			case R.id.action_save:
				AppLog.info("Save clicked");
				AppUtils.hideKeyboard(getActivity());
				saveAndExit(false);
				break;

			default:
				AppLog.wtf("Unknown button " + item.getItemId() + " clicked ");
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug("SavedInstanceState = " + savedInstanceState);
		super.onCreate(savedInstanceState);

		adapter = null;
		rootView = null;
		itemCount = App.getDatabase().getItemCount();
		listFragment = new android.support.v4.app.ListFragment();
		
		// Get the button timestamp from the savedInstanceState 
		if (savedInstanceState != null && savedInstanceState.get("timestamp") != null) {
			long savedTime = savedInstanceState.getLong("timestamp");
			timestamp =  (savedTime != -1) ? new Date(savedTime) : null;
		} else {
			timestamp = new Date();
		}
		
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.debug("savedInstanceState = " + savedInstanceState);

		super.onActivityCreated(savedInstanceState);

		android.support.v7.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.dhobi_give_cloths);
		}
		((MainActivity) getActivity()).setCurrentFragment(this);

		android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		// Add the ListFragment
		if (savedInstanceState != null
				&& savedInstanceState.get("listFragment") != null) {
			AppLog.info("Replacing ListFragment");
			ArrayList savedList = savedInstanceState.getParcelableArrayList("listFragment");
			adapter = new GiveItemAdapter(getActivity(), 0, savedList);

			// The modified flag is restored separately; if it were lost, showSaveDialog would skip
			// the prompt for restored edits.
			if (savedInstanceState.get("saveRequired") != null)
				adapter.setModified(savedInstanceState
						.getBoolean("saveRequired"));

			transaction.replace(R.id.trans_item_list, listFragment);
		} else {
			AppLog.info("Adding ListFragment");
			adapter = new GiveItemAdapter(getActivity(), 0);

			transaction.add(R.id.trans_item_list, listFragment);
		}

		// listFragment is a new instance from onCreate, so it must be given the adapter on every
		// pass.
		listFragment.setListAdapter(adapter);
		transaction.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AppLog.traceEnter();

		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onCreate(Bundle) and onActivityCreated(Bundle).
		outState.putLong("timestamp", timestamp != null ? timestamp.getTime() : -1);
		
		outState.putBoolean("saveRequired", adapter.isModified());

		outState.putParcelableArrayList("listFragment", adapter.getItems());

		AppLog.trace("outState = " + outState.toString());
	}

	/**
	 * With fromReminder true the switch to the menu is delayed by 1000 ms; with false it happens
	 * right away. Each call shown here passes false.
	 */
	public void saveAndExit(boolean fromReminder) {
		AppLog.debug("Timestamp = " + timestamp.toString()
				+ ", DelayedExit = " + fromReminder);

		android.support.v4.util.Pair summary;
		int numItemsAdded;
		long transId;

		// The transaction is stored under the timestamp formatted with the database's date format;
		// the raw Pair holds the number of items added and the transaction id.
		summary = adapter.saveTransaction(TransactionDatabase.dateFormat
				.format(timestamp));

		numItemsAdded = (Integer) summary.first;
		transId = (Long) summary.second;
		AppLog.info("NumItemsAdded = " + numItemsAdded
				+ ", TransId = " + transId);
		// Only a save that added items shows the summary, for example "given_count  3" then the
		// amount line with the first total from getAmountTotals; otherwise a nothing-to-save toast
		// appears.
		if (numItemsAdded > 0) {
			android.support.v4.util.Pair totalAmount = App.getDatabase().getAmountTotals(transId);
			Resources resources = getResources();
			final String message = resources.getString(R.string.given_count)
					+ "  " + numItemsAdded + "\n"
					+ resources.getString(R.string.amount) + "        "
					+ AppUtils.formatCurrency(getContext(), (Double) totalAmount.first, true);
			AppLog.info(message);
			// Kept in a final local so the nested dialog and picker callbacks can reach the
			// activity.
			final Activity activity = getActivity();
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dlg_hdr_transaction_saved)
					.setMessage(message)
					.setCancelable(true)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									AppLog.traceEnter();
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.set_reminder,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									AppLog.traceEnter();
									
									// Users without premium get an upgrade message instead of the
									// reminder picker.
									if (Settings.isPremiumUser(activity) == false) {
										// Promote the user for upgrade
										AppLog.info("Setting reminder - Promoting for upgrade");
										BillingAdapter.showPremiumUpgradeMessage(activity, R.string.default_premium_upgrade_msg);
										return;
									}

									DateTimePickerDialog dateTimePickerDialog =
										new DateTimePickerDialog(activity, new DateTimePickerDialog.DateTimePickerListener() {

											public void onCancel() {
												AppLog.traceEnter();
											}

											public void onDateTimeSet(Dialog pickerDialog, Calendar calendar,
													Date date, int day, String dayName, String monthName,
													int month, int year, String amPM, String weekOfMonth, int max,
													int min, int halfHour, int hour, String timeZone) {
												AppLog.traceEnter();
												// Seconds and milliseconds are cleared so the
												// reminder time is the exact picked minute.
												calendar.set(Calendar.SECOND, 0);
												calendar.set(Calendar.MILLISECOND, 0);

												// Use the device's default time zone
												calendar.setTimeZone(Calendar.getInstance().getTimeZone());
												date = calendar.getTime();

												String duration = AppUtils.formatTimeLeft(date);
												// An empty string from formatTimeLeft is taken to
												// mean a past time; the picker stays open so another
												// time can be picked.
												if (duration.isEmpty()) {
													AppLog.info("Past time selected");
													Toast toast = Toast.makeText(activity.getApplicationContext(), 
															R.string.toast_msg_error_past_time_selected, Toast.LENGTH_SHORT);                                       
													AppUtils.setToastFont(toast);
													toast.show();
												} else {
													// The picker is closed only once the time is
													// accepted, and then the reminder is set for the
													// transaction id cast to int.
													pickerDialog.dismiss();

													// Set the reminder
													ReminderReceiver.setReminder(activity,(int)transId, date);
													String msg = String.format(activity.getApplicationContext()
															.getResources().getString(R.string.toast_reminder_set), duration);
													Toast toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
													AppUtils.setToastFont(toast);
													toast.show();
												}
											}
										});
									dateTimePickerDialog.set24HourView(false);
									
									// The picker opens on the same time of day tomorrow.
									Calendar tomorrow = Calendar.getInstance();
									tomorrow.add(Calendar.DAY_OF_YEAR, 1);
									dateTimePickerDialog.setDate(tomorrow);
									
									dateTimePickerDialog.setTimeZoneEnabled(false);
									dateTimePickerDialog.show();
								}
							}).show();
			AppUtils.setDialogFont(dialog, true);
		} else {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
					R.string.toast_msg_nothing_to_save, Toast.LENGTH_SHORT);
			AppUtils.setToastFont(toast);
			toast.show();
		}

		// Navigation runs right after the summary dialog or toast is shown, without waiting for
		// the user's choice.
		if (fromReminder) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Switch to the main screen
					MainActivity.getInstance().showFragment(
							new DhobiMenuFragment());
				}
			}, 1000);
		} else
			// Switch to the main screen
			MainActivity.getInstance().showFragment(
					new DhobiMenuFragment());
	}

	// Declare the listener
	final View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppLog.traceEnter();
			DateTimePickerDialog dateTimePickerDialog =
				new DateTimePickerDialog(getActivity(), new DateTimePickerDialog.DateTimePickerListener() {

					public void onCancel() {
						AppLog.traceEnter();
					}

					public void onDateTimeSet(Dialog pickerDialog, Calendar calendar, Date date,
							int day, String dayName, String monthName, int month, int year,
							String amPM, String weekOfMonth, int max, int min, int halfHour, int hour,
							String timeZone) {
						AppLog.traceEnter();
						
						// Check the date
						if (calendar.after(Calendar.getInstance())) {							
							AppLog.info("Future time selected");
							Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
									R.string.toast_msg_error_future_time_selected, Toast.LENGTH_SHORT);                                       
							AppUtils.setToastFont(toast);
							toast.show();
						} else {
							timestamp = calendar.getTime();
							timestampButton.setText(AppUtils.getDateTimeFormat().format(calendar.getTime()));
							pickerDialog.dismiss();
						}
					}
				});
			dateTimePickerDialog.set24HourView(false);
			// The picker starts at the current time, not at the stored timestamp.
			dateTimePickerDialog.setDate(Calendar.getInstance());
			dateTimePickerDialog.show();
		}
	};

	@Override
	public void onResume() {
		AppLog.traceEnter();
		super.onResume();

		// Refresh the timestamp shown on the button
		if (timestampButton != null && timestamp != null) {
			timestampButton.setText(AppUtils.getDateTimeFormat().format(timestamp));
		}
	}

	@Override
	public void onDestroy() {
		AppLog.traceEnter();
		super.onDestroy();
		// The adapter's cursor is closed with the screen.
		if (adapter != null) {
			// The adapter's cursor is closed when the fragment is destroyed; the null check covers
			// destruction before onActivityCreated built the adapter.
			adapter.getCursor().close();
		}
	}
}
