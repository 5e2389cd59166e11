/*
 * Home-screen widget that shows the next upcoming alarm: its time, AM/PM marker, label and day,
 * drawn with the theme color on a light or dark background. It is refreshed three ways: the system
 * update callback, a NEXT_ALARM_CHANGED broadcast carrying the alarm instance as an extra, and the
 * static updateNextTimeWidget for callers that already hold the theme settings. Each path gets the
 * next alarm once, then builds fresh RemoteViews for every widget id through updateRemoteViews and
 * pushes them to AppWidgetManager. Tapping a widget opens the launch activity on its Alarm tab.
 */
package com.fentavo.acplus.alarm;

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

public class NextAlarmWidgetProvider extends AppWidgetProvider {
    /**
     * Patterns for the 12-hour and 24-hour clock text; e.g. 14:05 renders as 2:05 or 14:05.
     */
    private static final String DM12 = "h:mm";
    private static final String DM24 = "k:mm";
    /**
     * Folded into an int request code by Long.hashCode, which XORs the upper and lower 32 bits:
     * 0x7FFFFFFF ^ 0xFFFFFFF1 gives 0x8000000E, i.e. -2147483634.
     */
    private static final long REQUST_CODE = 9223372036854775793L;

    /**
     * Built lazily and cached per provider instance by getComponentName.
     */
    private ComponentName mComponentName;

    /**
     * Updates the next day and alarm text on the widget to the next enabled
     * alarm.
     */
    public static void updateNextTimeWidget(Context context, boolean dark, boolean is24, int color) {
        // The caller supplies the theme and clock settings, while onReceive and onUpdate read them
        // from GeneralPreferences.
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        final ComponentName cn = new ComponentName(context.getPackageName(), NextAlarmWidgetProvider.class.getName());
        int[] appWidgetIds = gm.getAppWidgetIds(cn);
        // Looked up once and shared by all widget ids; null means no upcoming alarm and is drawn
        // as the off state.
        final AlarmInstance alarm = AlarmStateMgr.getNextAlarmInstance(context);
        for (int widgetId : appWidgetIds) {
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_alarm_widget);
            updateRemoteViews(context, alarm, views, dark, is24, color);
            gm.updateAppWidget(widgetId, views);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Called first so the base class still dispatches standard widget broadcasts, such as
        // updates to onUpdate.
        super.onReceive(context, intent);
        if (action.equals("com.fentavo.acplus.NEXT_ALARM_CHANGED")) {
            final AppWidgetManager gm = AppWidgetManager.getInstance(context);
            if (gm == null) {
                return;
            }
            final boolean dark = GeneralPreferences.isBlackWidget(context);
            final int color = GeneralPreferences.getThemeColor(context);
            // The alarm comes from the broadcast rather than from AlarmStateMgr; a missing extra
            // yields null, which is drawn as no alarm.
            AlarmInstance alarm = intent.getParcelableExtra("extra.next.alarm.instance");
            int[] appWidgetIds = gm.getAppWidgetIds(getComponentName(context));
            final boolean is24 = GeneralPreferences.is24HourFormat(context);
            for (int widgetId : appWidgetIds) {
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_alarm_widget);
                updateRemoteViews(context, alarm, views, dark, is24, color);
                gm.updateAppWidget(widgetId, views);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager gm, int[] appWidgetIds) {
        // Only the ids the system passes in are redrawn, all with the same alarm and settings.
        if (appWidgetIds != null) {
            final boolean dark = GeneralPreferences.isBlackWidget(context);
            final int color = GeneralPreferences.getThemeColor(context);
            final AlarmInstance alarm = AlarmStateMgr.getNextAlarmInstance(context);
            final boolean is24 = GeneralPreferences.is24HourFormat(context);
            for (int widgetId : appWidgetIds) {
                final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.next_alarm_widget);
                updateRemoteViews(context, alarm, views, dark, is24, color);
                gm.updateAppWidget(widgetId, views);
            }
        }
        super.onUpdate(context, gm, appWidgetIds);
    }

    /**
     * Try to recycle the {@link ComponentName} instead of creating a new one
     * every time.
     *
     * @param context
     *            of the calling application.
     *
     * @return {@link ComponentName} for {@link NextAlarmWidgetProvider}.
     */
    private ComponentName getComponentName(Context context) {
        if (mComponentName == null) {
            mComponentName = new ComponentName(context, getClass());
        }
        return mComponentName;
    }

