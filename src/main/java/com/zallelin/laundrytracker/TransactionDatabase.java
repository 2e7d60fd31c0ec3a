package com.zallelin.laundrytracker;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.Pair;

import com.zallelin.laundrytracker.AppUtils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class implements the simple database interface for storage of transactions.
 *
 * There are three tables in this database: Items, Transactions and TransactionItems.
 * The query/insert/update APIs basically provide wrappers to the underlying database tables.
 *
 * Items:
 *  - Master list of various item types and corresponding default rates.
 *  - Attribs: _id, name, rate
 *
 * Transactions:
 *  - List of transactions.
 *  - Attribs: _id, timestamp, status
 *
 *  TransactionItems:
 *  - List of items corresponding to a specific transaction.
 *  - Attribs: _id, trans_id, name, count, rcvd_count, rate
 *
 *  @see TransactionsTable
 *  @see TransactionItemsTable
 *
 */
public class TransactionDatabase
{
	public enum TransactionStatus
	{
		PENDING,
		PARTIAL_RECEIVED,
		RECEIVED
	}

	/**
	 * One format object is shared by every instance, and its output is stored as timestamp text.
	 * BETWEEN and ORDER BY compare that text character by character. That ordering matches time
	 * order because every field has a fixed width, but only while all stored stamps carry the same
	 * zone offset.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
																		   Locale.US);
	
	private final Context context;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;

	public TransactionDatabase(final Context currContext)
	{
		Logger.traceEnter();

		this.context = currContext;
		// This changes the time zone of the static formatter. Every TransactionDatabase instance,
		// and every stamp written after this call, uses the zone current at construction.
		dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
	}

	/**
	 * This class represents the Items Table.
	 *
	 * It stores information about the various types of items, the associated rate and a
	 * unique primary key.
	 */
	private static class ItemsTable
	{
		public static final String TABLE_NAME = "Items";

		public static final String KEY_ROWID = "_id";
		public static final String KEY_NAME = "name";
		public static final String KEY_RATE = "rate";

		/**
		 * Names are unique regardless of case. Inserting "shirt" when "Shirt" exists fails, and
		 * insert returns -1. The column itself keeps the default collation, so WHERE name= matches
		 * are exact-case.
		 */
		public static final String DATABASE_PRE_CREATE =
			"CREATE TABLE if not exists " + TABLE_NAME +
			" (" +
			KEY_ROWID + " integer PRIMARY KEY autoincrement, " +
			KEY_NAME + " text not null, " +
			KEY_RATE + " real, " +
			"UNIQUE (" + KEY_NAME + " COLLATE NOCASE)" +
			");";
	}

	/**
	 * This class represents the Transaction Table.
	 *
	 * It stores information about an individual transaction for which we maintain an entry in
	 * the database. Each transaction has a key (its start date and time), a unique primary key and
	 * associated status.
	 * 
	 */
	public static class TransactionsTable
	{
		public static final String TABLE_NAME = "Transactions";

		public static final String KEY_ROWID = "_id";
		public static final String KEY_TS = "timestamp";
        public static final String KEY_STATUS = "status";
		
		/**
		 * Status is stored as the enum constant's name, such as PENDING. Queries compare against
		 * those same strings.
		 */
		public static final String DATABASE_PRE_CREATE =
			"CREATE TABLE if not exists " + TABLE_NAME +
			" (" +
			KEY_ROWID + " integer PRIMARY KEY autoincrement, " +
			KEY_TS + " text not null, " + 
			KEY_STATUS + " text not null" +
			");";
	}

	/**
	 * This class represents the Transaction Items Table.
	 *
	 * It maintains the list of items which were included in a particular transaction, the count
	 * and rate used. By using the rate specific to the transaction, we make it possible to update
	 * the default rate in the master item list. Similarly, the total count and received count
	 * allows us to keep track of partially received transactions.
	 */
	private static class TransactionItemsTable
	{
		public static final String TABLE_NAME = "TransactionItems";

		public static final String KEY_ROWID = "_id";
		public static final String KEY_TRANS_ID = "trans_id";
		public static final String KEY_NAME = ItemsTable.KEY_NAME;
		public static final String KEY_COUNT = "count";
		public static final String KEY_RCVD_COUNT = "rcvd_count";
		public static final String KEY_RATE = ItemsTable.KEY_RATE;

