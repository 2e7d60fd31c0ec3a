/*
 * Builds billing intent action names by adding fixed suffixes to the app's package name, read from
 * App's context when the class loads.
 */
package com.zallelin.laundrytracker;

public class BillingConstants {

    public static final String packageName = App.getContext().getPackageName();
    public static final String purchasePremiumAction = packageName + ".BILLING_ACTION_PURCHASE_PREMIUM";
    public static final String querySubscriptionStatusAction = packageName + ".BILLING_ACTION_QUERY_SUBSCRIPTION_STATUS";

}
