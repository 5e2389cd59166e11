package com.fentavo.acplus.alarm;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentavo.acplus.alarm.AlarmLoader.AlarmInfo;
import com.fentavo.acplus.theme.CalendarTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One day of a CalendarView page: the date on top, then one line per alarm and history of the
 * day, coloured by enabled, disabled or history. A touch marks the day as pressed and is left to
 * the CalendarView, which handles taps, long presses and swipes.
 */
public class DayView extends LinearLayout {
    private final CalendarTheme mCalendarTheme;
    private final TextView mDateText;
    private CalendarView mParent;
    private Time mDate;

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mCalendarTheme = ThemeUtils.getCurrentThemeFactory(context).getCalendarTheme();
        mDateText = new TextView(context);
        mDateText.setGravity(Gravity.CENTER);
        addView(mDateText);
    }

    /**
     * Shows the date; the alarms of the previous date are cleared until updateAlarms.
     * isShowTimeText is true only for the first day of the page, which alone names the month.
     */
    public void updateWeekDayView(Time date, CalendarView parent, boolean isPast, boolean isShowTimeText) {
        mParent = parent;
        mDate = new Time(date);
        mDate.hour = 0;
        mDate.minute = 0;
        mDate.second = 0;
        mDate.normalize(true);
        String day = isShowTimeText ? DateUtils.formatDateTime(getContext(), getDateTime(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH) : Integer.toString(mDate.monthDay);
        mDateText.setText(DateUtils.formatDateTime(getContext(), getDateTime(), DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_WEEKDAY) + "\n" + day);
        mDateText.setTextColor(getResources().getColor(isPast ? mCalendarTheme.getDisableItemColorId()
                : mCalendarTheme.getDayNumberColorId()));
        updateAlarms(null);
        updateBackgroundColor();
    }

    /**
     * The midnight that starts this day.
     */
    public long getDateTime() {
        return mDate.toMillis(true);
    }

    /**
     * The key of this day in the maps of AlarmLoader.
     */
    public String getDateStr() {
        return Utils.getDateFormat().format(new Date(getDateTime()));
    }

    public void updateAlarms(List<AlarmInfo> alarmInfos) {
        removeViews(1, getChildCount() - 1);
        if (alarmInfos == null) {
            return;
        }
        Calendar time = Calendar.getInstance();
        for (AlarmInfo info : alarmInfos) {
            String label;
            int colorId;
            if (info.isHistory()) {
                time.setTimeInMillis(info.getHistory().time);
                label = info.getHistory().label;
                colorId = mCalendarTheme.getHistoryItemColorId();
            } else {
                AlarmInstance instance = info.getInstance();
                if (instance != null) {
                    time.set(Calendar.HOUR_OF_DAY, instance.hour);
                    time.set(Calendar.MINUTE, instance.minutes);
                    label = instance.getLabelOrDefault(getContext());
                } else {
                    label = info.getAlarm().getLabelOrDefault(getContext());
                }
                colorId = info.isAlarmEnable() && (instance == null || instance.enabled)
                        ? mCalendarTheme.getEnableItemColorId() : mCalendarTheme.getDisableItemColorId();
            }
            TextView item = new TextView(getContext());
            item.setSingleLine(true);
            item.setEllipsize(TextUtils.TruncateAt.END);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            item.setTextColor(getResources().getColor(colorId));
            boolean header = !info.isHistory() && !info.isAlarmInstance();
            item.setText(header ? label : Utils.getFormattedTime(getContext(), time) + " " + (label == null ? "" : label));
            addView(item);
        }
    }

    public void updateBackgroundColor() {
        setBackgroundColor(getResources().getColor(mCalendarTheme.getDayBackgroundColorId()));
    }

    /**
     * Returns false so the CalendarView receives the whole gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && mParent != null) {
            mParent.pressDayView(this);
            setBackgroundColor(getResources().getColor(mCalendarTheme.getPressedItemColorId()));
        }
        return false;
    }
}
