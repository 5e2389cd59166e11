/*
 * Static helpers for the alarm screens: a one-slot clipboard of AlarmSettings held in a volatile
 * static field, confirmation dialogs for deleting history, alarm groups, instances and calendar
 * events, background AsyncTasks that change alarm data, and intents that open the settings editor
 * or the system calendar. Copy methods fill the clipboard slot and pasteAlarmSettings reads it
 * later, possibly from another screen. Each delete dialog does its work only on the positive
 * button. The background delete tasks unregister scheduled instances before deleting rows and then
 * call AlarmStateMgr.updateNextAlarm. The calendar-event delete path builds an instance query,
 * collects event ids and passes them to CalendarMgr after confirmation.
 */
package com.fentavo.acplus.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;

import java.util.Calendar;
import java.util.List;

public class AlarmUtils {
    /**
     * Clipboard slot shared by every copy and paste call; null means nothing is copied. Being
     * volatile, a value stored on one thread is seen by readers on any other thread without
     * further locking.
     */
    private static volatile AlarmSettings mCopiedSettings;

    public static boolean hasCopiedSettings() {
        return mCopiedSettings != null;
    }

    public static AlarmSettings getCopiedSettings() {
        return mCopiedSettings;
    }

    /**
     * With no alarm, settings are looked up by instance id alone; otherwise
     * getAvailableAlarmSettings also gets the alarm id. The toast is shown in both branches,
     * whatever the lookup returned.
     */
    public static void copyAlarmSettings(Context context, Alarm alarm, long instanceId) {
        if (alarm == null) {
            mCopiedSettings = AlarmSettings.getAlarmSettings(
                    context.getContentResolver(), instanceId);
        } else {
            mCopiedSettings = AlarmSettings.getAvailableAlarmSettings(
                    context.getContentResolver(), alarm.id, instanceId);
        }
        Utils.showToast(context, context.getString(
                R.string.alarm_settings_copied));
    }

    /**
     * A null argument clears the clipboard without a toast. A non-null argument is stored as a new
     * AlarmSettings built from it, not as the caller's object. A null context stores silently, so
     * this overload can be called where no UI is available.
     */
    public static void copyAlarmSettings(Context context, AlarmSettings settings) {
        if (settings == null) {
            mCopiedSettings = null;
        } else {
            mCopiedSettings = new AlarmSettings(settings);
            if (null != context) {
                Utils.showToast(context, context.getString(
                        R.string.alarm_settings_copied));
            }
        }
    }

    /**
     * Reads the clipboard once into a local, so a concurrent copy or clear cannot change the
     * source partway through the loop. It does nothing when the ids are null or empty or nothing
     * is copied. A wrapped RuntimeException is thrown on any failure, and ids already handled keep
     * their writes.
     */
    public static void pasteAlarmSettings(Context context, Alarm alarm, long[] instanceIds) {
        AlarmSettings settings = mCopiedSettings;
        if (instanceIds == null || instanceIds.length == 0 || settings == null) {
            return;
        }
        try {
            AlarmSettings target;
            AlarmInstance instance;
            ContentResolver resolver = context.getContentResolver();
            for (long instanceId : instanceIds) {
                // The meaning of each id depends on the alarm. For a non-normal alarm, each id is
                // an instance of that alarm: it gets its own settings row with alarmId = alarm.id,
                // and the instance stops using the parent settings. Otherwise each id is taken as
                // an alarm id and written with instanceId -1. Example: alarm null and ids {4, 7}
                // write two rows, with alarmId 4 and alarmId 7, both with instanceId -1.
                if (alarm != null && !alarm.isNormalItem()) {
                    target = new AlarmSettings(settings);
                    target.alarmId = alarm.id;
                    target.instanceId = instanceId;
                    instance = AlarmInstance.getInstance(resolver, instanceId);
                    // The flag is cleared before updateInstance, so the instance is saved with its
                    // own pasted settings instead of the parent's.
                    instance.useParentSetting = false;
                    AlarmInstance.updateInstance(context, instance, target, false);
                } else {
                    target = new AlarmSettings(settings);
                    target.alarmId = instanceId;
                    target.instanceId = -1;
                    AlarmSettings.updateAlarmSettings(resolver, target);
                }
            }
            // Observers of Alarm.CONTENT_URI are notified only when an alarm was passed in. The
            // id-only path skips the notification.
            if (alarm != null) {
                resolver.notifyChange(Alarm.CONTENT_URI, null);
            }
            Utils.showToast(context, context.getString(R.string.alarm_settings_pasted));
        } catch (Exception e) {
            throw new RuntimeException("Paste alarm settings error!", e);
        }
    }

