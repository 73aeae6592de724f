/*
 * Shows a progress message while an image is saved; the host activity must be a CamActivity.
 */
package com.ralrarex.vintcam;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * A simple, non-cancelable progress dialog shown while saving an image.
 */
public class SavingDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CamActivity activity = (CamActivity) getActivity();
        final Resources res = activity.getResources();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(res.getString(R.string.msg_saving));
        // With cancel disabled the user cannot dismiss it, so whatever code showed it has to close
        // it.
        dialog.setCancelable(false);
        return dialog;
    }
}
