/*
 * Lets the user pick a report period either as a free start/end date pair or as a month and year,
 * then shows a totals dialog, opens a full report, or exports the range. Two pairs of dates are
 * kept: startDate/endDate is the range every action uses, while
 * startDateButtonDate/endDateButtonDate remember what the date pickers chose, so leaving
 * month/year mode brings them back. toggleState selects the mode, and applyToggleState swaps the
 * visible controls and either recomputes the active range from the spinners or copies the picker
 * dates back. The whole state travels through newInstance to FullReportFragment and back, and
 * through the saved-instance bundle when the fragment is recreated.
 */
package com.zallelin.laundrytracker;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.zallelin.laundrytracker.AppUtils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DhobiReportFragment extends BaseFragment {
	// Parents
	View rootView;
	LayoutInflater inflater;
	ViewGroup container;
	Button startDateButton;
	Button endDateButton;
	Spinner monthSpinner;
	Spinner yearSpinner;
	Button datesButton;
	Button monthYearButton;

	// state
	Date startDate;
	Date endDate;
	/**
	 * Dates last chosen in the pickers; month/year mode never overwrites them, so switching back
	 * to dates mode restores them into startDate and endDate.
	 */
	Date startDateButtonDate;
	Date endDateButtonDate;
	/**
	 * Spinner positions: monthSelection runs from 0 for January to 11, and yearSelection from 0 to
	 * 4, where 4 is the current year and 0 is four years earlier.
	 */
	int monthSelection;
	int yearSelection;
	/**
	 * True means month/year mode, false means explicit dates mode.
	 */
	boolean toggleState;
	/**
	 * Each flag is set by the first onItemSelected of its spinner, which is skipped; both are
	 * reset to false in onCreate.
	 */
	boolean monthSpinnerInitialized;
	boolean yearSpinnerInitialized;
	
	// events
	final View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override 
		public void onClick(View view) {
			// Both mode buttons share this listener, and applyToggleState disables the button for
			// the mode already shown, so a click normally means a switch to the other mode.
			toggleState = !toggleState;

			Logger.debug("toggleState = " + toggleState);

			applyToggleState();
		}
	};

	final View.OnClickListener summaryListener = new View.OnClickListener() {
		@Override 
		public void onClick(View view) {
			Logger.debug("startDate = " + startDate.toString() + ", endDate = " + endDate.toString());
			
			// An inverted range shows its error dialog inside validateDates and stops the summary
			// here.
			if(!validateDates())
				return;

			// Uses the context captured in onCreate; the query and the totals come from
			// buildSummaryForDates.
			String message = buildSummaryForDates(context, startDate, endDate, Settings.getCurrencySymbol(getContext()));
			Logger.info("Summary = " + message);
			
			AppUtils.setDialogFont(new AlertDialog.Builder(getActivity())
            .setTitle(R.string.summary)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Logger.traceEnter();
					dialog.dismiss();
				}
			}).show(), true);			
		}
	};	
	
	final View.OnClickListener fullReportListener = new View.OnClickListener() {
		@Override 
		public void onClick(View view) {
			Logger.debug("StartDate = " + startDate.toString() + ", endDate = " + endDate.toString());
			
			if(!validateDates())
				return;

			// Passes the full selection state along so FullReportFragment can rebuild this screen
			// with the same choices when the user goes back.
			MainActivity.getInstance().showFragment(FullReportFragment.newInstance(startDate, endDate, startDateButtonDate, endDateButtonDate, monthSelection, yearSelection, toggleState));
		}
	};
	
	final View.OnClickListener exportListener = new View.OnClickListener() {
		@Override 
		public void onClick(View view) {
			Logger.debug("StartDate = " + startDate.toString() + ", endDate = " + endDate.toString());
			
			// The premium check runs before date validation, so a non-premium user sees the
			// upgrade message even for an inverted range.
			if (!Settings.isPremiumUser(getContext())) {
				BillingAdapter.showPremiumUpgradeMessage(getContext(), R.string.default_premium_upgrade_msg);
				return;
			}
			
			if(!validateDates())
				return;
			
			ReportExporter re = new ReportExporter(getActivity());
			re.exportReport(startDate, endDate);
		}
	};	
	
	// utils
	private boolean validateDates() {
		boolean validation = true;

		Logger.traceEnter();
		
		// Only a start strictly after the end fails; equal instants pass, and a one-day picker
		// range runs from 00:00:00.000 to 23:59:59.999 of that day.
		if (startDate.compareTo(endDate) > 0) {
			validation = false;

			AppUtils.setDialogFont(new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dlg_hdr_error)
						.setMessage(R.string.dlg_msg_error_date_invalid)
						.setCancelable(true)
						.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Logger.traceEnter();
								dialog.dismiss();
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert)
						.show(), false);
		}
		
		return(validation);
	}

	Context context;
	/**
	 * Writes the state straight into the new fragment's fields; onCreate overwrites them only when
	 * a saved bundle holds the keys, and onCreateView treats two null range dates as a fresh
	 * screen.
	 */
	static DhobiReportFragment newInstance(Date startDate, Date endDate, Date startDateButtonDate, Date endDateButtonDate, int monthSelection, int yearSelection, boolean toggleState) {
		Logger.traceEnter();
		DhobiReportFragment newFragment = new DhobiReportFragment();

		newFragment.startDate = startDate;
		newFragment.endDate = endDate;
		newFragment.startDateButtonDate = startDateButtonDate;
		newFragment.endDateButtonDate = endDateButtonDate;
		newFragment.monthSelection = monthSelection;
		newFragment.yearSelection = yearSelection;
		newFragment.toggleState = toggleState;

		return(newFragment);
	}

	public static String buildSummary(Context context, int givenCount, double givenAmount, int receivedCount, double receivedAmount, String currencySymbol) {
		Logger.traceEnter();
		
		Resources r = App.getInstance().getResources();
		// Each row pads the label to 9 characters and the count to 4, left-aligned, followed by
		// the formatted amount in parentheses. The pending row is given minus received for both
		// count and amount, so given 3 (30.0) and received 2 (20.0) give pending 1 (10.0).
		String summary = String.format("%-9s %-4s (%s)", r.getString(R.string.given), String.valueOf(givenCount), AppUtils.formatCurrency(context, givenAmount, true)) + "\n" + 
				String.format("%-9s %-4s (%s)", r.getString(R.string.received), String.valueOf(receivedCount), AppUtils.formatCurrency(context, receivedAmount, true)) + "\n" +
				String.format("%-9s %-4s (%s)", r.getString(R.string.pending), String.valueOf(givenCount - receivedCount), AppUtils.formatCurrency(context, givenAmount - receivedAmount, true));
		
		return(summary);
	}
	
	public static String buildSummaryFromCursor(Context context, Cursor reportCursor, String currencySymbol) {
		Logger.traceEnter();

		// A null or empty cursor falls through to an all-zero summary. The cursor is left open
		// here, and buildSummaryForDates closes it.
		if ((reportCursor != null) && (reportCursor.moveToFirst())) {
			int givenCount = 0;
			double givenAmount = 0;
			int receivedCount = 0;
			double receivedAmount = 0;
			
			int rsCountIndex = reportCursor.getColumnIndex("count");
			int rsRateIndex = reportCursor.getColumnIndex("rate");
			int rsTimestampIndex = reportCursor.getColumnIndex("timestamp");
			int rsReceivedCountIndex = reportCursor.getColumnIndex("rcvd_count");
			do {
				String timestamp = reportCursor.getString(rsTimestampIndex);
				int count = reportCursor.getInt(rsCountIndex);
				givenCount += count;
				double rate = reportCursor.getDouble(rsRateIndex);
				// Each row's amounts are its counts times its rate: count 3 at rate 10 adds 30 to
				// the given amount, and 2 received at the same rate adds 20 to the received
				// amount.
				double amount = count * rate;
				givenAmount += amount;
				int received = reportCursor.getInt(rsReceivedCountIndex);
				receivedCount += received;
				receivedAmount += received * rate;
				Logger.info("Row timestamp = " + timestamp + ", item count = " + count + ", received item count = " + received + ", item rate = " + rate + ", item amount = " + amount);
			} while (reportCursor.moveToNext());
			
			Logger.info("Total items = " + givenCount+ ", total amount = " + givenAmount);
			return(buildSummary(context, givenCount, givenAmount, receivedCount, receivedAmount, currencySymbol));
		}

		return(buildSummary(context, 0, 0, 0, 0, currencySymbol));
	}	
	
	public static String buildSummaryForDates(Context context, Date startDate, Date endDate, String currencySymbol) {
		Logger.traceEnter();

		Cursor rsCursor = App.getDatabase().queryTransactionItemsBetweenDates(startDate, endDate);
		
		String summary = buildSummaryFromCursor(context, rsCursor, currencySymbol);
		// Closed here, after summing, because buildSummaryFromCursor leaves it open.
		if (rsCursor != null) {
			rsCursor.close();
		}
		return(summary);
	}
	
	private void updateDates(int monthPosition, int yearPosition) {
		Logger.traceEnter();

		// Starts from the current moment; boundaryDate later replaces the time-of-day fields, and
		// the year is derived from the current year.
		Calendar calendar = Calendar.getInstance();
		// Day 1 first, so that a shorter month is not rolled over into the next one.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, monthPosition);
		// Position 4 maps to the current year and position 0 to four years back, matching the list
		// built in setupYearSpinner.
		calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR) - 4 + yearPosition);

		// getActualMaximum accounts for month length and leap years, so February ends on day 28 or
		// 29.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		// boundaryDate changes this calendar in place and returns a Date taken from it, so the end
		// has to be read before the day is moved back to 1.
		endDate = boundaryDate(calendar, true);

		calendar.set(Calendar.DAY_OF_MONTH, 1);
		startDate = boundaryDate(calendar, false);
	}
	
	/**
	 * Sets the calendar's time of day to the first or the last millisecond of its day and returns
	 * that instant; the caller's calendar is modified.
	 */
	private static Date boundaryDate(Calendar calendar, boolean end) {
		Logger.traceEnter();

		calendar.set(Calendar.HOUR_OF_DAY, end ? 23 : 00);
		calendar.set(Calendar.MINUTE, end ? 59 : 00);
		calendar.set(Calendar.SECOND, end ? 59 : 00);
		calendar.set(Calendar.MILLISECOND, end ? 999 : 00);

		return(calendar.getTime());
	}

	@Override
	public boolean hasData() {
		Logger.traceEnter();

		// Returns to the menu screen and reports true.
		MainActivity.getInstance().showFragment(new DhobiMenuFragment());

		return(true);
	}

	public void applyToggleState() {
		Logger.debug("toggleState = " + toggleState);

		// In month/year mode the month/year controls are shown, its own button is disabled and
		// dimmed, and the dates button becomes the way back.
		if (toggleState) {
			rootView.findViewById(R.id.monthYearText).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.monthYearTitle).setVisibility(View.VISIBLE);
			monthYearButton.setEnabled(false);
			monthYearButton.setAlpha(0.6f);

			rootView.findViewById(R.id.dateText).setVisibility(View.GONE);
			rootView.findViewById(R.id.dateTitle).setVisibility(View.GONE);
			datesButton.setEnabled(true);
			datesButton.setAlpha(1.0f);

			// Recomputes the active range from the spinners' current positions rather than from
			// monthSelection and yearSelection.
			updateDates(monthSpinner.getSelectedItemPosition(), yearSpinner.getSelectedItemPosition());
		}
		else {
			rootView.findViewById(R.id.monthYearText).setVisibility(View.GONE);
			rootView.findViewById(R.id.monthYearTitle).setVisibility(View.GONE);
			monthYearButton.setEnabled(true);
			monthYearButton.setAlpha(1.0f);

			rootView.findViewById(R.id.dateText).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.dateTitle).setVisibility(View.VISIBLE);
			datesButton.setEnabled(false);
			datesButton.setAlpha(0.6f);
			
			// Dates mode reuses the picker choices, so a month range computed earlier does not
			// carry over into it.
			startDate = startDateButtonDate;
			endDate = endDateButtonDate;
		}		
	}
	
	public void setupMonthSpinner() {
		Logger.traceEnter();

		monthSpinner = (Spinner)rootView.findViewById(R.id.monthText);

		// Positions 0 to 11 match Calendar.MONTH values, which updateDates passes straight to
		// calendar.set.
		List<String> months = new ArrayList<String>();
		months.add("January");
		months.add("February");
		months.add("March");
		months.add("April");
		months.add("May");
		months.add("June");
		months.add("July");
		months.add("August");
		months.add("September");
		months.add("October");
		months.add("November");
		months.add("December");
 
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style, months);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(dataAdapter);
		
		// Defaults to the current month.
		monthSpinner.setSelection(Calendar.getInstance().get(Calendar.MONTH));
		
		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.traceEnter();
				
				// The first callback comes from the initial setup and is skipped
				if (!monthSpinnerInitialized) {
					monthSpinnerInitialized = true;
				}
				else {
					Logger.info("Month option selected = " + position);

					monthSelection = position;
					// Pairs the new month with the stored year position, which the year listener
					// keeps up to date.
					updateDates(position, yearSelection);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Logger.traceEnter();
				
				// Falls back to the current month.
				monthSpinner.setSelection(Calendar.getInstance().get(Calendar.MONTH));
			}
		});
	}

	public void setupYearSpinner() {
		Logger.traceEnter();

		yearSpinner = (Spinner)rootView.findViewById(R.id.yearText);

		int currYear = Calendar.getInstance().get(Calendar.YEAR);

		List<String> years = new ArrayList<String>();
		// Builds five entries, oldest first: position 0 is four years back and position 4 is the
		// current year.
		for (int year = 4; year >= 0 ; year--) {
			years.add(String.valueOf(currYear - year));
		}
 
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style, years);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(dataAdapter);

		// Selects the last entry, which is the current year.
		yearSpinner.setSelection(years.size() - 1);
		
		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Logger.traceEnter();
				
				// The first callback comes from the initial setup and is skipped
				if (!yearSpinnerInitialized) {
					yearSpinnerInitialized = true;
				}
				else {
					Logger.info("Year option selected = " + position);

					yearSelection = position;
					// Pairs the new year with the stored month position, which the month listener
					// keeps up to date.
					updateDates(monthSelection, position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Logger.traceEnter();

				yearSpinner.setSelection(years.size() - 1);
			}
		});
	}
	
	/**
	 * An inner class because onDateSet writes the fragment's date fields and button texts; isStart
	 * picks which end of the range it edits.
	 */
	public class DateButtonListener implements View.OnClickListener {
		boolean isStart;

		public DateButtonListener(boolean isStart) {
			super();

			this.isStart = isStart;
		}

		@Override
		public void onClick(View view) {
			Logger.traceEnter();

			// The dialog opens on the active date, which in month/year mode is the month boundary
			// rather than the last picked date.
			Calendar calendar =  new GregorianCalendar();
			
			if (isStart) {
				calendar.setTime(startDate);
			}
			else {
				calendar.setTime(endDate);
			}
			
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
					
					if (isStart) {
						// A picked start becomes both the active start and the remembered picker
						// start, at 00:00:00.000 of that day.
						startDateButtonDate = startDate = boundaryDate(calendar, false);
						startDateButton.setText(AppUtils.getDateFormat().format(startDateButtonDate));
					}
					else {
						// A picked end is set to 23:59:59.999 so that the whole chosen day falls
						// inside the range.
						endDateButtonDate = endDate = boundaryDate(calendar, true);
						endDateButton.setText(AppUtils.getDateFormat().format(endDateButtonDate));
					}
				}}, year, month, day);
			
			dpd.show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("SavedInstanceState = " + savedInstanceState);

		this.inflater = inflater;
		this.container = container;
		rootView = this.inflater.inflate(R.layout.dhobi_report, this.container, false);

		startDateButton = (Button)rootView.findViewById(R.id.startDateText);
		endDateButton = (Button)rootView.findViewById(R.id.endDateText);

		startDateButton.setOnClickListener(new DateButtonListener(true));
		endDateButton.setOnClickListener(new DateButtonListener(false));
		
		setupMonthSpinner();
		setupYearSpinner();
		
		datesButton = (Button)rootView.findViewById(R.id.datesButton);
		monthYearButton = (Button)rootView.findViewById(R.id.monthYearButton);

		// On a fresh fragment both range dates are still null, so this reference comparison holds.
		if (startDate == endDate) {
			// Fresh page pull
			monthSelection = Calendar.getInstance().get(Calendar.MONTH);
			// 4 is the current year's position in the year spinner.
			yearSelection = 4;
			updateDates(monthSelection, yearSelection);
			startDateButtonDate = startDate;
			endDateButtonDate = endDate;
		}
		else {
			if (toggleState) {
				// Resume month/year
				updateDates(monthSelection, yearSelection);
			}
			else {
				// Resume dates
				startDate = startDateButtonDate;
				endDate = endDateButtonDate;
			}
		}
		// The spinners are positioned only after both are built; the first item-selected callback
		// each one fires is ignored through the initialized flags.
		monthSpinner.setSelection(monthSelection);
		yearSpinner.setSelection(yearSelection);
		startDateButton.setText(AppUtils.getDateFormat().format(startDateButtonDate));
		endDateButton.setText(AppUtils.getDateFormat().format(endDateButtonDate));

		datesButton.setOnClickListener(toggleListener);
		monthYearButton.setOnClickListener(toggleListener);

		// Has to run after the spinners and mode buttons exist, because month/year mode reads the
		// spinner positions.
		applyToggleState();

		rootView.findViewById(R.id.genSummary).setOnClickListener(summaryListener);
		rootView.findViewById(R.id.genFull).setOnClickListener(fullReportListener);
		rootView.findViewById(R.id.export).setOnClickListener(exportListener);

		return rootView;
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Logger.traceEnter();
	    boolean result = false;

	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	Logger.info("Up button clicked");
			MainActivity.getInstance().showFragment(new DhobiMenuFragment());
			result = true;
			break;

	    default:
	    	Logger.wtf("Unknown button " + item.getItemId() + " clicked ");
	    	result = super.onOptionsItemSelected(item);
	    	break;
	    }

	    return(result);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("SavedInstanceState = " + savedInstanceState);

		super.onCreate(savedInstanceState);
		// Captured here for summaryListener.
		context = getContext();
		rootView = null;
		inflater = null;
		container = null;
		// Cleared so that the first callback of each spinner after creation is skipped.
		monthSpinnerInitialized = false;
		yearSpinnerInitialized = false;
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			Logger.info("savedInstanceState = " + savedInstanceState.toString());

			// Each key is read only when present, and -1 marks a date that was null when saved.
			if (savedInstanceState.get("startDate") != null) {
				long startDateRaw = savedInstanceState.getLong("startDate");
				startDate = startDateRaw == -1 ? null : new Date(startDateRaw);
			}
			if (savedInstanceState.get("endDate") != null) {
				long endDateRaw = savedInstanceState.getLong("endDate");
				endDate = endDateRaw == -1 ? null : new Date(endDateRaw);
			}
			if (savedInstanceState.get("startDateButtonDate") != null) {
				long startDateButtonDateRaw = savedInstanceState.getLong("startDateButtonDate");
				startDateButtonDate = startDateButtonDateRaw == -1 ? null : new Date(startDateButtonDateRaw);
			}
			if (savedInstanceState.get("endDateButtonDate") != null) {
				long endDateButtonDateRaw = savedInstanceState.getLong("endDateButtonDate");
				endDateButtonDate = endDateButtonDateRaw == -1 ? null : new Date(endDateButtonDateRaw);
			}
			if (savedInstanceState.get("monthSpinnerSelection") != null) {
				monthSelection = savedInstanceState.getInt("monthSpinnerSelection");
			}
			if (savedInstanceState.get("yearSpinnerSelection") != null) {
				yearSelection = savedInstanceState.getInt("yearSpinnerSelection");
			}
			if (savedInstanceState.get("toggleState") != null) {
				// Stored as a byte, with 1 for month/year mode.
				toggleState = savedInstanceState.getByte("toggleState") != 0;
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.debug("savedInstanceState = " + savedInstanceState);

		super.onActivityCreated(savedInstanceState);
		android.support.v7.app.ActionBar actionBar = ((MainActivity) getActivity()).getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.dhobi_reports);
		}
		((MainActivity) getActivity()).setCurrentFragment(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.traceEnter();

		super.onSaveInstanceState(outState);
		
		// -1 encodes a null date, which onCreate turns back into null.
		outState.putLong("startDate", startDate != null ? startDate.getTime() : -1);
		outState.putLong("endDate", endDate != null ? endDate.getTime() : -1);
		outState.putLong("startDateButtonDate", startDateButtonDate != null ? startDateButtonDate.getTime() : -1);
		outState.putLong("endDateButtonDate", endDateButtonDate != null ? endDateButtonDate.getTime() : -1);
		outState.putInt("monthSpinnerSelection", monthSelection);
		outState.putInt("yearSpinnerSelection", yearSelection);
		outState.putByte("toggleState", toggleState ? (byte) 1 : (byte) 0);

		Logger.trace("outState = " + outState.toString());
	}

	@Override
	public void onResume() {
		Logger.traceEnter();

		super.onResume();
		
		// Shows the remembered picker dates, not the active range, so month/year mode leaves the
		// button texts unchanged.
		startDateButton.setText(AppUtils.getDateFormat().format(startDateButtonDate));
		endDateButton.setText(AppUtils.getDateFormat().format(endDateButtonDate));
	}
	
}
