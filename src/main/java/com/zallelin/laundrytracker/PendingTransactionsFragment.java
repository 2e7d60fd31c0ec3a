/*
 * Lists transactions whose clothes are not all back yet. onCreate runs the pending query once and
 * keeps the cursor for the life of the fragment. onCreateView uses that cursor's row count to
 * choose between the empty view and the list container. onActivityCreated wraps the cursor in a
 * PendingCursorAdapter inside a child ListFragment placed in that container. onResume redraws
 * through the adapter, and onDestroy closes the cursor.
 */
package com.zallelin.laundrytracker;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class PendingTransactionsFragment extends BaseFragment {
	View rootView;
	private PendingCursorAdapter adapter;
	private ListFragment listFragment;
	/**
	 * Opened in onCreate and closed in onDestroy. The adapter reads rows from this same cursor, so
	 * it must stay open while the list is shown.
	 */
	private Cursor pendingCursor;

	static PendingTransactionsFragment newInstance() {
		AppUtils.AppLog.traceEnter();
		PendingTransactionsFragment fragment = new PendingTransactionsFragment();
		return fragment;
	}
	
	@Override
	public boolean hasData() {
		AppUtils.AppLog.traceEnter();
		// Navigates back to the menu itself and returns true, the same action as the Up button in
		// onOptionsItemSelected.
		MainActivity.getInstance().showFragment(new DhobiMenuFragment());
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppUtils.AppLog.debug("savedInstanceState  = " + savedInstanceState);
		
		rootView = inflater.inflate(R.layout.dhobi_pending_transactions, container, false);
		
		// A null or empty cursor shows the empty view and hides the list container. This must
		// match the test in onActivityCreated, which attaches the list only when there are rows.
		if(pendingCursor == null || pendingCursor.getCount() == 0) {
			AppUtils.AppLog.info("Cursor is NULL");
			rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.pending_transactions_list).setVisibility(View.GONE);
		} else {
			AppUtils.AppLog.info("NumPendingTransactions = " + pendingCursor.getCount());
			rootView.findViewById(R.id.empty).setVisibility(View.GONE);
			rootView.findViewById(R.id.pending_transactions_list).setVisibility(View.VISIBLE);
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
			MainActivity.getInstance().showFragment(new DhobiMenuFragment());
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
		
		// Reset on each creation, so onResume skips the redraw until onActivityCreated builds an
		// adapter, which it does only when rows exist.
		adapter = null;
		rootView = null;
		// Perform a query to get transactions that are not yet fully received
		pendingCursor = App.getDatabase().queryPendingTransactions();
		listFragment = new ListFragment();
		
		// set action bar options
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppUtils.AppLog.debug("savedInstanceState = " + savedInstanceState);
		super.onActivityCreated(savedInstanceState);

		// set action bar options
		ActionBar actionBar = ((MainActivity) this.getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.dhobi_transactions);
		}
		
		((MainActivity) this.getActivity()).setCurrentFragment(this);
		
		// With no rows, no adapter or list is attached and adapter stays null. The empty view
		// chosen in onCreateView is what the user sees.
		if(pendingCursor != null && pendingCursor.getCount() != 0) {
			adapter = new PendingCursorAdapter(getActivity(), pendingCursor, 0);
			listFragment.setListAdapter(adapter);
	        
	        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
	        // replace, not add, so a later run of onActivityCreated puts the new ListFragment in
	        // place of whatever the container already holds.
	        transaction.replace(R.id.pending_transactions_list, listFragment);
	        transaction.commit();
		}
	}
	
	@Override
	 public void onResume() {
		AppUtils.AppLog.traceEnter();
		super.onResume();
		if(adapter != null) {
			// Only redraws from the existing cursor. The query is not run again here, so the list
			// reflects the data as of onCreate.
			adapter.notifyDataSetChanged();
		}
	 }

	@Override
	public void onDestroy() {
		AppUtils.AppLog.traceEnter();
		super.onDestroy();
		if(pendingCursor != null) {
			pendingCursor.close();
		}
	}
}
