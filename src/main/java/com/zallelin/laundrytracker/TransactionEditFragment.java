/*
 * Lets the user edit the items of one stored transaction, save them or delete the whole
 * transaction. The transaction id comes from newInstance (or the saved state) and is passed to an
 * EditItemsAdapter, which a child ListFragment displays; all edits live in the adapter until
 * saveChanges asks it to write them to the database. Every way out, whether up, back, save,
 * confirmed discard or delete, ends in showTransactionList. Across recreation the id, the
 * adapter's changed flag and its item list are carried in the Bundle under "transId",
 * "saveRequired" and "listFragment", and onActivityCreated rebuilds the adapter from them.
 */
package com.zallelin.laundrytracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zallelin.laundrytracker.AppUtils.Logger;

import java.util.ArrayList;

public class TransactionEditFragment extends BaseFragment
{
	/**
	 * Created fresh in every onCreate and only attached to R.id.item_list in onActivityCreated,
	 * where it also receives the adapter.
	 */
	private ListFragment itemListFragment;
	private EditItemsAdapter itemsAdapter;
    /**
     * Set through setTransId before the fragment is shown, and otherwise restored from the
     * "transId" key in onCreate; every database call on this screen uses it.
     */
    private int transId;

	/**
	 * This function simply replaces this fragment with the transaction list.
	 */
	private void showTransactionList()
	{
        MainActivity.getInstance().showFragment(new TransactionsFragment());
	}

	/**
	 * Factory method to create a new TransactionEditFragment instance for the given
	 * transaction.
	 * @return A new instance of TransactionEditFragment.
	 */
	static TransactionEditFragment newInstance(final int transId)
	{
		Logger.traceEnter();

		TransactionEditFragment retVal = new TransactionEditFragment();
        // Nothing here writes the id into fragment arguments, so after recreation it comes back
        // only through the "transId" key written in onSaveInstanceState.
        retVal.setTransId(transId);

		return retVal;
	}

    @Override
    public boolean hasData()
    {
        Logger.traceEnter();

        // Always reports true once it has started confirmSaveAndExit, which itself decides whether
        // to leave at once or ask first.
        confirmSaveAndExit();
        return true;
    }
	
