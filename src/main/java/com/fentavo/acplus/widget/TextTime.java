package com.fentavo.acplus.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fentavo.acplus.GeneralPreferences;

import java.util.Calendar;

/**
 * Shows an hour and minute in the app's own 12/24-hour setting. In 12-hour mode the AM/PM marker
 * follows the digits at a smaller size.
 */
public class TextTime extends TextView {

    private final static String M12 = "h:mm";
    private final static String M24 = "kk:mm";

    private static final float AM_PM_PROPORTION = 0.45f;

    public TextTime(Context context) {
        this(context, null);
    }

    public TextTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The format is chosen on every call, so rebinding a row after the setting changes is enough
     * to redraw it.
     *
     * @param hourOfDay 0 to 23
     */
    public void setTime(int hourOfDay, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        if (GeneralPreferences.is24HourFormat(getContext())) {
            setText(DateFormat.format(M24, c));
            return;
        }
        String time = DateFormat.format(M12, c).toString();
        SpannableString text = new SpannableString(time + " " + DateFormat.format("aa", c));
        text.setSpan(new RelativeSizeSpan(AM_PM_PROPORTION), time.length(), text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
    }
}
