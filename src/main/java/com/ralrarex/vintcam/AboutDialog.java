package com.ralrarex.vintcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

public class AboutDialog extends DialogFragment {

    /**
     * Hands the URL to the system as a view intent, so whichever app handles the link opens it.
     * The fragment must be attached for startActivity to work.
     */
    void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the host activity is a CamActivity; any other host fails this cast.
        final CamActivity activity = (CamActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources res = activity.getResources();
        builder.setMessage(String.format("%s\n%s", res.getString(R.string.app_name),
                res.getString(R.string.copyright )))
                .setCancelable(true)
                .setNeutralButton(res.getString(R.string.privacy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(res.getString(R.string.url_privacy));
                    }
                })
                .setNegativeButton(res.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nop
                    }
                });
        return builder.create();
    }
}
