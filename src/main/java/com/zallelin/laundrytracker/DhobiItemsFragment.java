package com.zallelin.laundrytracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelin.laundrytracker.AppUtils.AppLog;

import java.util.ArrayList;

/**
 * The fragment for dhobi item management
 * 
 */
public class DhobiItemsFragment extends BaseFragment {
	/* Data members */
	private android.support.v4.app.ListFragment listFragment;
	private View rootView;
	/**
	 * This is null until onActivityCreated(Bundle) creates it. showSaveDialog, onSaveInstanceState(Bundle) and onResume() all depend on it.
	 */
	private RateCursorAdapter itemAdapter;
	/**
	 * These are the currency fraction digits read in onCreate(Bundle). onResume() compares them with the current
	 * setting to detect a currency change.
	 */
	private int decimalDigits;
	/**
	 * This is the database's item count when the screen is created. Zero shows the empty
	 * placeholder.
	 */
	private int itemCount;

	static DhobiItemsFragment newInstance() {
		AppLog.traceEnter();
		DhobiItemsFragment fragment = new DhobiItemsFragment();
		return fragment;
	}

	@Override
	public boolean hasData() {
		AppLog.traceEnter();

		showSaveDialog();
		return true;
	}

	public void showSaveDialog() {
		// Only the modified flag decides here. Unlike the give screen, an empty item list does not
		// skip the prompt.
		boolean isSaveReqd = itemAdapter.isDirty();

		AppLog.debug("Save required = " + Boolean.toString(isSaveReqd));

		if (isSaveReqd == false) {
			MainActivity.getInstance().showFragment(
					new DhobiMenuFragment());
			return;
		}

		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_hdr_save)
				.setMessage(R.string.dlg_msg_save_confirm)
				.setCancelable(true)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								AppLog.traceEnter();

								// Save the table
								itemAdapter.saveRates();

