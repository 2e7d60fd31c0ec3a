/*
 * Builds a read-only view of one transaction. It shows a monospaced summary of given, received and
 * pending totals, the rate header with the currency symbol, the transaction's timestamp, and its
 * items through a ReportCursorAdapter in a child ListFragment. onCreate restores transId and the
 * report criteria, opens the transaction cursor and records the currency settings. onCreateView
 * fills the header views, and onActivityCreated attaches the list when the cursor has rows.
 * onResume redraws the parts tied to currency settings if those settings changed, and onDestroy
 * closes both cursors.
 */
package com.zallelin.laundrytracker;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;

/**
 * Shows the summary and item list for one transaction. The date, spinner and toggle fields are not
 * used for display. They are kept only so they can be passed back to FullReportFragment on
 * leaving.
 */
public class TransactionReportFragment extends BaseFragment {
	View rootView;
	int transId;
	Date startDate;
	Date endDate;
	Date startDateButtonDate;
	Date endDateButtonDate;
	int monthSpinnerSelection;
	int yearSpinnerSelection;
	boolean toggleState;
	
	private ReportCursorAdapter itemsAdapter;
	private ListFragment listFragment;
	
	String timestamp;
	TextView timestampView;
	Cursor transactionCursor;
	
	String currencySymbol;
	int currencyDecimalDigits;