    /**
     * When deleteOfInstance is true, the message is the by-alarm one and every history row for the
     * entry's alarmId and instanceId is removed. When it is false, only the row with history.id is
     * removed. A null history returns before any dialog is built.
     */
    public static void deleteHistoryWithConfirmation(final Context context,
            final History history, boolean deleteOfInstance) {
        if (history == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();

        // A final copy, so the anonymous listener below can capture the flag.
        final boolean byInstance = deleteOfInstance;
        String messageText = deleteOfInstance
                ? resources.getString(R.string.history_delete_by_alarm_confirmation)
                : resources.getString(R.string.history_delete_confirmation);

        // One listener serves both buttons: only BUTTON_POSITIVE deletes, and both dismiss. The
        // delete runs inside onClick, which is on the main thread.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (byInstance) {
                        History.deleteAlarmHistory(
                                context.getContentResolver(), history.alarmId, history.instanceId);
                    } else {
                        History.deleteHistory(context.getContentResolver(), history.id);
                    }
                }
                dialog.dismiss();
            }
        };

        AlertDialog dialog = builder
                .setCancelable(true)
                .setTitle(R.string.title_delete)
                .setMessage(messageText)
                .setNegativeButton(resources.getString(android.R.string.cancel), buttonListener)
                .setPositiveButton(resources.getString(android.R.string.ok), buttonListener)
                .show();
        // Styling is applied after show(), once the dialog's views exist.
        WidgetUtils.brandAlertDialog(dialog);
    }

    /**
     * Asks before deleting the history of one day. The title is that date, formatted with the
     * year.
     */
    public static void deleteHistoryWithConfirmation(final Context context, final Calendar date) {
        if (date == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();
        String messageText = resources.getString(R.string.date_history_delete_confirmation);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The Calendar is passed through unchanged; the dialog does not truncate it to
                    // a day.
                    History.deleteHistory(context.getContentResolver(), date);
                }
                dialog.dismiss();
            }
        };

        AlertDialog dialog = builder
                .setCancelable(true)
                .setTitle(DateUtils.formatDateTime(context, date.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE))
                .setMessage(messageText)
                .setNegativeButton(resources.getString(android.R.string.cancel), buttonListener)
                .setPositiveButton(resources.getString(android.R.string.ok), buttonListener)
                .show();
        WidgetUtils.brandAlertDialog(dialog);
    }

    /**
     * Same dialog layout as the other history deletes, titled with the plain delete string.
     */
    public static void deleteAllHistoryWithConfirmation(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();
        String messageText = resources.getString(R.string.all_history_delete_confirmation);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // A null date is the value this method passes for the all-history case.
                    History.deleteHistory(context.getContentResolver(), null);
                }
                dialog.dismiss();
            }
        };

        AlertDialog dialog = builder
                .setCancelable(true)
                .setTitle(R.string.delete)
                .setMessage(messageText)
                .setNegativeButton(resources.getString(android.R.string.cancel), buttonListener)
                .setPositiveButton(resources.getString(android.R.string.ok), buttonListener)
                .show();
        WidgetUtils.brandAlertDialog(dialog);
    }

    /**
     * With onlyInstance true, every instance of the alarm is deleted and the alarm itself is kept.
     * With it false, the whole alarm group is deleted, and isCalendarGroup() is passed as the
     * clear-pre-dismiss flag.
     */
    public static void deleteAlarmGroupWithConfirmation(final Context context,
            final Alarm alarm, boolean onlyInstance) {
        if (alarm == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();

        final boolean deleteByInst = onlyInstance;
        String messageText = deleteByInst ? resources.getString(R.string.group_alarm_delete_confirmation)
                : resources.getString(R.string.alarm_group_delete_confirmation);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (deleteByInst) {
                        AlarmUtils.asyncDeleteAlarmInstances(context, alarm.id);
                    } else {
                        AlarmUtils.asyncDeleteAlarmGroups(context, alarm.isCalendarGroup(),
                                new long[]{alarm.id});
                    }
                }
                dialog.dismiss();
            }
        };

        AlertDialog dialog = builder
                .setCancelable(true)
                .setTitle(R.string.title_delete)
                .setMessage(messageText)
                .setNegativeButton(resources.getString(android.R.string.cancel), buttonListener)
                .setPositiveButton(resources.getString(android.R.string.ok), buttonListener)
                .show();
        WidgetUtils.brandAlertDialog(dialog);
    }

    /**
     * Both arguments must be non-null, or nothing is shown. For a normal item, confirming deletes
     * the whole alarm with the clear flag false. For any other alarm, only the given instance is
     * removed.
     */
    public static void deleteInstanceWithConfirmation(final Context context, 
            final Alarm alarm, final AlarmInstance alarmInstance) {
        if (alarm == null || alarmInstance == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();
        String messageText = resources.getString(R.string.alarm_delete_confirmation);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (alarm.isNormalItem()) {
                        asyncDeleteAlarmGroups(context,
                                false, new long[]{alarm.id});
                    } else {
                        asyncDeleteAlarmInstances(context,
                                alarm.id, new long[]{alarmInstance.id});
                    }
                }
                dialog.dismiss();
            }
        };

        AlertDialog dialog = builder
                .setCancelable(true)
                .setTitle(R.string.title_delete)
                .setMessage(messageText)
                .setNegativeButton(resources.getString(android.R.string.cancel), buttonListener)
                .setPositiveButton(resources.getString(android.R.string.ok), buttonListener)
                .show();
        WidgetUtils.brandAlertDialog(dialog);
    }

    /**
     * Returns early unless the alarm is a calendar group. Cancel has a null listener, so it only
     * closes the dialog.
     */
    public static void refreshCalendarWithConfirmation(final Context context,
            final Alarm alarm) {
        if ((alarm == null) || (!alarm.isCalendarGroup())) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The button argument is not checked here, because only the positive
                        // button has this listener.
                        asyncRefreshCalendarEvent(context, alarm);
                    }
                };

        AlertDialog dialog = builder.setCancelable(true)
                .setTitle(R.string.menu_refresh)
                .setMessage(R.string.calendar_refresh_confirmation)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .show();
        WidgetUtils.brandAlertDialog(dialog);
    }

    /**
     * The spinner is shown in onPreExecute on the main thread and cannot be cancelled. The refresh
     * runs in the background. onPostExecute dismisses the spinner.
     */
    private static void asyncRefreshCalendarEvent(final Context context, final Alarm alarm) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getString(R.string.progress_wait));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Stored pre-dismiss instance data for this alarm is cleared before the
                    // refresh rebuilds its instances.
                    AlarmPreferences.clearCalendarPredismissIns(context, alarm.id);
                    // Instance times are fixed and observers notified only when
                    // refreshCalendarAlarm returns true.
                    if (Alarm.refreshCalendarAlarm(context, alarm, false, false)) {
                        AlarmStateMgr.fixTimeInstances(context, alarm);
                        context.getContentResolver().notifyChange(Alarm.CONTENT_URI, null);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Refresh calendar event error!", e);
                }
                return null;
            }

            protected void onPostExecute(Void param) {
                coloseDialog(progressDialog);
            }
        }.execute();
    }


    /**
     * Expects the caller to have already set alarm.enabled to the wanted state. That flag decides
     * whether the calendar data is refreshed first, and it is also the value passed to
     * enableAlarm.
     */
    public static void asyncEnableCalendarAlarm(final Context context, final Alarm alarm) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        new AsyncTask<Void, Void, Void>() {
            protected void onPreExecute() {
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getString(R.string.progress_wait));
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Only when enabling: stale pre-dismiss data is cleared and the calendar
                    // instances refreshed, so they are current before enableAlarm runs. Disabling
                    // skips this step.
                    if (alarm.enabled) {
                        AlarmPreferences.clearCalendarPredismissIns(context, alarm.id);
                        Alarm.refreshCalendarAlarm(context, alarm, false, false);
                    }
                    Alarm.enableAlarm(context, alarm, alarm.enabled);
                    AlarmStateMgr.fixTimeInstances(context, alarm);
                } catch (Exception e) {
                    throw new RuntimeException("Enable alarm error!", e);
                }
                return null;
            }

            // The toast is shown only for an enabled alarm. The finally block still dismisses the
            // spinner if the toast throws.
            protected void onPostExecute(Void param) {
                try {
                    if (alarm.enabled) {
                        Utils.showAlarmToast(context, alarm, null);
                    }
                } finally {
                    coloseDialog(progressDialog);
                }
            }
        }.execute();
    }

    /**
     * Accepts null and swallows any Throwable from dismiss, so closing a progress dialog cannot
     * crash the post-execute step.
     */
    private static void coloseDialog(Dialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Throwable tr) {
            }
        }
    }


    /**
     * Returns at once for null or empty ids, before a task is created. In the task, every instance
     * of each alarm is unregistered while the alarm rows still exist. Then all alarms are deleted
     * in one call, and the next alarm is recomputed. Failures are rethrown as RuntimeException on
     * the background thread.
     */
    public static void asyncDeleteAlarmGroups(final Context context,
            final boolean clearPreDismissFlag, final long[] alarmIds) {
        if (null == alarmIds || alarmIds.length == 0) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    for (long alarmId : alarmIds) {
                        AlarmStateMgr.unregisterAllInstance(context, alarmId);
                    }
                    Alarm.deleteAlarm(context, clearPreDismissFlag, alarmIds);
                    AlarmStateMgr.updateNextAlarm(context);
                } catch (Exception e) {
                    throw new RuntimeException("Delete alarm group error!", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Loads every instance of the alarm and unregisters each one. The delete and the next-alarm
     * update run only when at least one instance was found, so an alarm with no instances leads to
     * no writes.
     */
    public static void asyncDeleteAlarmInstances(final Context context, final long alarmId) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver resolver = context.getContentResolver();
                try {
                    List<AlarmInstance> instances =
                            AlarmInstance.getInstancesByAlarmId(resolver, alarmId);
                    for (AlarmInstance instance : instances) {
                        AlarmStateMgr.unregisterInstance(context, instance);
                    }

                    int count = instances.size();
                    if (count > 0) {
                        AlarmInstance.deleteInstances(context, alarmId);
                        AlarmStateMgr.updateNextAlarm(context);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("Delete instances of alarm error!", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Each instance is fetched by id and unregistered one at a time before the bulk delete. The
     * alarm id and the ids are both passed to deleteInstances. Null or empty ids return before a
     * task starts.
     */
    public static void asyncDeleteAlarmInstances(final Context context,
            final long alarmId, final long[] instanceIds) {
        if (null == instanceIds || instanceIds.length == 0) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ContentResolver resolver = context.getContentResolver();
                try {
                    for (long id : instanceIds) {
                        AlarmInstance inst = AlarmInstance.getInstance(resolver, id);
                        AlarmStateMgr.unregisterInstance(context, inst);
                    }
                    AlarmInstance.deleteInstances(context, alarmId, instanceIds);
                    AlarmStateMgr.updateNextAlarm(context);
                } catch (Exception e) {
                    throw new RuntimeException("Delete alarm instances error!", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Opens the settings editor for a new alarm on the given day. The day is cloned before
     * truncation, so the caller's Calendar is left unchanged.
     */
    public static void addSpecificDayAlarm(Context context, Calendar day) {
        Calendar calendar = Utils.truncDate((Calendar) day.clone());
        // Starts from the default alarm read with argument 0 and overrides id, type and enabled,
        // the same overrides addAlarm applies when it is given no alarm.
        Alarm alarm = Alarm.getDefaultAlarm(context.getContentResolver(), 0);
        alarm.id = -1L;
        alarm.type = 11;
        alarm.enabled = true;

        RepeatSettings settings = new RepeatSettings(calendar.getTimeInMillis());
        // A day whose truncated time is at or before now has its repeat settings' type, begin and
        // end reset to 0. Example: a day one week ago truncates to a time below currentTimeMillis,
        // so the reset applies. A day next week keeps the settings built from its timestamp.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            settings.type = 0;
            settings.begin = 0;
            settings.end = 0;
        }

        startSettingsActivity(context,
                alarm,
                new AlarmInstance(alarm, alarm.hour, alarm.minutes, true, true),
                settings);
    }

    /**
     * The default alarm is read even when an alarm is given. The new instance always takes its
     * hour and minutes from that default, not from the passed alarm.
     */
    public static void addAlarm(Context context, Alarm alarm) {
        Alarm source = Alarm.getDefaultAlarm(context.getContentResolver(), 0);
        if (alarm == null) {
            alarm = source;
            alarm.id = -1L;
            alarm.type = 11;
            alarm.enabled = true;
        }
        startSettingsActivity(context, alarm,
                new AlarmInstance(alarm, source.hour, source.minutes, true, true));
    }

    public static void startSettingsActivity(Context context, Alarm alarm, AlarmInstance instance) {
        startSettingsActivity(context, alarm, instance, null);
    }

    /**
     * The alarm extra is always put. The instance and repeat-settings extras are added only when
     * they are non-null, under the keys the settings activity reads.
     */
    private static void startSettingsActivity(Context context,
            Alarm alarm, AlarmInstance instance, RepeatSettings settings) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, AlarmSettingsActivity.class);
        intent.putExtra("alarm.extras", alarm);
        if (instance != null) {
            intent.putExtra("alarm.instance.extras", instance);
        }
        if (settings != null) {
            intent.putExtra("alarm.repeatsettings.extras", settings);
        }
        // SINGLE_TOP with REORDER_TO_FRONT brings an existing settings activity forward instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Only calendar-event instances are handled. The event's content URI is built from
     * instance.eventId and handed to the system calendar for editing.
     */
    public static void startEditEventActivity(Context context, AlarmInstance instance) {
        if (!instance.isCalendarEvent()) return;

        Uri eventUri = ContentUris.withAppendedId(
                android.provider.CalendarContract.Events.CONTENT_URI, instance.eventId);
        Intent intent = new Intent(Intent.ACTION_EDIT).setData(eventUri);
        context.startActivity(intent);
    }

    /**
     * Opens the calendar app's insert screen for the alarm's calendar. The begin time is prefilled
     * only when an event time is given.
     */
    public static void startAddEventActivity(Activity activity,
            Alarm alarm, Calendar instanceEvent) {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(android.provider.CalendarContract.Events.CONTENT_URI)
                    .putExtra(android.provider.CalendarContract.Events.CALENDAR_ID, alarm.calendarId);
            if (instanceEvent != null) {
                // "beginTime" is the value of CalendarContract.EXTRA_EVENT_BEGIN_TIME, so the
                // insert screen opens at that time.
                intent.putExtra("beginTime", instanceEvent.getTimeInMillis());
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            InfoDialogFragment.showInfo(activity, activity.getFragmentManager(),
                    "add_calendar_event",
                    activity.getString(R.string.title_info),
                    0, null);
        }
    }

    /**
     * Deletes the single calendar event behind one instance. A null alarm or a non-calendar
     * instance returns without a dialog.
     */
    public static void deleteEventWithConfirmation(Activity activity,
            Alarm alarm, AlarmInstance instance,
            Runnable okAction, Runnable cancelAction) {
        if (alarm == null || (!instance.isCalendarEvent())) return;

        deleteEventImpl(activity, alarm.calendarAccount,
                okAction, cancelAction, instance.eventId);
    }

    /**
     * Requires a calendar-group alarm and at least one instance id. The ids are turned into
     * calendar event ids before the shared confirmation is shown.
     */
    public static void deleteEventWithConfirmation(Activity activity,
            Alarm alarm, Runnable okAction, Runnable cancelAction, long... instanceIds) {
        if (alarm == null || !alarm.isCalendarGroup()) return;
        if (instanceIds == null || instanceIds.length == 0) return;

        // Look up the given instances to collect their calendar event ids
        final StringBuilder builder = new StringBuilder();
        final String label = "_id";
        // Builds an IN clause from the raw ids. Example: ids {5, 9} give "_id IN (5, 9)". The
        // first flag puts the comma separator only between values.
        builder.append(label).append(" IN (");
        boolean first = true;
        for (long instanceId : instanceIds) {
            if (!first) {
                builder.append(", ");
            } else {
                first = false;
            }
            builder.append(instanceId);
        }
        builder.append(")");

        List<AlarmInstance> instances = AlarmInstance.getInstances(
                activity.getContentResolver(), builder.toString());
        // The array is sized from the rows actually returned, so ids with no matching instance
        // drop out instead of leaving empty slots.
        long[] ids = new long[instances.size()];
        int index = 0;
        for (AlarmInstance inst : instances) {
            ids[index++] = inst.eventId;
        }
        deleteEventImpl(activity, alarm.calendarAccount,
                okAction, cancelAction, ids);
    }

    /**
     * The message is formatted with the calendar account name. The dialog dismisses before running
     * any callback.
     */
    private static void deleteEventImpl(final Activity activity,
            String calName, final Runnable okAction,
            final Runnable cancelAction, final long... eventIDs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Resources resources = activity.getResources();
        String messageText = resources.getString(
                R.string.enent_delete_confirmation, calName);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // On OK, okAction runs before the delete. If CalendarMgr throws, cancelAction also
                // runs and an info dialog is shown, so callers must allow both callbacks to run
                // for one confirmation.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (null != okAction) {
                        okAction.run();
                    }
                    try {
                        CalendarMgr calMgr = new CalendarMgr(activity);
                        calMgr.deleteEvent(eventIDs);
                    } catch (Exception e) {
                        if (null != cancelAction) {
                            cancelAction.run();
                        }
                        InfoDialogFragment.showInfo(activity, activity.getFragmentManager(),
                                "add_calendar_event",
                                activity.getString(R.string.title_info),
                                0, null);
                    }
                } else {
                    if (null != cancelAction) {
                        cancelAction.run();
                    }
                }
            }
        };
        // Because the dialog is cancelable, back or an outside touch also counts as a cancel. This
        // listener makes that path run cancelAction too. It is registered only when a cancel
        // action exists.
        if (null != cancelAction) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelAction.run();
                }
            });
        }

        AlertDialog dialog = builder
                .setCancelable(true)
                .setTitle(R.string.title_delete)
                .setMessage(messageText)
                .setNegativeButton(resources.getString(android.R.string.cancel), buttonListener)
                .setPositiveButton(resources.getString(android.R.string.ok), buttonListener)
                .show();
        WidgetUtils.brandAlertDialog(dialog);
    }

}
