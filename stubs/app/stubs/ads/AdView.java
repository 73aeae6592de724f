/*
 * Stand-in for the ad service's banner view, which can't be had here: no network and no ads; it
 * shows a plain "Ad" box and keeps whether its request was non-personalised.
 */
package stubs.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public boolean nonPersonalized;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(boolean nonPersonalized) {
        this.nonPersonalized = nonPersonalized;
    }

    public void destroy() {
        setText(null);
    }
}
