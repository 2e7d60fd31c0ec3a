/*
 * Records which clothes of one transaction came back, then reports how much was received and how
 * much is still pending. onActivityCreated builds a ReceiveCursorAdapter for transId, either fresh
 * or from the item list saved by onSaveInstanceState, and shows it in a child ListFragment. The
 * Save item, the Receive all confirmation and the Yes answer of the leave prompt all call
 * commitReceipt. commitReceipt writes through the adapter, derives the figures from database
 * totals read before and after the write, shows them in a dialog and then moves on through
 * showNextScreen. moreThanOnePendingTransactions decides whether that next screen is the pending
 * list or the menu.
 */
package com.zallelin.laundrytracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ReceiveFragment extends BaseFragment {
	private int transId;
	// Whether MorethanOnePendingTransactions.
	// If there is only one total pending transaction, then we know we can go
	// back
	// to the main menu.
	private boolean moreThanOnePendingTransactions;
	/**
	 * Holds the editable received counts. It supplies the unsaved-changes flag and the items
	 * written into saved state, and its cursor is closed in onDestroy.
	 */
	private ReceiveCursorAdapter receiveList;
	private ListFragment listFragment;

	private void showNextScreen() {
		AppUtils.AppLog.debug("MorethanOnePendTrans = "
				+ moreThanOnePendingTransactions);
		if (moreThanOnePendingTransactions == true) {
			MainActivity.getInstance().showFragment(new PendingTransactionsFragment());
		} else {
			MainActivity.getInstance().showFragment(new DhobiMenuFragment());
		}
	}

	/**
	 * Values go into fields, not arguments. They survive recreation only through the keys that
	 * onSaveInstanceState writes and onCreate reads back.
	 */
	static ReceiveFragment newInstance(int transId,
			boolean moreThanOnePendingTransactions) {
		AppUtils.AppLog.traceEnter();
		ReceiveFragment fragment = new ReceiveFragment();
		fragment.setTransId(transId);
		fragment.setMoreThanOnePendingTransactions(moreThanOnePendingTransactions);
		return fragment;
	}

	@Override
	public boolean hasData() {
		AppUtils.AppLog.traceEnter();
		// Returns true in every case. Whether the screen actually changes depends on the user's
		// answer in the prompt, and Cancel keeps the user here.
		confirmSaveOrLeave();
		return true;
	}

	public void confirmSaveOrLeave() {
		// receiveList is assigned in onActivityCreated, and this method dereferences it.
		final boolean saveRequired = receiveList.getHasChanges();
		AppUtils.AppLog.debug("Save required = " + saveRequired);

		// With no edits, leave at once without any dialog.
		if (!saveRequired) {
			showNextScreen();
		} else {

			// The dialog is cancelable, so dismissing it with Back has the same effect as Cancel:
			// nothing is saved and the screen stays.
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dlg_hdr_save)
					.setMessage(R.string.dlg_msg_save_confirm)
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Save receipt, then leave the screen
									AppUtils.AppLog.traceEnter();
									// markAllReceived false saves only the counts entered in the
									// list. delayedExit false switches screens right after the
									// summary dialog is shown.
									commitReceipt(false, false);
								}
							})
					.setNeutralButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Cancel dialog box, remain in the same
									// screen
									AppUtils.AppLog.traceEnter();
									dialogInterface.dismiss();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Do not save receipt, exit to new screen
									AppUtils.AppLog.traceEnter();
									showNextScreen();
								}
							})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
			AppUtils.setDialogFont(dialog, false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppUtils.AppLog.debug("savedInstanceState = " + savedInstanceState);
		View rootView = inflater.inflate(R.layout.dhobi_receive, container,
				false);

		return rootView;
	}

	public void setTransId(int transId) {
		this.transId = transId;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppUtils.AppLog.traceEnter();
		inflater.inflate(R.menu.menu_dhobi_receive, menu);
	}

	/**
	 * markAllReceived chooses between marking every pending item received and saving the counts
	 * entered in the list. delayedExit chooses a one-second pause before showNextScreen instead of
	 * an immediate switch. Each totals pair holds the given total in first and the received total
	 * in second, so pending is first minus second.
	 */
	public void commitReceipt(boolean markAllReceived, boolean delayedExit) {
		AppUtils.AppLog.debug("ReceiveAll = " + markAllReceived
				+ ", DelayedExit = " + delayedExit);

		// Get before stats
		Pair<Double,Double> beforeAmounts = App
				.getDatabase().getAmountTotals(transId);
		Pair<Integer,Integer> beforeCounts = App
				.getDatabase().getCountTotals(transId);
		double beforeGivenAmount = beforeAmounts.first;
		double beforeReceivedAmount = beforeAmounts.second;
		// Example: 10.00 given and 4.00 already received leaves 6.00 pending before this save.
		double beforePendingAmount = beforeGivenAmount - beforeReceivedAmount;

		int beforeGivenCount = beforeCounts.first;
		int beforeReceivedCount = beforeCounts.second;
		int beforePendingCount = beforeGivenCount - beforeReceivedCount;

		// Calculate received amount, count, Get pending amount, count
		int receivedCount;
		double receivedAmount;
		int pendingCount;
		double pendingAmount;
		// Receive all treats everything still pending as received now. The summary therefore uses
		// the before-save figures and does not read the totals again.
		if (markAllReceived) {
			// Mark the data received in the item table; everything pending is
			// now received
			receiveList.markReceived(transId);
			receivedAmount = beforePendingAmount;
			receivedCount = beforePendingCount;
			pendingAmount = 0.0;
			pendingCount = 0;
		} else {
			int result = receiveList.saveReceivedCounts(transId);
			// A negative result returns without a dialog or navigation, so the user stays on this
			// screen.
			if (result < 0) {
				AppUtils.AppLog
						.wtf("Unable to commit the receipt for transId = "
								+ transId);
				return;
			}

			// A positive result means something was written, so the totals are read again.
			// Example: 12 given, 5 received before and 8 after gives 8 - 5 = 3 received now and 12
			// - 8 = 4 pending.
			if (result > 0) {
				// Get after stats
				Pair<Double,Double> afterAmounts = App
						.getDatabase().getAmountTotals(transId);
				double afterReceivedAmount = afterAmounts.second;

				receivedAmount = afterReceivedAmount - beforeReceivedAmount;

				Pair<Integer,Integer> afterCounts = App
						.getDatabase().getCountTotals(transId);
				int afterReceivedCount = afterCounts.second;

				receivedCount = afterReceivedCount - beforeReceivedCount;
				
				pendingAmount = beforeGivenAmount - afterReceivedAmount;
				pendingCount = beforeGivenCount - afterReceivedCount;
			} else {
				// Nothing new was received
				pendingCount = beforePendingCount;
				receivedCount = 0;
				pendingAmount = beforePendingAmount;
				receivedAmount = 0.0;
			}
		}

		// Pop-up a saved event - The format should be as follows:
		//
		// Received Count 0
		// Amount XXX.XX
		//
		// Pending Count 0
		// Amount XXX.XX
		Resources res = getResources();
		// Fixed runs of spaces place the numbers in rough columns under each other. The alignment
		// holds only while the label strings keep similar lengths.
		String dialogMsg = res.getString(R.string.received_count) + "  "
				+ receivedCount + "\n" + res.getString(R.string.amount)
				+ "           "
				+ AppUtils.formatCurrency(getContext(),
						receivedAmount, true) + "\n\n\n" + res.getString(R.string.pending_count)
				+ "   " + pendingCount + "\n" + res.getString(R.string.amount)
				+ "           "
				+ AppUtils.formatCurrency(getContext(),
						pendingAmount, true);
		AppUtils.AppLog.info(dialogMsg);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dlg_hdr_receipt_saved)
				.setMessage(dialogMsg)
				.setCancelable(true)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialogInterface,
									int whichButton) {
								AppUtils.AppLog.traceEnter();
								dialogInterface.dismiss();
							}
						}).show();
		AppUtils.setDialogFont(dialog, true);

		// Delayed exit posts showNextScreen to a Handler on the calling thread's looper, 1000 ms
		// later, so the summary is visible before the switch.
		if (delayedExit) {
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					showNextScreen();
				}

			};
			long timeToWaitMs = TimeUnit.SECONDS.toMillis(1);
			handler.postDelayed(runnable, timeToWaitMs);
		} else {
			showNextScreen();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AppUtils.AppLog.traceEnter();
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			AppUtils.AppLog.info("Up button clicked");
			AppUtils.hideKeyboard(getActivity());
			confirmSaveOrLeave();
			return true;
		// Direct save with no confirmation, the same call as Yes in the leave prompt.
		case R.id.action_save:
			AppUtils.AppLog.info("Save clicked");
			AppUtils.hideKeyboard(getActivity());
			commitReceipt(false, false);
			return true;
		case R.id.action_receive_all:
			AppUtils.AppLog.info("Receive all button clicked, transId = "
					+ transId);
			// Asks for confirmation first. Only Yes calls commitReceipt with markAllReceived true,
			// and Cancel or Back leaves everything unchanged.
			AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.dlg_hdr_confirm)
					.setMessage(R.string.dlg_msg_receive_all_confirm)
					.setCancelable(true)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									AppUtils.AppLog.traceEnter();
									commitReceipt(true, false);
								}
							})
					.setNeutralButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									AppUtils.AppLog.traceEnter();
									dialogInterface.dismiss();
								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();

			AppUtils.setDialogFont(dialog, false);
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
		// Cleared on each creation and assigned in onActivityCreated. commitReceipt,
		// confirmSaveOrLeave and onSaveInstanceState all dereference it, so they depend on
		// onActivityCreated having run.
		receiveList = null;
		listFragment = new ListFragment();

		// set action bar options
		this.setHasOptionsMenu(true);

		// A restored value overrides the one set by newInstance only when its key was saved.
		// Otherwise the field keeps its current value.
		if (savedInstanceState != null
				&& savedInstanceState.get("transId") != null) {
			transId = savedInstanceState.getInt("transId");
		}

		if (savedInstanceState != null
				&& savedInstanceState.get("moreThanOnePendingTransactions") != null) {
			moreThanOnePendingTransactions = savedInstanceState
					.getBoolean("moreThanOnePendingTransactions");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AppUtils.AppLog.debug("savedInstanceState = " + savedInstanceState);

		super.onActivityCreated(savedInstanceState);

		// set action bar options
		ActionBar actionBar = ((MainActivity) this.getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.dhobi_receive_cloths);
		}

		((MainActivity) this.getActivity()).setCurrentFragment(this);

		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		// A saved item list means the fragment is being recreated. The adapter is rebuilt from the
		// saved items and the unsaved-changes flag, so edits not yet written survive, and replace
		// swaps out any ListFragment already restored in the container. A fresh visit instead
		// queries by transId and adds the list.
		if (savedInstanceState != null
				&& savedInstanceState
						.get("listFragment") != null) {
			AppUtils.AppLog.info("Replacing ListFragment");
			// In case of a screen rotation, or other resource change (see
			// changing settings) use the saved list adapter data.
			ArrayList savedList = savedInstanceState
					.getParcelableArrayList("listFragment");
			receiveList = new ReceiveCursorAdapter(getActivity(), transId, 0,
					savedList);
			if (savedInstanceState.get("saveRequired") != null) {
				receiveList.setHasChanges(savedInstanceState
						.getBoolean("saveRequired"));
			}
			transaction.replace(R.id.receive_item_list, listFragment);

		} else {
			AppUtils.AppLog.info("Adding ListFragment");

			// On the other hand, if we are hitting this screen fresh from some
			// other screen, use the calling argument of row ID for query
			receiveList = new ReceiveCursorAdapter(getActivity(), transId, 0);
			transaction.add(R.id.receive_item_list, listFragment);
		}

		// Set in both branches before commit, so the list has its adapter when the transaction
		// runs.
		listFragment.setListAdapter(receiveList);
		transaction.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		AppUtils.AppLog.traceEnter();
		super.onSaveInstanceState(outState);

		outState.putInt("transId", transId);
		outState.putBoolean("moreThanOnePendingTransactions",
				moreThanOnePendingTransactions);
		// saveRequired is read back only inside the recreation branch of onActivityCreated,
		// together with the item list.
		outState.putBoolean("saveRequired",
				receiveList.getHasChanges());
		// onActivityCreated reads this list back under the same "listFragment" key.
		outState.putParcelableArrayList("listFragment",
				receiveList.getItems());

		AppUtils.AppLog.trace("outState = " + outState.toString());
	}

	public void setMoreThanOnePendingTransactions(
			boolean moreThanOnePendingTransactions) {
		this.moreThanOnePendingTransactions = moreThanOnePendingTransactions;
	}

	/**
	 * Marks every pending item of transId received and moves on at once, like confirming Receive
	 * all but with no confirmation dialog.
	 */
	final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AppUtils.AppLog.debug("TransId = " + transId);
			commitReceipt(true, false);
		}
	};

	@Override
	public void onDestroy() {
		AppUtils.AppLog.traceEnter();
		super.onDestroy();
		// The adapter's cursor is closed with the screen.
		if (receiveList != null) {
			receiveList.getCursor().close();
		}
	}
}