    /**
     * Updates the remote views object, {@code views}, based on the next
     * upcoming alarm found in {@code alarm}.
     *
     * @param context
     *            of the calling application.
     * @param alarm
     *            to build the views from.
     * @param views
     *            to hold the new data.
     */
    private static void updateRemoteViews(Context context, AlarmInstance alarm, RemoteViews views,
                                          boolean dark, boolean is24, int color) {
        final Intent onClickIntent = new Intent(context, LaunchActivity.class);
        onClickIntent.putExtra("current_tab_tag", "Alarm");
        // Every widget uses the same request code, and FLAG_UPDATE_CURRENT replaces the extras of
        // a matching existing PendingIntent, so repeated refreshes reuse one intent instead of
        // adding new ones.
        final PendingIntent onClickPendingIntent = PendingIntent.getActivity(context,
                Long.valueOf(REQUST_CODE).hashCode(), onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.next_alarm_widget, onClickPendingIntent);

        // The background drawable is chosen from the theme color in its dark or light variant;
        // text is white on dark and blackish on light.
        final int bgResId = dark ? ThemeUtils.getDarkAppwidgetBackground(color) : ThemeUtils.getLightAppwidgetBackground(color);
        views.setInt(R.id.next_alarm_widget, "setBackgroundResource", bgResId);
        final int textColor = context.getResources().getColor(dark ? R.color.white : R.color.blackish);
        views.setTextColor(R.id.next_alarm_time_txt, textColor);
        views.setTextColor(R.id.next_alarm_label_txt, textColor);
        views.setTextColor(R.id.next_alarm_day_txt, textColor);
        views.setTextColor(R.id.next_alarm_time_am, textColor);
        views.setTextColor(R.id.next_alarm_time_pm, textColor);
        // In 12-hour mode the time is drawn 2dp smaller, since an AM/PM marker is shown as well.
        views.setTextViewTextSize(R.id.next_alarm_time_txt, TypedValue.COMPLEX_UNIT_DIP, is24 ? 28 : 26);

        // Three states: an alarm with a positive trigger time shows full details; an alarm whose
        // time is 0 or less shows placeholder time and day with its label; no alarm at all shows
        // the off icon and placeholders everywhere.
        if (alarm != null && alarm.time > 0) {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(alarm.time);
            views.setImageViewResource(R.id.next_alarm_time_img, ThemeUtils.getAlarmOnResId(color));
            views.setTextViewText(R.id.next_alarm_time_txt, getTime(is24, c));
            views.setTextViewText(R.id.next_alarm_label_txt, alarm.getLabelOrDefault(context));
            views.setTextViewText(R.id.next_alarm_day_txt, getDate(context, alarm.time));

            if (!is24) {
                // Markers come from the default locale, with index 0 for AM and 1 for PM. Only one
                // of the two views gets text and the other is blanked; e.g. an alarm at 14:05
                // shows 2:05 with the PM view filled.
                final String[] ampmStrings = new DateFormatSymbols().getAmPmStrings();
                if (c.get(Calendar.AM_PM) == Calendar.AM) {
                    views.setTextViewText(R.id.next_alarm_time_am, ampmStrings[0]);
                    views.setTextViewText(R.id.next_alarm_time_pm, "");
                } else {
                    views.setTextViewText(R.id.next_alarm_time_am, "");
                    views.setTextViewText(R.id.next_alarm_time_pm, ampmStrings[1]);
                }
            } else {
                // 24-hour time needs no marker, so both marker views are emptied.
                views.setTextViewText(R.id.next_alarm_time_am, "");
                views.setTextViewText(R.id.next_alarm_time_pm, "");
            }
        } else if (alarm != null && alarm.time <= 0) {
            views.setImageViewResource(R.id.next_alarm_time_img, ThemeUtils.getAlarmOnResId(color));
            views.setTextViewText(R.id.next_alarm_time_txt, context.getString(R.string.none_next_time));
            views.setTextViewText(R.id.next_alarm_label_txt, alarm.getLabelOrDefault(context));
            views.setTextViewText(R.id.next_alarm_day_txt, context.getString(R.string.none_next_info));
            views.setTextViewText(R.id.next_alarm_time_am, "");
            views.setTextViewText(R.id.next_alarm_time_pm, "");
        } else {
            // Only this branch uses the off icon, with its own dark variant, instead of the
            // theme-colored alarm icon.
            views.setImageViewResource(R.id.next_alarm_time_img, dark ? R.drawable.ic_tab_alarm_off_dark : R.drawable.ic_tab_alarm_off);
            views.setTextViewText(R.id.next_alarm_time_txt, context.getString(R.string.none_next_time));
            views.setTextViewText(R.id.next_alarm_label_txt, context.getString(R.string.none_next_info));
            views.setTextViewText(R.id.next_alarm_day_txt, context.getString(R.string.none_next_info));
            views.setTextViewText(R.id.next_alarm_time_am, "");
            views.setTextViewText(R.id.next_alarm_time_pm, "");
        }
    }

    private static String getTime(boolean is24, Calendar c) {
        return (String) DateFormat.format(is24 ? DM24 : DM12, c);
    }

    private static String getDate(Context context, long atTimeInMillis) {
        // Abbreviated weekday plus a date with an abbreviated month, in the device locale, without
        // the time.
        return DateUtils.formatDateTime(context, atTimeInMillis, DateUtils.FORMAT_SHOW_WEEKDAY |
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
