/*
 * Shows the list of transactions, or an empty-state view when there are none. onCreate queries the
 * transactions once. onCreateView uses that cursor to choose which of the two views is visible,
 * and onActivityCreated sets up the action bar and, when there are rows, places a ListFragment
 * backed by a TransactionCursorAdapter into the list container. The cursor lives as long as the
 * fragment and is closed in onDestroy.
 */
package com.zallelin.laundrytracker;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class TransactionsFragment extends BaseFragment {

    View rootView;
    private Cursor cursor;
    private TransactionCursorAdapter adapter;
    private android.support.v4.app.ListFragment listFragment;

    static TransactionsFragment newInstance() {
        AppUtils.Logger.traceEnter();
        TransactionsFragment frag;
        frag = new TransactionsFragment();

        return frag;
    }


    /**
     * Any call switches to the DhobiMenuFragment and returns true.
     */
    @Override
    public boolean hasData() {
        AppUtils.Logger.traceEnter();
        MainActivity.getInstance().showFragment(new DhobiMenuFragment());
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppUtils.Logger.debug("savedInstanceState  = " + savedInstanceState);

        rootView = inflater.inflate(R.layout.dhobi_transactions, container, false);
        // A null or empty cursor shows the empty view and hides the list container. The same test
        // in onActivityCreated decides whether a list is attached, so the two stay consistent.
        if ((cursor == null) || (cursor.getCount() == 0)) {

            AppUtils.Logger.info("Cursor is NULL");

            rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.transactions_list).setVisibility(View.GONE);

        } else {

            AppUtils.Logger.info("NumTransactions = " + cursor.getCount());

            rootView.findViewById(R.id.empty).setVisibility(View.GONE);
            rootView.findViewById(R.id.transactions_list).setVisibility(View.VISIBLE);

        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppUtils.Logger.traceEnter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        AppUtils.Logger.traceEnter();

        boolean retStatus = false;

        switch (item.getItemId()) {

            // The Up button goes back to the DhobiMenuFragment; other ids are logged and passed to
            // the superclass.
            case android.R.id.home:
                AppUtils.Logger.info("Up button clicked");
                MainActivity.getInstance().showFragment(new DhobiMenuFragment());
                retStatus = true;
                break;

            default:
                AppUtils.Logger.wtf("Unknown button " + item.getItemId() + " clicked ");
                retStatus =  super.onOptionsItemSelected(item);
        }

        return retStatus;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppUtils.Logger.debug("SavedInstanceState = " + savedInstanceState);
        super.onCreate(savedInstanceState);

        adapter = null;
        rootView = null;
        // Queried once per fragment instance, so the rows do not change until a new fragment is
        // created; onResume only asks the adapter to redraw.
        cursor = App.getDatabase().queryTransactions();
        // Each instance gets its own ListFragment to host the rows, added into the list container
        // in onActivityCreated.
        listFragment = new android.support.v4.app.ListFragment();

        // Without this, onOptionsItemSelected would not receive the Up button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        AppUtils.Logger.debug("savedInstanceState = " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        android.support.v7.app.ActionBar ab;
        ab = ((MainActivity) getActivity()).getSupportActionBar();
        if (ab != null) {

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.dhobi_transactions);
        }

        ((MainActivity) getActivity()).setCurrentFragment(this);

        if ((cursor != null) && (cursor.getCount() != 0)) {

            adapter = new TransactionCursorAdapter(getActivity(), cursor, 0);
            listFragment.setListAdapter(adapter);

            android.support.v4.app.FragmentTransaction fragTrans;

            // Replaces whatever occupies the list container, which must already exist in the view
            // inflated by onCreateView.
            fragTrans = getActivity().getSupportFragmentManager().beginTransaction();
            fragTrans.replace(R.id.transactions_list, listFragment);
            fragTrans.commit();

        }
    }

    @Override
    public void onResume() {
        AppUtils.Logger.traceEnter();
        super.onResume();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroy() {
        AppUtils.Logger.traceEnter();
        super.onDestroy();

        // The cursor is closed only here, because the adapter reads from it for as long as the
        // fragment lives.
        if (cursor != null) {
            cursor.close();
        }
    }
}