	/**
	 * Each row uses %-9s %-4s (%s): the label left-justified to 9 characters, the count to 4, then
	 * the formatted amount. Pending is given minus received for both count and amount, so 7 given
	 * and 3 received shows a pending count of 4 padded to four characters. The monospace typeface
	 * keeps these columns lined up.
	 */
	private void updateSummary() {
		Pair<Double,Double> amounts = App.getDatabase().getAmountTotals(transId);
		Pair<Integer,Integer> counts = App.getDatabase().getCountTotals(transId);
		String givenItemsSummary = String.format("%-9s %-4s (%s)",
				getResources()
						.getString(R.string.given),
				counts.first, AppUtils.formatCurrency(getContext(),
						amounts.first, true));
		String receivedItemsSummary = String.format("%-9s %-4s (%s)", getResources()
				.getString(R.string.received), counts.second,
				AppUtils.formatCurrency(getContext(),
						amounts.second, true));
		String pendingItemsSummary = String.format("%-9s %-4s (%s)", getResources()
				.getString(R.string.pending), counts.first - counts.second,
				AppUtils.formatCurrency(getContext(),
						(amounts.first - amounts.second), true));

		String summary = givenItemsSummary + "\n" + receivedItemsSummary
				+ "\n" + pendingItemsSummary;
		TextView summaryView = (TextView) rootView
				.findViewById(R.id.summaryText);
		summaryView.setText(summary);
		summaryView.setTypeface(Typeface.MONOSPACE);
		// getDimension already returns pixels, so COMPLEX_UNIT_PX applies the size as is instead
		// of scaling it a second time.
		summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources()
						.getDimension(
								R.dimen.summary_text_size));
	}
	
	/**
	 * Values are stored in fields, not arguments. They survive recreation only through the bundle
	 * keys that onSaveInstanceState writes and onCreate reads back.
	 */
	static TransactionReportFragment newInstance(int transId, Date startDate, Date endDate, Date startDateButtonDate, 
			Date endDateButtonDate, int monthSpinnerSelection, int yearSpinnerSelection, boolean toggleState) {
		AppUtils.AppLog.traceEnter();
		TransactionReportFragment fragment = new TransactionReportFragment();
		fragment.transId = transId;
		fragment.startDate = startDate;
		fragment.endDate = endDate;
		fragment.startDateButtonDate = startDateButtonDate;
		fragment.endDateButtonDate = endDateButtonDate;
		fragment.monthSpinnerSelection = monthSpinnerSelection;
		fragment.yearSpinnerSelection = yearSpinnerSelection;
		fragment.toggleState = toggleState;
		
		return fragment;
	}

	@Override
	public boolean hasData() {
		AppUtils.AppLog.traceEnter();
		// Same as the Up button: reopen FullReportFragment with the same criteria and
		// report the event as handled.
		MainActivity.getInstance().showFragment(FullReportFragment.newInstance(startDate, endDate, startDateButtonDate, endDateButtonDate, 
				monthSpinnerSelection, yearSpinnerSelection, toggleState));
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppUtils.AppLog.traceEnter();
		rootView = inflater.inflate(R.layout.dhobi_one_transaction_report,
				container, false);
		
		// Must follow the inflate, because updateSummary finds its view through rootView.
		updateSummary();
		
		TextView priceView = (TextView) rootView.findViewById(R.id.rate);
		priceView.setText(getResources().getString(R.string.hdr_rate) + " (" + this.currencySymbol + ")");
		
		if(transactionCursor != null) {
			try {
				// The stored text is parsed with the database's date format and shown in the app's
				// date-time format. A parse failure is only logged, and the view keeps its layout
				// text. The raw string is kept in a field so onResume can format it again.
				timestamp = transactionCursor.getString(transactionCursor.getColumnIndex("timestamp"));
				timestampView = (TextView)rootView.findViewById(R.id.timestamp);
				timestampView.setText(AppUtils.getDateTimeFormat().format(TransactionDatabase.dateFormat.parse(timestamp)));
				// Example of the sizing: a 40 px summary header gives a 50 px timestamp.
				timestampView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (((TextView)rootView.findViewById(R.id.summaryHeader)).getTextSize()*1.25));
			} catch (ParseException e) {
				AppUtils.AppLog.error("Exception: " + e.toString());
			}
		}
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppUtils.AppLog.traceEnter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppUtils.AppLog.traceEnter();
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			AppUtils.AppLog.info("Up button clicked");
			MainActivity.getInstance().showFragment(FullReportFragment.newInstance(startDate, endDate, startDateButtonDate,
				endDateButtonDate, monthSpinnerSelection, yearSpinnerSelection, toggleState));
			return true;
		default:
			AppUtils.AppLog.wtf("Unknown button " + id + " clicked ");
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.AppLog.debug("SavedInstanceState = " + savedInstanceState);
		super.onCreate(savedInstanceState);
		
		// Set action bar options
		this.setHasOptionsMenu(true);
		
		itemsAdapter = null;
		rootView = null;
		listFragment = new ListFragment();
		
		if(savedInstanceState != null) {
			AppUtils.AppLog.info("savedInstanceState = " + savedInstanceState.toString());

			if(savedInstanceState.get("transId") != null) {
				transId = savedInstanceState.getInt("transId");
			}
			
			if(savedInstanceState.get("startDate") != null) {
				long dateMs = savedInstanceState.getLong("startDate");
				// -1 is the marker onSaveInstanceState writes for a null date. So a real date of -1 ms
				// would also come back as null.
				startDate = (dateMs == -1) ? null : new Date(dateMs);
			}
			
			if(savedInstanceState.get("endDate") != null) {
				long dateMs = savedInstanceState.getLong("endDate");
				endDate = (dateMs == -1) ? null : new Date(dateMs);
			}
			
			if(savedInstanceState.get("startDateButtonDate") != null) {
				long dateMs = savedInstanceState.getLong("startDateButtonDate");
				startDateButtonDate = (dateMs == -1) ? null : new Date(dateMs);
			}
			
			if(savedInstanceState.get("endDateButtonDate") != null) {
				long dateMs = savedInstanceState.getLong("endDateButtonDate");
				endDateButtonDate = (dateMs == -1) ? null : new Date(dateMs);
			}
			
			if(savedInstanceState.get("monthSpinnerSelection") != null) {
				monthSpinnerSelection = savedInstanceState.getInt("monthSpinnerSelection");
			}

			if(savedInstanceState.get("yearSpinnerSelection") != null) {
				yearSpinnerSelection = savedInstanceState.getInt("yearSpinnerSelection");
			}
			
			if(savedInstanceState.get("toggleState") != null) {
				// onSaveInstanceState stores the toggle as byte 1 or 0.
				toggleState = (savedInstanceState.getByte("toggleState") != 0);
			}
			
		}		
		
		// Runs after the restore, so a recreated fragment queries the saved transId rather than
		// the int default of 0.
		transactionCursor = App.getDatabase().queryTransaction(transId);
		// currencySymbol and currencyDecimalDigits are baselines. onResume compares them with the
		// current settings to detect a change.
		currencySymbol = Settings.getCurrencySymbol(getContext());
		
		currencyDecimalDigits = Settings.getCurrencyDecimalPlaces(getContext());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppUtils.AppLog.debug("savedInstanceState = " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);

		// set action bar options
		ActionBar actionBar = ((MainActivity) this.getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.dhobi_reports);
		}
		
		((MainActivity) this.getActivity()).setCurrentFragment(this);
		
		// Items are listed only when the transaction query returned rows. Otherwise itemsAdapter
		// stays null, which onResume and onDestroy both check.
		if(transactionCursor != null && transactionCursor.getCount() != 0) {
			// The adapter receives transId rather than transactionCursor. Its own cursor is closed
			// separately in onDestroy.
			itemsAdapter = new ReportCursorAdapter(getActivity(), transId, 0);
			listFragment.setListAdapter(itemsAdapter);
	        
	        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.transaction_items_list, listFragment);
	        transaction.commit();
		}
	}
	
	 @Override
	 public void onSaveInstanceState(Bundle outState) {
		 AppUtils.AppLog.traceEnter();
		 super.onSaveInstanceState(outState);
		 
		 // Save the selection criteria that we need to pass back to FullReportFragment
		 outState.putLong("startDate", (startDate == null) ? -1 : startDate.getTime());
		 // -1 stands for a null date, matching the check in onCreate.
		 outState.putLong("endDate", (endDate == null) ? -1 : endDate.getTime());
		 outState.putLong("startDateButtonDate", (startDateButtonDate == null) ? -1 : startDateButtonDate.getTime());
		 outState.putLong("endDateButtonDate", (endDateButtonDate == null) ? -1 : endDateButtonDate.getTime());
		 outState.putInt("monthSpinnerSelection", monthSpinnerSelection);
		 outState.putInt("yearSpinnerSelection", yearSpinnerSelection);
		 // transId is saved so onCreate can query the same transaction again.
		 outState.putInt("transId", transId);
		 // The boolean is stored as a single byte, and onCreate reads it with getByte, so both
		 // sides must change together.
		 outState.putByte("toggleState", (byte) (toggleState ? 1 : 0));
		 
		 AppUtils.AppLog.trace("outState = " + outState.toString());
	 }
	 
	 @Override
	 public void onResume() {
		 AppUtils.AppLog.traceEnter();
		 super.onResume();
		 
		 // Check if the currency symbol has changed
		String currentCurrencySymbol = Settings.getCurrencySymbol(getContext());
		// Compared with the baseline from onCreate. On a change the baseline is updated first,
		// then the summary and the rate header, which both show the symbol, are redrawn.
		if(!currentCurrencySymbol.equals(currencySymbol)) {
			currencySymbol = currentCurrencySymbol;
			 
			// Update summary
			updateSummary();
			
			// Update rate
			TextView priceView = (TextView) rootView.findViewById(R.id.rate);
			priceView.setText(getResources().getString(R.string.hdr_rate) + " (" + this.currencySymbol + ")");
		}
		
		int currentDigits = Settings.getCurrencyDecimalPlaces(getContext());
		// A change in decimal places triggers a redraw of the item rows through the adapter.
		if(currentDigits != currencyDecimalDigits) {
			AppUtils.AppLog.info("Currency decimal digits: Previous = " + currencyDecimalDigits + ", New = " + currentDigits);
			
			// Update currency decimal digits
			currencyDecimalDigits = currentDigits;
			// refresh UI for the items, which are listed only when the transaction has rows
			if(itemsAdapter != null) {
				itemsAdapter.notifyDataSetChanged();
			}
		}
		
		// Update timestamp
		try {
			// timestampView and timestamp are set only when onCreateView had a transaction cursor,
			// so either may be null here. Formatting again applies the current result of
			// AppUtils.getDateTimeFormat.
			if(timestampView != null && timestamp != null && !timestamp.isEmpty()) {
				timestampView.setText(AppUtils.getDateTimeFormat().format(TransactionDatabase.dateFormat.parse(timestamp)));
			}
		} catch (ParseException e) {
			AppUtils.AppLog.error("Exception: " + e.toString());
		}
	 }

	@Override
	public void onDestroy() {
		AppUtils.AppLog.traceEnter();
		super.onDestroy();
		// Releases two cursors: the transaction cursor opened in onCreate and the adapter's
		// cursor, which exists only when the list was built.
		if(transactionCursor != null) {
			transactionCursor.close();
		}
		if(itemsAdapter != null) {
			itemsAdapter.getCursor().close();
		}
	}
}