								// Toast success message
								Toast toast = Toast.makeText(getActivity()
										.getApplicationContext(),
										R.string.toast_msg_edit_saved,
										Toast.LENGTH_SHORT);
								AppUtils.setToastFont(toast);
								toast.show();
								(MainActivity.getInstance()).showFragment(
										new DhobiMenuFragment());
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
								(MainActivity.getInstance()).showFragment(
										new DhobiMenuFragment());
							}
						})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
		AppUtils.setDialogFont(dialog, false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLog.debug("savedInstanceState = " + savedInstanceState);
		rootView = inflater.inflate(R.layout.dhobi_items, container, false);

		// Set the set list view to be visible/invisible, based on whether
		// there are data to be displayed
		if (itemCount != 0) {
			setEmptyVisible(false);
		} else {
			setEmptyVisible(true);
		}
		
		// Update the rate header to include currency symbol
		TextView rateView = (TextView) rootView.findViewById(R.id.rate);
		rateView.setText(getResources().getString(R.string.hdr_rate) + " (" + Settings.getCurrencySymbol(getContext())
				+ ")");

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppLog.traceEnter();
		inflater.inflate(R.menu.menu_dhobi_items, menu);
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
		case R.id.action_save:
			AppLog.info("Save clicked");

			// Save keeps this screen open, unlike the give screen's save.
			itemAdapter.saveRates();
			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
					R.string.toast_msg_edit_saved, Toast.LENGTH_SHORT);
			AppUtils.setToastFont(toast);
			toast.show();
			break;

		case R.id.action_new_item:
			AppLog.info("New item clicked");

			// Create an instance of dialog box
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View addView = inflater.inflate(R.layout.dhobi_add_new_item, null);

			final EditText itemNameField = (EditText) addView
					.findViewById(R.id.itemName);
			final EditText rateField = (EditText) addView
					.findViewById(R.id.rate);

			itemNameField.setOnTouchListener(touchListener);
			rateField.setOnTouchListener(touchListener);
			// The rate allows 3 whole digits and as many fraction digits as the current currency
			// uses, e.g. up to 999.99 for two digits.
			rateField
					.setFilters(new InputFilter[] { new DecimalInputFilter(3,
							decimalDigits) });

			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dlg_hdr_add_item)
					.setView(addView)
					.setPositiveButton(R.string.add,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									AppLog.traceEnter();

									// Add a new item to the items table
									String itemName = itemNameField.getText()
											.toString();
									// An empty name is refused with a toast. The dialog still
									// closes, since this is its positive button.
									if (itemName.isEmpty()) {
										Toast toast = Toast
												.makeText(
														getActivity().getApplicationContext(),
														R.string.toast_msg_error_empty_item_name,
														Toast.LENGTH_SHORT);
										AppUtils.setToastFont(toast);
										toast.show();
									} else {
										double rate = 0;
										String rateString = rateField.getText()
												.toString();
										// An empty rate or a lone "." is stored as 0.
										if (!rateString.equals("") && !rateString.equals("."))
											rate = Double.parseDouble(rateField
													.getText().toString());
										AppLog.info("Item name = " + itemName
												+ ",  Rate = " + rate);
										Toast resultToast;
										// A return of -1 from insertItem is taken to mean the name
										// already exists. Otherwise the list is reloaded to show
										// the new row.
										if (App.getDatabase().insertItem(itemName,
												rate) != -1) {
											itemAdapter.refresh();
											resultToast = Toast
													.makeText(
															getActivity().getApplicationContext(),
															String.format(
																	App.getContext()
																			.getResources()
																			.getString(
																					R.string.toast_msg_item_added),
																	itemName),
															Toast.LENGTH_SHORT);
										} else {
											AppLog.wtf(itemName
													+ " already exists");
											resultToast = Toast
													.makeText(
															getActivity().getApplicationContext(),
															String.format(
																	App.getContext()
																			.getResources()
																			.getString(
																					R.string.toast_msg_error_item_already_exists),
																	itemName),
															Toast.LENGTH_SHORT);
										}
										AppUtils.setToastFont(resultToast);
										resultToast.show();
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									AppLog.traceEnter();
								}
							}).show();
			AppUtils.setDialogFont(dialog, false);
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

		itemAdapter = null;
		rootView = null;
		itemCount = App.getDatabase().getItemCount();
		listFragment = new android.support.v4.app.ListFragment();
		decimalDigits = Settings.getCurrencyDecimalPlaces(getContext());

		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppLog.debug("savedInstanceState = " + savedInstanceState);

		super.onActivityCreated(savedInstanceState);

		android.support.v7.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.dhobi_edit_cloths);
		}
		((MainActivity) getActivity()).setCurrentFragment(this);

		android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		// Add the ListFragment
		if (savedInstanceState != null
				&& savedInstanceState.get("listFragment") != null) {
			AppLog.info("Replacing ListFragment");
			ArrayList savedList = savedInstanceState.getParcelableArrayList("listFragment");
			// A saved list means the screen is being rebuilt, so the adapter is restored from it
			// along with the modified flag that drives the save prompt.
			itemAdapter = new RateCursorAdapter(getActivity(), this, 0, savedList);

			if (savedInstanceState.get("saveRequired") != null)
				itemAdapter.setDirty(savedInstanceState
						.getBoolean("saveRequired"));

			transaction.replace(R.id.item_list, listFragment);
		} else {
			AppLog.info("Adding ListFragment");
			itemAdapter = new RateCursorAdapter(getActivity(), this, 0);

			transaction.add(R.id.item_list, listFragment);
		}

		listFragment.setListAdapter(itemAdapter);
		transaction.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AppLog.traceEnter();

		super.onSaveInstanceState(outState);

		// These keys must match the ones read in onActivityCreated(Bundle).
		outState.putBoolean("saveRequired", itemAdapter.isDirty());

		outState.putParcelableArrayList("listFragment",
				itemAdapter.getItems());

		AppLog.trace("outState = " + outState.toString());
	}

	/**
	 * Only the placeholder is toggled; the list container stays as the layout sets it. rootView
	 * must already be non-null.
	 */
	public void setEmptyVisible(boolean set) {
		AppLog.debug("Set = " + Boolean.toString(set));
		if (set) {
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
		}
	}

	// Declare the listener
	final View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			AppLog.debug("Position = " + v.getTag() + ", Focus = "
					+ v.hasFocus());
			// Focus is taken on finger-up only. The whole text is selected so typing replaces it,
			// and the keyboard is shown only if the service is available.
			if (event.getAction() == MotionEvent.ACTION_UP && v.requestFocus()) {
				((EditText) v).selectAll();
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null)
					imm.showSoftInput(v, 0);
			}
			// Returning true consumes every touch, so the field's own cursor placement never runs.
			return true;
		}
	};

	////////// InputFilter /////////////////////////////////////////////////////////////////
	/**
	 * This Filter limits the input to X number of digits before and Y number of
	 * digits after the decimal point
	 */
	public static class DecimalInputFilter implements InputFilter {

		private final int integerDigits;
		private final int fractionDigits;

		public DecimalInputFilter(int wholepart, int floatpart) {
			AppLog.traceEnter();
			this.integerDigits = wholepart;
			this.fractionDigits = floatpart;
		}

		/*
		 * source - The new text being filtered start - The first inserted
		 * character end - The index + 1 of the last character inserted dest -
		 * The text before change dstart - The start of the replaced text dend -
		 * The end of replaced text
		 */
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			AppLog.debug("source = " + source + ", start = " + start
					+ ", end = " + end + ", dest = " + dest + ", dstart = "
					+ dstart + ", dend = " + dend);

			/*
			 * Only pure insertions (no text replaced) are checked
			 */
			if (dstart == dend) {
				int dotPos = -1;
				for (int i = 0, len = dest.length(); i < len; i++) {
					char c = dest.charAt(i);
					AppLog.info("i = " + i + ", c = " + c);
					if (c == '.') {
						dotPos = i;
						break;
					}
				}

				AppLog.info("dotPos = " + dotPos);
				if (dotPos >= 0) {
					// decimal point already exists. But is now being provided
					if (source.equals(".")) {
						return "";
					}

					// reject if the fraction part is already full
					if ((dest.length() - dotPos) > fractionDigits) {
						return "";
					}
				} else {
					// decimal point does not exist. But if one is provided
					// just accept it
					if (source.equals(".")) {
						return null;
					} else if (dend >= integerDigits) {
						return "";
					}
				}
			}

			// no harm done
			return null;
		}
	}
	
	@Override
	public void onResume(){
		AppLog.traceEnter();
		super.onResume();
		
		// Update the rate header to include currency symbol
		TextView rateView = (TextView) rootView.findViewById(R.id.rate);
		// This is re-read on each call because the currency symbol may have changed in settings.
		rateView.setText(getResources().getString(R.string.hdr_rate) + " (" + Settings.getCurrencySymbol(getContext())
				+ ")");

		// Check if currency is changed
		int decimalPlaces = Settings.getCurrencyDecimalPlaces(getContext());
		
		// A different digit count means the currency changed, so rates are reloaded at the new
		// precision. New add-item dialogs also use the updated decimalDigits.
		if (decimalPlaces != decimalDigits) {
			AppLog.info("Currency decimal digits: Previous = " + decimalDigits + ", New = " + decimalPlaces);
			decimalDigits = decimalPlaces;
			
			// Refresh the items
			itemAdapter.refresh();
		}
	}

	@Override
	public void onDestroy() {
		AppLog.traceEnter();
		super.onDestroy();
		// The adapter's cursor is closed with the screen.
		if (itemAdapter != null) {
			itemAdapter.getCursor().close();
		}
	}
}
