package com.fentavo.acplus.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.fentavo.acplus.AboutPreferences;
import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.LaunchActivity;
import com.fentavo.acplus.R;
import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmInstance;
import com.fentavo.acplus.stopwatch.StopwatchFragment;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.timer.TimerReceiver;
import com.fentavo.acplus.timesignal.TimeSignal;
import com.fentavo.acplus.timesignal.TimeSignalInstance;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Static helpers shared by the whole app: platform checks, dates, toasts, ads and app actions.
 */
public class Utils {
    /**
     * Default-preferences key of the id stamped on every scheduled state intent. Raising it makes
     * all intents scheduled before unrecognised.
     */
    private static final String KEY_GLOBAL_INTENT_ID = "global_intent_id";

    // Stopwatch state kept in the default preferences by StopwatchFragment.
    private static final String[] SW_KEYS = {StopwatchFragment.PREF_START_TIME,
            StopwatchFragment.PREF_ACCUM_TIME, StopwatchFragment.PREF_STATE, StopwatchFragment.PREF_LAPS};

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBean18OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static int getGlobalIntentId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_GLOBAL_INTENT_ID, 0);
    }

    public static void updateGloablIntentId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(KEY_GLOBAL_INTENT_ID, prefs.getInt(KEY_GLOBAL_INTENT_ID, 0) + 1).commit();
    }

    /**
     * The seven Calendar day constants in display order, starting at the week start setting. For
     * a Monday start (2): 2, 3, 4, 5, 6, 7, 1.
     */
    public static int[] getDayOrderOfCalendar(Context context) {
        int first = getFirstDayOfWeekOfCalendar(context);
        int[] order = new int[7];
        for (int i = 0; i < 7; i++) {
            order[i] = (first - 1 + i) % 7 + 1;
        }
        return order;
    }

    public static int getFirstDayOfWeekOfCalendar(Context context) {
        return GeneralPreferences.getWeekStart(context);
    }

    /**
     * A new object each call, as SimpleDateFormat is not thread-safe. The pattern sorts as text,
     * which the "date >= 'x'" queries rely on, and matches GoogleApiUtil's dates.
     */
    public static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Same pattern in UTC, for all-day events, which the calendar stores at UTC midnight.
     */
    public static SimpleDateFormat getUTCDateFormat() {
        SimpleDateFormat sdf = getDateFormat();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * A fresh Calendar at 00:00 today; callers may change it.
     */
    public static Calendar getToday() {
        return truncDate(Calendar.getInstance());
    }

    public static Calendar getTomorrow() {
        Calendar c = getToday();
        c.add(Calendar.DATE, 1);
        return c;
    }

    /**
     * Sets the given calendar to 00:00 of its day and returns it.
     */
    public static Calendar truncDate(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Moves an all-day time (UTC midnight) to the same wall-clock date and time in tz.
     */
    public static long convertAlldayUtcToLocal(Time recycle, long utcTime, String tz) {
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTime);
        recycle.timezone = tz;
        return recycle.normalize(true);
    }

    /**
     * Runs the runnable once, one second after the next midnight. It does not repeat.
     */
    public static void setMidnightUpdater(Handler handler, Runnable runnable) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, getTomorrow().getTimeInMillis() - System.currentTimeMillis() + 1000);
    }

    public static void resetMidnightUpdater(Handler handler, Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public static String getFormattedTime(Context context, Calendar time) {
        String format = GeneralPreferences.is24HourFormat(context) ? "kk:mm" : "h:mm aa";
        return DateFormat.format(format, time).toString();
    }

    /**
     * Puts today's day of month on the icon's R.id.today_icon_day layer. An icon without that
     * layer is left as it is.
     */
    public static void setTodayIcon(LayerDrawable icon, Context context) {
        int color = context.getResources().getColor(ThemeUtils.getCurrentThemeFactory(context).getThemeColor());
        icon.mutate();
        icon.setDrawableByLayerId(R.id.today_icon_day,
                new DayOfMonthDrawable(getToday().get(Calendar.DAY_OF_MONTH), color));
    }

    private static class DayOfMonthDrawable extends Drawable {
        private final String mDay;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        DayOfMonthDrawable(int day, int color) {
            mDay = Integer.toString(day);
            mPaint.setColor(color);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            mPaint.setTextSize(bounds.height() * 0.5f);
            float y = bounds.exactCenterY() - (mPaint.ascent() + mPaint.descent()) / 2;
            canvas.drawText(mDay, bounds.exactCenterX(), y, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mPaint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Null when the package manager does not know this package.
     */
    public static PackageInfo getVersionInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getVersionInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * Adds a banner to the ad slot on the theme's ad background and shows the slot.
     */
    public static AdView getAppAdView(Context context, LinearLayout layout) {
        AdView adView = new AdView(context);
        layout.setBackgroundResource(ThemeUtils.getCurrentThemeFactory(context).getActivityTheme().getADBackgroundColorId());
        layout.addView(adView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setVisibility(View.VISIBLE);
        return adView;
    }

    public static AdView getAlertAdView(Activity activity, LinearLayout layout, AdListener listener) {
        AdView adView = getAppAdView(activity, layout);
        adView.setAdListener(listener);
        return adView;
    }

    public static void showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        ToastMaster.setToast(toast);
        toast.show();
    }

    /**
     * Tells how long until the signal. Without an instance the earliest future time of the
     * signal's enabled instances is used; with none nothing is shown.
     */
    public static void showTimeSignalToast(Context context, TimeSignal timeSignal, TimeSignalInstance instance) {
        long now = System.currentTimeMillis();
        long time = 0L;
        if (instance != null) {
            time = instance.time;
        } else {
            for (TimeSignalInstance ins : TimeSignalInstance.getInstancesByTimeSignalId(context.getContentResolver(), timeSignal.id)) {
                if (ins.enabled && ins.time > now && (time == 0L || ins.time < time)) {
                    time = ins.time;
                }
            }
        }
        showSetToast(context, R.string.toast_timesignal_set, time);
    }

    /**
     * Tells how long until the alarm, as showTimeSignalToast does for time signals.
     */
    public static void showAlarmToast(Context context, Alarm alarm, AlarmInstance instance) {
        long now = System.currentTimeMillis();
        long time = 0L;
        if (instance != null) {
            Calendar c = instance.getAlarmTime(context, alarm);
            time = c == null ? 0L : c.getTimeInMillis();
        } else {
            for (AlarmInstance ins : AlarmInstance.getInstancesByAlarmId(context.getContentResolver(), alarm.id)) {
                Calendar c = ins.enabled ? ins.getAlarmTime(context, alarm) : null;
                if (c != null && c.getTimeInMillis() > now && (time == 0L || c.getTimeInMillis() < time)) {
                    time = c.getTimeInMillis();
                }
            }
        }
        showSetToast(context, R.string.toast_alarm_set, time);
    }

    /**
     * The time from now is rounded up to whole minutes, e.g. "2 hours 5 minutes".
     */
    private static void showSetToast(Context context, int resId, long time) {
        long minutes = (time - System.currentTimeMillis() + 59999L) / 60000L;
        if (time <= 0L || minutes <= 0L) {
            return;
        }
        long hours = minutes / 60;
        minutes %= 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(context.getString(hours == 1 ? R.string.time_hour : R.string.time_hours));
        }
        if (minutes > 0) {
            if (hours > 0) {
                sb.append(' ');
            }
            sb.append(minutes).append(context.getString(minutes == 1 ? R.string.time_minute : R.string.time_minutes));
        }
        showToast(context, context.getString(resId, sb.toString()));
    }

    public static void showUnexceptErrorToast(Context context, Exception e) {
        Log.e("Unexpected error.", e);
        showToast(context, context.getString(R.string.msg_unexcept_error));
    }

    /**
     * Asks TimerReceiver to show its in-use notification; AllInOneActivity calls this on leaving.
     */
    public static void showInUseNotifications(Context context) {
        Intent intent = new Intent(context, TimerReceiver.class);
        intent.setAction(TimerReceiver.NOTIF_IN_USE_SHOW);
        context.sendBroadcast(intent);
    }

    public static void clearSwSharedPref(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SW_KEYS) {
            editor.remove(key);
        }
        editor.apply();
    }

    /**
     * Drops the cached theme, so the next screen reads the theme settings again.
     */
    public static void clearAppState() {
        ThemeUtils.setCurrentThemeFactory(null);
    }

    /**
     * Starts the app again from LaunchActivity in a new task and closes this one.
     */
    public static void restartApp(Activity activity) {
        clearAppState();
        Intent intent = new Intent(activity, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the app's store page to rate it.
     */
    public static void favoriteApp(Activity activity) {
        if (startActivity(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())))) {
            AboutPreferences.setAlreadyFavorite(activity);
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName());
        startActivity(activity, Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    /**
     * Opens a mail app with the app name and version as subject; the user fills in the rest.
     */
    public static void sendFeedback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + getVersionName(activity));
        startActivity(activity, intent);
    }

    /**
     * False, with a toast, when no app handles the intent.
     */
    private static boolean startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            showToast(activity, activity.getString(R.string.not_available));
            return false;
        }
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