		/**
		 * trans_id is not declared as a foreign key. Deleting a transaction leaves its rows here
		 * until deleteTransactionItems is called. "unsigned" is not enforced by SQLite, so the
		 * counts accept negative values.
		 */
		public static final String DATABASE_PRE_CREATE =
			"CREATE TABLE if not exists " + TABLE_NAME +
			" (" +
			KEY_ROWID + " integer PRIMARY KEY autoincrement, " +
			KEY_TRANS_ID + " integer, " + 
			KEY_NAME + " text not null, " +
			KEY_COUNT + " unsigned integer, " +
			KEY_RCVD_COUNT + " unsigned integer, " +
			KEY_RATE + " real" +
			");";
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * Raising this number runs onUpgrade on existing installs, and onUpgrade drops every table
		 * and its data.
		 */
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_NAME = "Dhobi";

		/**
		 * Constructor
		 *
		 * @param context The Context within which to work
		 */
		DatabaseHelper(final Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db)
		{
			Logger.traceEnter();

			Logger.info(ItemsTable.DATABASE_PRE_CREATE);
			Logger.info(TransactionsTable.DATABASE_PRE_CREATE);
			Logger.info(TransactionItemsTable.DATABASE_PRE_CREATE);
			
			db.execSQL(ItemsTable.DATABASE_PRE_CREATE);
			db.execSQL(TransactionsTable.DATABASE_PRE_CREATE);
			db.execSQL(TransactionItemsTable.DATABASE_PRE_CREATE);
		}

