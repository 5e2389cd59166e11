/*
 * Builds one RemoteViews from a TimeSignalInstance, the dark flag, the 24-hour flag and the theme
 * color, then pushes it to every placed widget of this provider. onUpdate and updateNextTimeWidget
 * get the instance from TimeSignalStateMgr, while the NEXT_TIMESIGNAL_CHANGED broadcast carries it
 * in an extra. Nothing is kept between calls, so each redraw sets every view again.
 */
package com.fentavo.acplus.timesignal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.LaunchActivity;
import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ThemeUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Home screen widget showing the next time signal. It is redrawn on the NEXT_TIMESIGNAL_CHANGED
 * broadcast, on onUpdate, and through updateNextTimeWidget.
 */
public class NextTimeSignalWidgetProvider extends AppWidgetProvider {
    /**
     * No AM/PM marker in this pattern; the marker goes in the separate am and pm views.
     */
    private static final String DM12 = "h:mm";
    /**
     * 24-hour pattern with no AM/PM marker.
     */
    private static final String DM24 = "k:mm";
    /**
     * Differs from the alarm widget's code, whose intent to LaunchActivity is otherwise equal.
     */
    private static final int REQUEST_CODE = 2147483632;

    /**
     * Every text view of the layout, recolored together for dark or light.
     */
    private static final int[] TEXT_IDS = { R.id.next_timesignal_time_txt,
            R.id.next_timesignal_label_txt, R.id.next_timesignal_day_txt,
            R.id.next_timesignal_time_am, R.id.next_timesignal_time_pm };

    /**
     * Takes the style as arguments and looks up the next instance itself.
     */
    public static void updateNextTimeWidget(Context context, boolean dark, boolean is24, int color) {
        updateWidgets(context, TimeSignalStateMgr.getNextTimeSignalInstance(context), dark, is24,
                color);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so AppWidgetProvider still dispatches its standard widget actions, such as
        // onUpdate.
        super.onReceive(context, intent);
        if (TimeSignalNotifications.NEXT_TIMESIGNAL_CHANGED.equals(intent.getAction())) {
            // The instance comes with the broadcast; a missing extra draws the no-signal state.
            TimeSignalInstance next = intent.getParcelableExtra(
                    TimeSignalNotifications.NEXT_TIMESIGNAL_EXTRA);
            // Style is read from the general preferences on every broadcast.
            updateWidgets(context, next, GeneralPreferences.isBlackWidget(context),
                    GeneralPreferences.is24HourFormat(context),
                    GeneralPreferences.getThemeColor(context));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager gm, int[] appWidgetIds) {
        updateNextTimeWidget(context, GeneralPreferences.isBlackWidget(context),
                GeneralPreferences.is24HourFormat(context), GeneralPreferences.getThemeColor(context));
        super.onUpdate(context, gm, appWidgetIds);
    }

    private static void updateWidgets(Context context, TimeSignalInstance next, boolean dark,
            boolean is24, int color) {
        AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // All placed widgets share one layout, so one RemoteViews serves every id.
        int[] appWidgetIds = gm.getAppWidgetIds(
                new ComponentName(context, NextTimeSignalWidgetProvider.class));
        // With no widget placed, nothing is built or sent.
        if (appWidgetIds.length > 0) {
            gm.updateAppWidget(appWidgetIds, getRemoteViews(context, next, dark, is24, color));
        }
    }

    /**
     * A signal with a time shows the "on" icon, its time, label and date; one without a time
     * keeps the icon and label; no signal shows the "off" icon. Missing parts show placeholders.
     */
    private static RemoteViews getRemoteViews(Context context, TimeSignalInstance next,
            boolean dark, boolean is24, int color) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_timesignal_widget);
        Intent onClickIntent = new Intent(context, LaunchActivity.class);
        // This extra makes LaunchActivity open on the time signal tab.
        onClickIntent.putExtra("current_tab_tag", "TimeSignal");
        // FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent with this request
        // code.
        views.setOnClickPendingIntent(R.id.next_timesignal_widget, PendingIntent.getActivity(
                context, REQUEST_CODE, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        views.setInt(R.id.next_timesignal_widget, "setBackgroundResource", dark
                ? ThemeUtils.getDarkAppwidgetBackground(color)
                : ThemeUtils.getLightAppwidgetBackground(color));
        int textColor = context.getResources().getColor(dark ? R.color.white : R.color.blackish);
        for (int id : TEXT_IDS) {
            views.setTextColor(id, textColor);
        }
        // In 12-hour mode the time is 2dp smaller, leaving room for the AM/PM marker.
        views.setTextViewTextSize(R.id.next_timesignal_time_txt, TypedValue.COMPLEX_UNIT_DIP,
                is24 ? 28 : 26);

        // The defaults are the no-signal state: off icon, and placeholders for time, label and
        // date.
        int img = dark ? R.drawable.ic_tab_timesignal_off_dark : R.drawable.ic_tab_timesignal_off;
        CharSequence time = context.getString(R.string.none_next_time);
        CharSequence label = context.getString(R.string.none_next_info);
        CharSequence day = label;
        String am = "";
        String pm = "";
        // Any instance turns the icon on and shows its label, even when its time is 0 or less.
        if (next != null) {
            img = ThemeUtils.getTimeSignalOnResId(color);
            label = next.getLabelOrDefault(context);
        }
        // Time and date need a time above 0. Otherwise the placeholders stay.
        if (next != null && next.time > 0) {
            Calendar c = next.getTimeSignalTime(context);
            // The time comes from getTimeSignalTime, while the date is formatted from next.time
            // directly.
            time = DateFormat.format(is24 ? DM24 : DM12, c);
            day = DateUtils.formatDateTime(context, next.time, DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_MONTH);
            // In 12-hour mode exactly one marker view gets text. For 15:30, the time shows "3:30"
            // and only the pm view shows the locale's PM marker.
            if (!is24) {
                String[] ampmStrings = new DateFormatSymbols().getAmPmStrings();
                if (c.get(Calendar.AM_PM) == Calendar.AM) {
                    am = ampmStrings[0];
                } else {
                    pm = ampmStrings[1];
                }
            }
        }
        // Every view is set on every call, so nothing from an earlier state lingers.
        views.setImageViewResource(R.id.next_timesignal_time_img, img);
        views.setTextViewText(R.id.next_timesignal_time_txt, time);
        views.setTextViewText(R.id.next_timesignal_label_txt, label);
        views.setTextViewText(R.id.next_timesignal_day_txt, day);
        views.setTextViewText(R.id.next_timesignal_time_am, am);
        views.setTextViewText(R.id.next_timesignal_time_pm, pm);
        return views;
    }
}
