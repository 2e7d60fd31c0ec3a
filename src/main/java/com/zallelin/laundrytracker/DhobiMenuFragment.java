/*
 * Builds the top-level menu screen, a grid of five icon-and-label cells where the tapped position
 * picks the next screen shown through MainActivity. onCreateView inflates the layout.
 * onActivityCreated then sets up the action bar, registers this fragment as current and attaches a
 * DashboardGridAdapter fed from the two parallel arrays menuIcons and menuLabels. Grid position is
 * the only link between a cell and where it leads, so the array order and the if-chain in the
 * click listener must stay aligned.
 */
package com.zallelin.laundrytracker;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.Date;

public class DhobiMenuFragment extends BaseFragment {
	private View rootView;

	/**
	 * Icon resources indexed by grid position. Entry i pairs with menuLabels[i] and with branch i
	 * of the click listener, so reordering one without the others makes a cell open a screen that
	 * does not match its picture or text.
	 */
	public static int menuIcons[] = new int[] { R.mipmap.give_cloths,
			R.mipmap.receive_cloths, R.mipmap.edit_cloths,
			R.mipmap.edit_transaction, R.mipmap.reports };

	/**
	 * Resolved through the application instance when each fragment object is constructed, not when
	 * the grid is drawn. The order must match menuIcons.
	 */
	public final String menuLabels[] = new String[] {
			App.getInstance().getResources().getString(R.string.dhobi_give_cloths),
			App.getInstance().getResources().getString(R.string.dhobi_receive_cloths),
			App.getInstance().getResources().getString(R.string.dhobi_edit_cloths),
			App.getInstance().getResources().getString(R.string.dhobi_edit_transaction),
			App.getInstance().getResources().getString(R.string.dhobi_reports) };

	@Override
	public boolean hasData() {
		AppUtils.AppLog.traceEnter();
		// Returns false, unlike the other screens in this document, which navigate elsewhere and
		// return true.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppUtils.AppLog.traceEnter();
		rootView = inflater.inflate(R.layout.dhobi_main, container, false);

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
		// No menu items are handled on this screen, so every id reaches the default branch, is
		// logged and is passed to the superclass.
		switch (id) {
		default:
			AppUtils.AppLog.wtf("Unknown button " + id + " clicked ");
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppUtils.AppLog.traceEnter();
		super.onCreate(savedInstanceState);
		// rootView is cleared here and set again in onCreateView. onActivityCreated dereferences it, so
		// onCreateView must have run before onActivityCreated.
		rootView = null;

		// set action bar options
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppUtils.AppLog.traceEnter();
		super.onActivityCreated(savedInstanceState);

		// set action bar options
		ActionBar actionBar = ((MainActivity) this.getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(R.string.app_name);
		}

		((MainActivity) this.getActivity()).setCurrentFragment(this);
		GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
		gridview.setAdapter(new DashboardGridAdapter(this.getActivity(), menuLabels,
				menuIcons));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppUtils.AppLog.debug("Position = " + position);
				// Positions follow the array order. Position 1, labelled as receiving clothes,
				// opens the pending-transactions list rather than a receive screen.
				if (position == 0) {
					MainActivity.getInstance().showFragment(DhobiGiveFragment.newInstance());
				} else if (position == 1) {
					MainActivity.getInstance().showFragment(PendingTransactionsFragment
							.newInstance());
				} else if (position == 2) {
					MainActivity.getInstance().showFragment(DhobiItemsFragment.newInstance());
				} else if (position == 3) {
					// Position 3 is gated: only premium users reach TransactionsFragment, and
					// everyone else gets the upgrade message and stays on this screen.
					if (Settings.isPremiumUser(getActivity()) == true) {
						MainActivity.getInstance().showFragment(TransactionsFragment.newInstance());
					} else {
						BillingAdapter.showPremiumUpgradeMessage(getActivity(),
								R.string.default_premium_upgrade_msg);
					}
				} else if (position == 4) {
					// The same current time is passed for all four date arguments.
					Date currDate = new Date();
					MainActivity.getInstance().showFragment(DhobiReportFragment.newInstance(currDate,
							currDate, currDate, currDate, 0, 0, true));
				}
			}
		});
	}
}
