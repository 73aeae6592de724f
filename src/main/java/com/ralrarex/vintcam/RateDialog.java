/*
 * Asks the user to rate the app and records the chosen answer through activity.logButton before
 * acting on it. OK opens the store page through the activity, the never choice also turns off
 * future prompts, and not now only logs. Because the dialog is cancelable, closing it with back or
 * an outside tap runs none of these handlers.
 */
package com.ralrarex.vintcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * A dialog that prompts the user to rate the app.
 */
public class RateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host must be a CamActivity, which supplies logging, the store page and the prompt
        // switch.
        final CamActivity activity = (CamActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources res = activity.getResources();
        builder
                .setMessage(res.getString(R.string.help_rate))
                .setCancelable(true)
                .setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.logButton("rate_yes");
                        activity.openMarketPage();
                    }
                })
                .setNeutralButton(res.getString(R.string.never), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.logButton("rate_never");
                        activity.disableRatePrompt();
                    }
                })
                .setNegativeButton(res.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.logButton("rate_no");
                    }
                });
        return builder.create();
    }
}
