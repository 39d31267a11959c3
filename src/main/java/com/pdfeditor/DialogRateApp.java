/*
 * Shows a store-rating prompt and remembers whether the user accepted it, in a private preferences
 * file named "rate". isShowRate stays true until the "rated" flag is written, and only the Rate
 * button writes it. "Later" just closes the dialog, so callers may show the prompt again.
 */
package com.pdfeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.advasoft.photoeditor.commerce.Market;

public class DialogRateApp
{
    private static SharedPreferences getPreferences(Context aContext) {
        return aContext.getSharedPreferences("rate", Context.MODE_PRIVATE);
    }

    public static boolean isShowRate(Context aContext) {
        return !getPreferences(aContext).getBoolean("rated", false);
    }

    public static void showRateBackPressed(final Activity aActivity) {
        new AlertDialog.Builder(aActivity)
                .setMessage("Do you like the app? Rate it in the store.")
                .setPositiveButton("Rate", (aDialog, aWhich) -> {
                    // The flag is committed synchronously before the store page opens, so it is
                    // already stored when the activity loses focus to the store.
                    getPreferences(aActivity).edit().putBoolean("rated", true).commit();
                    Uri page = Uri.parse(Market.get().getAppPage(aActivity.getPackageName()));
                    aActivity.startActivity(new Intent(Intent.ACTION_VIEW, page));
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
