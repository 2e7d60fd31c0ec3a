/*
 * Shows every transaction in a date range as a list, together with the same totals text that
 * DhobiReportFragment builds. The range and the report screen's selection state arrive through
 * newInstance or the saved bundle, and are handed back unchanged to
 * DhobiReportFragment.newInstance when the user goes back. onCreate queries the rows, onCreateView
 * shows either the empty view or the list container, and onActivityCreated attaches a ListFragment
 * backed by TransactionReportAdapter. onDestroy closes the cursor.
 */
package com.zallelin.laundrytracker;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallelin.laundrytracker.AppUtils.Logger;

import java.util.Date;

public class FullReportFragment extends BaseFragment {
	// Parents
	View rootView;
	
	// state
	Date startDate;
	/**
	 * Apart from the range itself, these fields are passed to TransactionReportAdapter and back to
	 * DhobiReportFragment so that it reopens with the same choices.
	 */
	Date endDate;
	Date startDateButtonDate;
	Date endDateButtonDate;
	int monthSelection;
	int yearSelection;
	boolean toggleState;

	private android.support.v4.app.ListFragment listFragment;

	/**
	 * Opened in onCreate and closed in onDestroy; the list adapter reads its rows from it.
	 */
	Cursor cursor;
	private TransactionReportAdapter transactionAdapter;
	String currencySetting;
	TextView timestampText;
	
	private void updateSummary() {
		Logger.traceEnter();

		TextView summaryText = (TextView) rootView.findViewById(R.id.summaryText);
		// Runs a separate totals query over the same range rather than reading this fragment's
		// cursor.
		String summary = DhobiReportFragment.buildSummaryForDates(getContext(), startDate, endDate, Settings.getCurrencySymbol(getContext()));
		summaryText.setText(summary);
		// Monospace, so the padded columns produced by buildSummary line up.
		summaryText.setTypeface(Typeface.MONOSPACE);
		summaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.summary_text_size));
	}

	static FullReportFragment newInstance(Date startDate, Date endDate, Date startDateButtonDate, Date endDateButtonDate, int monthSelection, int yearSelection, boolean toggleState) {
		Logger.traceEnter();
		FullReportFragment newFragment = new FullReportFragment();
		
		newFragment.startDate = startDate;
		newFragment.endDate = endDate;
		newFragment.startDateButtonDate = startDateButtonDate;
		newFragment.endDateButtonDate = endDateButtonDate;
		newFragment.monthSelection = monthSelection;
		newFragment.yearSelection = yearSelection;
		newFragment.toggleState = toggleState;

		return(newFragment);
	}

	@Override
	public boolean hasData() {
		Logger.traceEnter();

		// Returns to the report screen with the same selection state and reports true.
		MainActivity.getInstance().showFragment(DhobiReportFragment.newInstance(startDate, endDate, startDateButtonDate, endDateButtonDate, monthSelection, yearSelection, toggleState));

		return(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.traceEnter();
		
		rootView = inflater.inflate(R.layout.dhobi_transaction_report, container, false);
		
		// Depends on onCreate having already run the query, which it does before the view is
		// created.
		if ((cursor == null) || (cursor.getCount() == 0)) {
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.all_transactions_list).setVisibility(View.GONE);
		}
		else {
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
			rootView.findViewById(R.id.all_transactions_list).setVisibility(View.VISIBLE);
		}
		
		
		timestampText = (TextView) rootView.findViewById(R.id.timestamp);
		timestampText.setText(AppUtils.getDateFormat().format(startDate) + "  " + getResources().getString(R.string.to) + "  " +
				AppUtils.getDateFormat().format(endDate));
		// Sized at 1.25 times the summary header, so a 16px header gives 20px.
		timestampText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (((TextView) rootView.findViewById(R.id.summaryHeader)).getTextSize() * 1.25f));
		updateSummary();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Logger.traceEnter();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Logger.traceEnter();
	    boolean result = false;

	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	Logger.info("Up button clicked");
			// Rebuilds the report screen with the state this fragment received.
			MainActivity.getInstance().showFragment(DhobiReportFragment.newInstance(startDate, endDate, startDateButtonDate, endDateButtonDate, monthSelection, yearSelection, toggleState));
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
		setHasOptionsMenu(true);
		
		transactionAdapter = null;
		rootView = null;
		listFragment = new android.support.v4.app.ListFragment();
		
		if (savedInstanceState != null) {
			Logger.info("savedInstanceState = " + savedInstanceState.toString());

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
				toggleState = savedInstanceState.getByte("toggleState") != 0;
			}
		}

		// Needs startDate and endDate to be set already, either by newInstance or from the bundle
		// above.
		cursor = App.getDatabase().queryTransactionsBetweenDates(startDate, endDate);
		
		// Kept so that onResume() can rebuild the summary only when the currency symbol has changed.
		currencySetting = Settings.getCurrencySymbol(getContext());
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
		
		// With no rows, no list fragment is attached and transactionAdapter stays null, which onResume()
		// checks for.
		if ((cursor == null) || (cursor.getCount() == 0)) {
			return;
		}

		transactionAdapter = new TransactionReportAdapter(getActivity(), cursor, startDate, endDate, startDateButtonDate, endDateButtonDate, monthSelection, yearSelection, toggleState, 0);
		listFragment.setListAdapter(transactionAdapter);
		
		android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

		// Places the list fragment into the container that onCreateView made visible for a
		// non-empty cursor.
		ft.replace(R.id.all_transactions_list, listFragment);
		ft.commit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.traceEnter();
		
		super.onSaveInstanceState(outState);
		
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

		String thisCurrencySetting = Settings.getCurrencySymbol(getContext());
		// Rebuilds the totals only when the currency symbol differs from the one recorded in
		// onCreate or at the last change.
		if (!thisCurrencySetting.equals(currencySetting)) {
			currencySetting = thisCurrencySetting;
			updateSummary();
		}
		
		// Null until onCreateView has run.
		if (timestampText != null) {
			timestampText.setText(AppUtils.getDateFormat().format(startDate) + "  " + getResources().getString(R.string.to) + "  " +
				AppUtils.getDateFormat().format(endDate));
		}
		if (transactionAdapter != null) {
			// Redraws the rows so that they pick up changed settings such as the date format or
			// the currency.
			transactionAdapter.notifyDataSetChanged();
		}
	}	
	
	@Override
	public void onDestroy() {
		Logger.traceEnter();
		super.onDestroy();
		// Releases the cursor opened in onCreate, which the adapter has been reading until now.
		if (cursor != null) {
			cursor.close();
		}
	}
}
