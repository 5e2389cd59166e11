// Stand-in for Google Mobile Ads' AdView (play-services-ads), which is not available here. A
// plain grey box with the word "Ad"; it loads and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
