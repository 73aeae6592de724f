/*
 * Lets the user pick a frame style from a horizontal strip of rendered previews and applies it
 * only when OK is pressed. The starting index comes from setArguments or, after recreation, from
 * the saved state. onClick moves the single highlight from item to item. Capture draws the
 * previews between a begin call and an end call, and the strip is scrolled once after layout so
 * the chosen style is in view.
 */
package com.ralrarex.vintcam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrarex.lib.Capture;

import java.util.ArrayList;
import java.util.List;

public class FrameStyleDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Side length in pixels of each square preview bitmap, also used as the per-item step when
     * scrolling.
     */
    static int framePreviewSize = 96 * 2;

    /**
     * Item views indexed by style number, so a tag value maps straight to its view.
     */
    List<View> styleViews;

    int selectedStyle;

    @Override
    public void onClick(View v) {
        // Clears the old highlight before moving it, so only one item stays selected.
        styleViews.get(selectedStyle).setSelected(false);
        selectedStyle = (int) v.getTag();
        styleViews.get(selectedStyle).setSelected(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedStyle = savedInstanceState.getInt("style");
        }
        final CamActivity activity = (CamActivity) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources res = activity.getResources();
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.frame_dialog, null);
        // Every getFramePreview call here falls between this call and endFramePreviews; the return
        // value is the number of styles to show.
        int styles = Capture.beginFramePreviews(framePreviewSize);
        LinearLayout stylesLayout = (LinearLayout) layout.findViewById(R.id.frame_styles);
        styleViews = new ArrayList<>();
        for (int i = 0; i < styles; i++) {
            View item = inflater.inflate(R.layout.frame_style_item, stylesLayout, false);
            Bitmap preview = Bitmap.createBitmap(framePreviewSize, framePreviewSize, Bitmap.Config.ARGB_8888);
            Capture.getFramePreview(i, preview);
            ((ImageView) item.findViewById(R.id.frame_style_image)).setImageBitmap(preview);
            item.setOnClickListener(this);
            item.setTag(i);
            if (i == selectedStyle) item.setSelected(true);
            styleViews.add(item);
            stylesLayout.addView(item);
        }
        Capture.endFramePreviews();
        final HorizontalScrollView scrollView = (HorizontalScrollView) layout.findViewById(R.id.frame_styles_container);
        final ViewTreeObserver observer = scrollView.getViewTreeObserver();
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Puts the item before the selection at the left edge: style 3 gives (3-1)*192
                    // = 384, while style 0 gives max(-192, 0) = 0.
                    scrollView.scrollTo(Math.max((selectedStyle - 1) * framePreviewSize, 0), 0);
                    // Removes itself so the scroll runs only on the first layout pass and later
                    // layouts do not reset the position.
                    scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
        builder.setView(layout)
                .setPositiveButton(res.getText(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog any other way leaves the activity's frame style
                        // unchanged.
                        activity.setFrameStyle(selectedStyle);
                    }
                });
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("style", selectedStyle);
    }

    @Override
    public void setArguments(Bundle args) {
        selectedStyle = args.getInt("style");
    }
}
