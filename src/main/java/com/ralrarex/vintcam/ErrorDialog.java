/*
 * Builds an alert with one button, choosing its message from the "error" code in the fragment's
 * arguments. The host must be a CamActivity and the arguments must be set.
 */
package com.ralrarex.vintcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Tells the user why no picture can be taken, from the "error" code in the arguments.
 */
public class ErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final CamActivity activity = (CamActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources res = activity.getResources();
        // -3 storage not writable, -2 low space, -10 the camera fails to open
        int error = getArguments().getInt("error");
        // Any code other than -3 or -2, such as -10 or a code not listed at all, falls through to
        // the camera error message.
        int message = error == -3 ? R.string.msg_storage_error
                : error == -2 ? R.string.msg_low_space : R.string.msg_camera_error;
        builder.setMessage(res.getString(message))
                .setPositiveButton(res.getString(R.string.ok), null);
        return builder.create();
    }
}
