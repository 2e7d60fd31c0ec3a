package com.zallelin.laundrytracker;

import android.app.Application;
import android.content.Context;

/**
 * Opens the database when the app starts and stocks the default items on the first start, while
 * the Items table is still empty.
 */
public class App extends Application {
    private static App instance;
    private static TransactionDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        database = new TransactionDatabase(this).open();

        if (database.getItemCount() == 0) {
            AppUtils.Logger.info("First start, adding the default items");
            database.insertDefaultItems();
        }
    }

    public static Context getContext() {
        return instance;
    }

    public static App getInstance() {
        return instance;
    }

    public static TransactionDatabase getDatabase() {
        return database;
    }
}
