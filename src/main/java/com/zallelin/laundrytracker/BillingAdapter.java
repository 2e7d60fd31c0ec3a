package com.zallelin.laundrytracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Offers the premium upgrade. Upgrade sends the purchase broadcast, which the store's billing
 * answers; that billing is not part of this app, so here nothing answers and premium stays off.
 */
public class BillingAdapter {

    public static void showPremiumUpgradeMessage(final Context context, int messageId) {
        AppUtils.Logger.traceEnter();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setCancelable(true)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.Logger.info("Upgrade clicked");
                        context.sendBroadcast(new Intent(BillingConstants.purchasePremiumAction));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        AppUtils.setDialogFont(dialog, false);
    }
}
