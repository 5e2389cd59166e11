// Stand-in for Google+ PlusOneButton (play-services-plus), which is not available here. A plain
// grey box with the text "+1"; it does nothing.
package com.google.android.gms.plus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PlusOneButton extends TextView {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
    }

    public void initialize(String url, int activityRequestCode) {
    }
}
