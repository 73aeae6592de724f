/*
 * Reads the two string extras, decodes the preview file into the image view and shows the full
 * path as text. Both extras must be present. If the preview file cannot be read, the image stays
 * empty, because decodeFile then returns null.
 */
package com.ralrarex.vintcam;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the picture just saved, from the preview image and file path that CamActivity puts in the
 * extras.
 */
public class SavedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.saved);
        Bundle extras = getIntent().getExtras();
        ((ImageView) findViewById(R.id.saved_image))
                .setImageBitmap(BitmapFactory.decodeFile(extras.getString("previewPath")));
        ((TextView) findViewById(R.id.saved_path)).setText(extras.getString("fullPath"));
    }
}