	public void confirmSaveAndExit()
	{
		// This relies on onActivityCreated having already built the adapter; before that the
		// adapter is null.
		boolean commitRequired = itemsAdapter.isChanged();
		Logger.debug("Save required = " + commitRequired);
		
		if (!commitRequired)
			showTransactionList();
		else
		{
            // Yes saves and leaves right away, Cancel only closes the dialog and keeps the user
            // here, and No leaves without saving, which drops the adapter's pending edits.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dlg_hdr_save)
                    .setMessage(R.string.dlg_msg_save_confirm)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Logger.traceEnter();
                            saveChanges(false);
                        }
                    })
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Logger.traceEnter();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            Logger.traceEnter();
                            showTransactionList();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            AlertDialog dialog = builder.show();
            AppUtils.setDialogFont(dialog, false);
        }
	}

    public void deleteTransactionAndExit()
    {
        Logger.traceEnter();

        // Both tables are cleared for this id, because deleteTransaction removes only the
        // Transactions row and would leave its TransactionItems rows behind.
        App.getDatabase().deleteTransactionItems(transId);
        App.getDatabase().deleteTransaction(transId);
        ReminderReceiver.cancelReminder(getActivity(), transId);

        Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                R.string.delete_trans_success, Toast.LENGTH_SHORT);
        AppUtils.setToastFont(toast);
        toast.show();

        showTransactionList();
    }

	@Override
	public View onCreateView(final LayoutInflater inflator, final ViewGroup container,
							 final Bundle savedInstanceState)
	{
		Logger.debug("savedInstanceState = " + savedInstanceState);

		return inflator.inflate(R.layout.dhobi_edit, container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Logger.traceEnter();

		inflater.inflate(R.menu.menu_dhobi_edit, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
        boolean retVal = true;
		Logger.traceEnter();

		// Home and save both hide the keyboard first; home goes through the confirm dialog, while
		// save commits straight away. Unknown ids fall through to the base class, whose result is
		// returned.
		switch (item.getItemId()) // Handle item selection
         {
             case android.R.id.home:
            {
				Logger.info("Up button clicked");
                AppUtils.hideKeyboard(getActivity());
                confirmSaveAndExit();
            } break;

            case R.id.action_delete:
                {
                    Logger.info("Delete clicked");
                    AppUtils.hideKeyboard(getActivity());

                    // Nothing is deleted until Yes is pressed; No or cancelling the dialog leaves
                    // the transaction untouched.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dlg_hdr_delete)
                            .setMessage(R.string.dlg_msg_delete_transaction_confirm)
                            .setCancelable(true)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    Logger.traceEnter();
                                    deleteTransactionAndExit();
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    Logger.traceEnter();
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert);

                    AlertDialog dialog = builder.show();
                    AppUtils.setDialogFont(dialog, false);
                } break;

            case R.id.action_save:
         {
			Logger.info("Save clicked");
            AppUtils.hideKeyboard(getActivity());

            saveChanges(false);
         } break;

			default:
			{
				Logger.wtf("Unknown button " + item.getItemId() + " clicked ");
                retVal = super.onOptionsItemSelected(item);
				break;
			}
        }
		
		return retVal;
	}
	
	public void setTransId(int transId)
	{
		this.transId = transId;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
   {
		Logger.debug("SavedInstanceState = " + savedInstanceState);
		
		super.onCreate(savedInstanceState);
		
		itemsAdapter = null;
		itemListFragment = new ListFragment();

		setHasOptionsMenu(true);
		
		// If the key is missing, the id set by setTransId is kept.
		if (savedInstanceState != null && savedInstanceState.get("transId") != null)
		{
			transId = savedInstanceState.getInt("transId");
		}
	}

   @Override
   public void onActivityCreated(final Bundle savedInstanceState)
   {
        Logger.debug("savedInstanceState = " + savedInstanceState);

        super.onActivityCreated(savedInstanceState);
        
		ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.dhobi_edit_transaction);
		}

		((MainActivity)getActivity()).setCurrentFragment(this);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        // On recreation the adapter is rebuilt from the saved item list, so unsaved edits survive,
        // for example across a rotation. The new ListFragment replaces whatever the container
        // holds, whereas on a first start it is added.
        if (savedInstanceState != null && savedInstanceState.get("listFragment") != null)
        {
            Logger.info("Replacing ListFragment");

            ArrayList list = savedInstanceState.getParcelableArrayList("listFragment");
            itemsAdapter = new EditItemsAdapter(getActivity(), transId, 0, list);

            // If the flag is missing, the adapter keeps whatever changed state its constructor
            // gave it.
            if (savedInstanceState.get("saveRequired") != null)
            {
                itemsAdapter.setChanged(savedInstanceState.getBoolean("saveRequired"));
            }

            ft.replace(R.id.item_list, itemListFragment);
        }
        else
        {
            Logger.info("Adding ListFragment");
            itemsAdapter = new EditItemsAdapter(getActivity(), transId, 0);

            ft.add(R.id.item_list, itemListFragment);
        }

        itemListFragment.setListAdapter(itemsAdapter);
       ft.commit();
   }

   @Override
   public void onSaveInstanceState(final Bundle outState)
   {
       Logger.traceEnter();

       super.onSaveInstanceState(outState);
       
       // These keys must match the ones read back in onCreate and onActivityCreated, or restored
       // state is silently lost.
       outState.putInt("transId", transId);
	   outState.putBoolean("saveRequired", itemsAdapter.isChanged());
	   outState.putParcelableArrayList("listFragment", itemsAdapter.getItems());
       Logger.trace("outState = " + outState.toString());
   }
   
	public void saveChanges(final boolean delayedExit)
	{
		Logger.debug("DelayedExit = " + delayedExit);
		
    	// A negative result is logged and keeps the user on this screen. Zero leaves without a
    	// toast, and a positive result shows the success toast before leaving.
    	int retVal = itemsAdapter.saveChanges(transId);
		if (retVal < 0)
			Logger.wtf("Unable to commit for transId = " + transId);
		else
		{
			if (retVal > 0)
			{
                Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                        R.string.edit_success, Toast.LENGTH_SHORT);
                AppUtils.setToastFont(toast);
                toast.show();
            }
			// With delayedExit the fragment is swapped 1000 ms later on this thread's Handler.
			// Every call in this class passes false.
			if (delayedExit)
			{
				final Handler handler = new Handler();
    			handler.postDelayed(new Runnable()
	    		{
    				@Override
					public void run()
    				{
						showTransactionList();
	    			}
    			}, 1000);
			}
			else
				showTransactionList();
        }
	}

	/**
	 * The check covers a fragment destroyed before onActivityCreated ever built the adapter.
	 */
	@Override
	public void onDestroy()
	{
		Logger.traceEnter();
		super.onDestroy();
		// The adapter's cursor is closed with the screen.
		if (itemsAdapter != null)
			itemsAdapter.getCursor().close();
	}
}