		/**
		 * {@inheritDoc}.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
		{
			Logger.debug("Upgrading database from version " + oldVersion + " to " + newVersion +
						 ", which will destroy all old data");

			// All three tables are dropped and recreated empty. Nothing is migrated.
			db.execSQL("DROP TABLE IF EXISTS " + ItemsTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TransactionsTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TransactionItemsTable.TABLE_NAME);
			
			onCreate(db);
		}
	}

    /**
     * This method updates the item rate in the database.
     *
     * @param name The item name
     * @param rate The new rate
     */
    public void updateItemRate(final String name, final double rate)
    {
        // The rate goes in as Java's text form of the double, and the name is quoted by
        // sqlEscapeString. String.valueOf turns a null name into the text "null", which then
        // matches an item literally named null.
        String query = "UPDATE " + ItemsTable.TABLE_NAME +
                       " SET " + ItemsTable.KEY_RATE + "=" + rate +
                       " WHERE " + ItemsTable.KEY_NAME + "=" +
                       DatabaseUtils.sqlEscapeString(String.valueOf(name)) + ";";


        Logger.debug("Query = " + query);
        // rawQuery runs the statement only when the cursor is first moved. The moveToFirst call is
        // what actually applies the UPDATE.
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

	/**
	 * Create and insert an item entry for a transaction, with nothing received yet.
	 *
	 * @param transId Transaction ID which owns this item.
	 * @param name Item name
     * @param quantity The item count
     * @param rate Item rate
	 *
	 * @return row ID of inserted row, -1 if an error occurred.
	 */
	public long insertTransactionItem(final long transId, final String name, final int quantity,
									  final double rate)
	{
		Logger.debug("TransId = " + transId + ", Name = " + name + ", Count = " + quantity + ", " +
					 "Rate = " + rate);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(TransactionItemsTable.KEY_TRANS_ID, transId);
		initialValues.put(TransactionItemsTable.KEY_NAME, name);
		initialValues.put(TransactionItemsTable.KEY_COUNT, quantity);
		// New items start with nothing received. Totals and status are derived from this column
		// later.
		initialValues.put(TransactionItemsTable.KEY_RCVD_COUNT, 0);
		initialValues.put(TransactionItemsTable.KEY_RATE, rate);

		long retVal = database.insert(TransactionItemsTable.TABLE_NAME, null, initialValues);
		Logger.trace("RetVal = " + retVal);

		return retVal;
	}

    /**
     * This inserts an entry in the Items table with the given rate.
     *
     * @param name The item name
     * @param rate The item rate
     *
     * @return row ID of inserted row, -1 if an error occurred.
     */
    public long insertItem(final String name, final double rate)
    {
        Logger.debug("Name = " + name + ", Rate = " + rate);

        ContentValues initialValues = new ContentValues();
        initialValues.put(ItemsTable.KEY_NAME, name);
        initialValues.put(ItemsTable.KEY_RATE, rate);

        // Returns -1 when the name already exists in any letter case, because of the NOCASE unique
        // constraint.
        long retVal = database.insert(ItemsTable.TABLE_NAME, null, initialValues);
        Logger.trace("RetVal = " + retVal);

        return retVal;
    }
	/**
	 * Create and insert a transaction with the given status.
	 *
	 * @param ts Timestamp of the transaction.
	 * @param status Status of the transaction.
	 *
	 * @return row ID of inserted row, -1 if an error occurred.
	 */
	public long insertTransaction(final String ts, TransactionStatus status)
	{
		Logger.debug("Timestamp = " + ts);

		ContentValues initialValues = new ContentValues();
		initialValues.put(TransactionsTable.KEY_TS, ts);
        initialValues.put(TransactionsTable.KEY_STATUS, status.name());

		long retVal = database.insert(TransactionsTable.TABLE_NAME, null, initialValues);
		Logger.trace("RetVal = " + retVal);

		return retVal;
	}

    public Cursor queryTransactionItems(final int transId)
    {
        Logger.traceEnter();

        // An empty column array makes the query select every column. The cursor is left on its
        // first row, and the caller must close it.
        Cursor cursor = database.query(true, TransactionItemsTable.TABLE_NAME, new String[] {},
                TransactionItemsTable.KEY_TRANS_ID + " = " + transId,
                null, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();
        
        return cursor;
    }

    /**
     * Returns items joined with their transaction whose stamp falls inclusively between the two
     * formatted dates. Both tables contribute an _id column. Returns null rather than an empty
     * cursor when nothing matches.
     */
    public Cursor queryTransactionItemsBetweenDates(Date startDate, Date endDate)
    {
        String startDateStr = dateFormat.format(startDate);
        String endDateStr = dateFormat.format(endDate);

        String query = "SELECT * FROM " + TransactionItemsTable.TABLE_NAME +
                " a " +
                "INNER JOIN " + TransactionsTable.TABLE_NAME + " b " +
                "ON a." + TransactionItemsTable.KEY_TRANS_ID + "=b." + TransactionsTable.KEY_ROWID +
                " AND " +
                "b." + TransactionsTable.KEY_TS + " BETWEEN ? AND ?";
        
        Logger.debug("StartDate = " + startDateStr + ", EndDate = " + endDateStr +
                ", Query = " + query);

        Cursor c = database.rawQuery(query, new String[]{startDateStr, endDateStr});
        if (c == null || !c.moveToFirst())
        {
            if (c != null)
            {
                c.close();
            }
            c = null;
        }

        return c;
    }
	/**
	 * Open a handle to database for read/write access.
	 */
	public TransactionDatabase open()
	{
		Logger.traceEnter();

		// Opening creates a new helper each time. getWritableDatabase runs onCreate on first use,
		// or onUpgrade after a version change.
		dbHelper = new DatabaseHelper(this.context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

    /**
     * Enum toString is not overridden here, so this writes the same text as status.name() in
     * insertTransaction.
     */
    public void updateTransactionStatus(final int transId, final TransactionStatus status)
    {
        String query = "UPDATE " +
                TransactionsTable.TABLE_NAME +
                " SET " +
                TransactionsTable.KEY_STATUS + "='" + status +
                "' WHERE " +
                TransactionsTable.KEY_ROWID + "=" + transId;


        Logger.debug("Query = " + query);
        // The moveToFirst below forces the UPDATE to execute.
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Removes every row in this transaction with exactly this name, not just one.
     */
    public void deleteTransactionItem(final int transId, final String name)
    {
        String query = "DELETE " +
                "FROM " +
                TransactionItemsTable.TABLE_NAME +
                " WHERE " +
                TransactionItemsTable.KEY_TRANS_ID + "=" + transId +
                " AND " +
                TransactionItemsTable.KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)) +
                ";";


        Logger.debug("Query = " + query);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
     * Nothing here checks rcvdCount against count. A received count above the item count would
     * push received totals past the full totals.
     */
    public void updateReceivedCount(final int transId, final String name, final int rcvdCount)
    {
        String query = "UPDATE " +
                        TransactionItemsTable.TABLE_NAME +
                        " SET " +
                        TransactionItemsTable.KEY_RCVD_COUNT + "=" + rcvdCount +
                        " WHERE " +
                        TransactionItemsTable.KEY_TRANS_ID + "=" + transId +
                        " AND " +
                        TransactionItemsTable.KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)) +
                        ";";


        Logger.debug("Query = " + query);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public void updateItemCounts(final int transId, final String name, final int count,
                                 final int rcvdCount)
    {
        String query = "UPDATE " +
                TransactionItemsTable.TABLE_NAME +
                " SET " +
                TransactionItemsTable.KEY_COUNT + "=" + count +
                ", " +
                TransactionItemsTable.KEY_RCVD_COUNT + "=" + rcvdCount +
                " WHERE " +
                TransactionItemsTable.KEY_TRANS_ID + "=" + transId +
                " AND " +
                TransactionItemsTable.KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)) +
                ";";


        Logger.debug("Query = " + query);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    /**
	 * Delete transaction with the given rowId.
	 *
	 * @param rowId ID of transaction to delete.
	 */
	public void deleteTransaction(final long rowId)
	{
		Logger.traceEnter();

		// Only the transaction row is removed; its items stay until deleteTransactionItems runs.
		database.delete(TransactionsTable.TABLE_NAME,
                TransactionsTable.KEY_ROWID + "=" + rowId,
                null);
	}

    /** Delete Item with the given name.
     *
     * This item is removed only from the master item list, any items associated with a
     * transaction are retained.
     *
     * @param name Name of item to delete.
     */
    public void deleteItem(final String name)
    {
        String query = "DELETE " +
                "FROM " +
                ItemsTable.TABLE_NAME +
                " WHERE " +
                ItemsTable.KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name)) +
                ";";


        Logger.debug("Query = " + query);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public Cursor queryTransactionsBetweenDates(Date startDate, Date endDate)
    {
        String startDateStr = dateFormat.format(startDate);
        String endDateStr = dateFormat.format(endDate);

        // SQLite identifiers are case-insensitive, so TIMESTAMP refers to the timestamp column.
        // Oldest stamps come first. Returns null when no transaction falls in the range.
        String query = "SELECT * FROM " + TransactionsTable.TABLE_NAME +
                " a " +
                "WHERE " +
                "a." + TransactionsTable.KEY_TS + " BETWEEN ? AND ?" +
                " ORDER BY TIMESTAMP ASC";
        
        Logger.debug("StartDate = " + startDateStr + ", EndDate = " + endDateStr +
                ", Query = " + query);

        Cursor c = database.rawQuery(query, new String[]{startDateStr, endDateStr});

        if (c == null || !c.moveToFirst())
        {
            c = null;
        }
        else
        {
            c.moveToFirst();
        }

        return c;
    }
	/**
	 * Query the Items table and return the list of items.
	 *
	 * @return Cursor listing the entries
	 */
	public Cursor queryItems()
	{
		Logger.traceEnter();

		// The cursor is left on its first row, and the caller owns and closes it.
		Cursor cursor = database.query(ItemsTable.TABLE_NAME,
									   new String[] {ItemsTable.KEY_ROWID, ItemsTable.KEY_NAME,
													 ItemsTable.KEY_RATE},
									   null, null, null, null, null);
		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}


    public void insertDefaultItems()
    {
        Logger.traceEnter();

        // Names come from the app's string resources, so they follow the current locale. Every
        // item starts at rate 3. Any name that clashes case-insensitively with an existing one is
        // rejected, and its -1 result is ignored.
        Resources res = App.getContext().getResources();

        insertItem(res.getString(R.string.Shirt), 3);
        insertItem(res.getString(R.string.Tee), 3);
        insertItem(res.getString(R.string.Trouser), 3);
        insertItem(res.getString(R.string.Jeans), 3);
        insertItem(res.getString(R.string.Shorts), 3);
        insertItem(res.getString(R.string.Saree), 3);
        insertItem(res.getString(R.string.Suit), 3);
        insertItem(res.getString(R.string.Sweater), 3);
        insertItem(res.getString(R.string.Jacket), 3);
        insertItem(res.getString(R.string.Bedsheet), 3);
        insertItem(res.getString(R.string.Curtain), 3);
        insertItem(res.getString(R.string.Others), 3);
    }
	/**
	 * Query the Transactions table and return the cursor.
	 *
	 * @return Cursor listing the entries
	 */
	public Cursor queryTransactions()
	{
		Logger.traceEnter();
		
		// Newest transactions come first, ordered by stamp text.
		Cursor cursor = database.query(true,
				TransactionsTable.TABLE_NAME,
				new String[]
				{
						TransactionsTable.KEY_ROWID, TransactionsTable.KEY_TS, TransactionsTable.KEY_STATUS
				},
				null, null, null, null, TransactionsTable.KEY_TS + " DESC", null);
		if (cursor != null)
		{
			cursor.moveToFirst();
		}

		return cursor;
	}

    /**
     * Query the Transactions table and return the cursor.
     *
     * @return Cursor listing the entries
     */
    public Cursor queryTransaction(final int transId)
    {
        String query = "SELECT * FROM " +
                       TransactionsTable.TABLE_NAME + " a " +
                       "WHERE a." + TransactionsTable.KEY_ROWID + "=" + transId;

        Logger.debug("Query = " + query);
        Cursor c = database.rawQuery(query, null);

        // Returns null instead of an empty cursor when no row has this ID.
        if (c == null || !c.moveToFirst())
        {
            c = null;
        }

        return c;
    }

    /**
     * Query the Transactions table and return the cursor pointing to pending transactions
     *
     * @return Cursor listing the entries
     */
    public Cursor queryPendingTransactions()
    {
        Logger.traceEnter();

        // "Pending" here means any status other than RECEIVED, so it includes PARTIAL_RECEIVED.
        // The oldest transactions come first.
        Cursor cursor = database.query(true,
                TransactionsTable.TABLE_NAME,
                new String[]
                        {
                                TransactionsTable.KEY_ROWID, TransactionsTable.KEY_TS,
                                TransactionsTable.KEY_STATUS
                        },
                TransactionsTable.KEY_STATUS + " != '" + TransactionStatus.RECEIVED + "'", null, null, null,
                TransactionsTable.KEY_TS + " ASC", null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Returns the number of entries in the Items table.
     */
    public int getItemCount()
    {
        Logger.traceEnter();

        int itemCount;

        // COUNT(*) always yields exactly one row, even for an empty table.
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + ItemsTable.TABLE_NAME + ";", null);
        cursor.moveToFirst();
        itemCount = cursor.getInt(0);
        cursor.close();

        Logger.trace("Number of Items = " + itemCount);

        return itemCount;
    }

    /**
	 * Returns the total count and the total received count for a particular transaction
	 *
	 * @return A pair of the two numbers
	 */
	public Pair<Integer, Integer> getCountTotals(final int transId)
	{
		Pair<Integer, Integer> retVal;
		
		// SUM over a transaction with no items yields NULL, which getInt reads as 0. Items with
		// counts 5 and 3, of which 2 and 3 were received, give (8, 5).
		String query = "SELECT SUM(" + TransactionItemsTable.KEY_COUNT + ")as TotalCount, " +
					   "SUM(" + TransactionItemsTable.KEY_RCVD_COUNT + ")as " +
					   "TotalRcvdCount " +
						" FROM " + TransactionItemsTable.TABLE_NAME +
					   " WHERE " + TransactionItemsTable.KEY_TRANS_ID + "=" + transId;

		Logger.debug("Query = " + query);
		Cursor c = database.rawQuery(query, null);
		c.moveToFirst();
		retVal = new Pair<>(c.getInt(0), c.getInt(1));
		c.close();

		Logger.trace("Total count = " + Integer.toString(retVal.first) + ", Received count = " +
					 Integer.toString(retVal.second));
		
		return retVal;
	}

    /**
     * Returns the total amount and the total received amount for a particular transaction
     *
     * @return A pair of the two numbers
     */
    public Pair<Double, Double> getAmountTotals(final long transId)
    {
        Pair<Double, Double> retVal;

        // Each row contributes count×rate and rcvd_count×rate. For 4 items at 3.0 with 2 received,
        // the result is (12.0, 6.0).
        String query = "SELECT SUM(" + TransactionItemsTable.KEY_COUNT + "*" + TransactionItemsTable.KEY_RATE + ")" +
                        "as TotalAmount, " +
                        "SUM(" + TransactionItemsTable.KEY_RCVD_COUNT + "*" + TransactionItemsTable.KEY_RATE + ")" +
                        "as TotalRcvdAmount " +
                        " FROM " + TransactionItemsTable.TABLE_NAME +
                        " WHERE " + TransactionItemsTable.KEY_TRANS_ID + "=" + transId;

        Logger.debug("Query = " + query);
        Cursor c = database.rawQuery(query, null);
        c.moveToFirst();
        retVal = new Pair<>(c.getDouble(0), c.getDouble(1));
        c.close();

        Logger.trace("Total amount = " + retVal.first + ", Received amount = " + retVal.second);

        return retVal;
    }

    /**
     * Sets every item of the transaction as fully received, copying count into rcvd_count.
     * Transaction status is not changed here.
     */
    public void markAllReceived(final int transId)
    {
        String query = "UPDATE " +
                TransactionItemsTable.TABLE_NAME +
                " SET " +
                TransactionItemsTable.KEY_RCVD_COUNT + "=" + TransactionItemsTable.KEY_COUNT +
                " WHERE " +
                TransactionItemsTable.KEY_TRANS_ID + "=" + transId +
                ";";


        Logger.debug("Query = " + query);
        Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        cursor.close();
    }

    public void deleteTransactionItems(final long transId)
    {
        Logger.traceEnter();

        // Removes all items of the transaction. The transaction row itself stays.
        database.delete(TransactionItemsTable.TABLE_NAME,
                TransactionItemsTable.KEY_TRANS_ID + "=" + transId,
                null);
    }
}
