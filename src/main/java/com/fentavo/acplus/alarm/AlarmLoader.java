/*
 * Loads alarm occurrences and alarm history records on a background thread, for either a range of
 * days or a single day. Callers start the loader thread and then queue requests on an unbounded
 * queue that the thread shares with the loader. The thread runs only the newest pending request
 * and skips the older ones. A request clears the collection the caller passed in and refills it: a
 * map keyed by formatted date for a range, or a flat list for a single day. It also copies the
 * earliest upcoming alarm time into a Calendar the caller supplies, then posts the caller's
 * callback through a Handler.
 */
package com.fentavo.acplus.alarm;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Process;

import com.fentavo.acplus.calendar.CalendarInstance;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

public class AlarmLoader {
    private Context mContext;
    /**
     * Created with the loader, so it is bound to the looper of the thread that constructs the
     * AlarmLoader, and success callbacks run on that thread. That thread needs a Looper, or this
     * Handler cannot be created.
     */
    private Handler mHandler = new Handler();
    /**
     * Unbounded and shared with LoaderThread. Callers only put requests into it, and only the
     * loader thread takes them out.
     */
    private LinkedBlockingQueue<LoadRequest> mLoaderQueue;
    /**
     * Null until startBackgroundThread runs and again after stopBackgroundThread.
     */
    private LoaderThread mLoaderThread;
    private ContentResolver mContentResolver;

    /**
     * A marker that the loader thread detects with instanceof. Its own methods do nothing.
     */
    private static class ShutdownRequest implements LoadRequest {
        @Override
        public void processRequest(AlarmLoader loader) {
        }

        @Override
        public void skipRequest(AlarmLoader loader) {
        }
    }

    private interface LoadRequest {
        /**
         * Load the requested data.
         */
        void processRequest(AlarmLoader loader);

        /**
         * Called when the request is tossed out the queue.
         */
        void skipRequest(AlarmLoader loader);
    }

    /**
     * Background thread that only processes the most recent request in the
     * queue; older pending requests are skipped.
     */
    private static class LoaderThread extends Thread {
        LinkedBlockingQueue<LoadRequest> mQueue;
        AlarmLoader mAlarmLoader;

        public LoaderThread(LinkedBlockingQueue<LoadRequest> queue, AlarmLoader loader) {
            mQueue = queue;
            mAlarmLoader = loader;
        }

        /**
         * Returns as soon as the request is queued. It does not wait for the thread to exit, so a
         * request that is already being processed runs to completion.
         */
        public void shutdown() {
            try {
                // Queue a shutdown request; any pending loads before it are
                // skipped, then the shutdown request will be processed.
                mQueue.put(new ShutdownRequest());
            } catch (InterruptedException ex) {
                // We don't expect this to happen, but if it does, log it.
                Log.e("LoaderThread.shutdown() interrupted!");
            }
        }

        @Override
        public void run() {
            // Loading runs at background priority so it competes less with the thread that owns
            // the Handler.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            while (true) {
                try {
                    // Blocks until at least one request is available.
                    LoadRequest request = mQueue.take();
                    // Keeps only the newest request. For example, with A, B and C queued, A is
                    // taken and skipped, then B is taken and skipped, and C is processed once the
                    // queue is empty.
                    while (!mQueue.isEmpty()) {
                        // A shutdown met while draining ends the thread at once, and the requests
                        // behind it are neither skipped nor processed.
                        if (request instanceof ShutdownRequest) {
                            return;
                        }
                        // Toss extra requests
                        request.skipRequest(mAlarmLoader);
                        // Does not block here, because the queue was just seen non-empty and no
                        // other thread takes from it.
                        request = mQueue.take();
                    }

                    // A shutdown request stops the thread, even if newer requests follow it. Once
                    // run returns, anything queued later stays in the queue unprocessed.
                    if (request instanceof ShutdownRequest) {
                        return;
                    }
                    // Fills the caller's collection on this thread. Only InterruptedException is
                    // caught around it, so the loop keeps running after an interrupt.
                    request.processRequest(mAlarmLoader);
                } catch (InterruptedException ex) {
                    // We don't expect this to happen, but if it does, log it.
                    Log.e("LoaderThread.run() interrupted!");
                }
            }
        }
    }

    /**
     * Only creates the queue. Requests queued before startBackgroundThread wait there and are
     * handled by the same newest-wins rule once the thread starts.
     */
    public AlarmLoader(Context context) {
        mContext = context;
        mContentResolver = mContext.getContentResolver();
        mLoaderQueue = new LinkedBlockingQueue<LoadRequest>();
    }

    /**
     * A running thread is kept, and no second thread is started.
     */
    public void startBackgroundThread() {
        if (mLoaderThread != null) {
            return;
        }
        mLoaderThread = new LoaderThread(mLoaderQueue, this);
        mLoaderThread.start();
    }

    /**
     * Must follow startBackgroundThread, because mLoaderThread is dereferenced without a null
     * check. A later start creates a new thread that reads the same queue.
     */
    public void stopBackgroundThread() {
        mLoaderThread.shutdown();
        mLoaderThread = null;
    }

    /**
     * A null start or map, or a non-positive day count, is dropped silently without posting the
     * callback. minAlarmTime and successCallback may be null.
     */
    public void loadCalendarAlarmsInBackground(Calendar start, Calendar minAlarmTime, int days,
                                               Map<String, List<AlarmInfo>> alarmInfos, Runnable successCallback) {
        if (start == null || alarmInfos == null || days <= 0) {
            return;
        }
        try {
            // put on an unbounded LinkedBlockingQueue does not wait for space, so the caller's
            // thread is not held up here.
            mLoaderQueue.put(new LoadCalendarAlarmsRequest(start, minAlarmTime, days, alarmInfos,
                    successCallback));
        } catch (InterruptedException ex) {
            // The queue grows as needed, so no request will be rejected.
            Log.e("loadDayAlarmsInBackground.put() interrupted!");
        }
    }

    /**
     * A null date or list is dropped silently without posting the callback. minAlarmTime and
     * successCallback may be null.
     */
    public void loadDailyAlarmsInBackground(Calendar date, Calendar minAlarmTime,
                                            List<AlarmInfo> alarmInfos, Runnable successCallback) {
        if (date == null || alarmInfos == null) {
            return;
        }
        try {
            mLoaderQueue.put(new LoadDailyAlarmsRequest(date, minAlarmTime, alarmInfos, successCallback));
        } catch (InterruptedException ex) {
            // The queue grows as needed, so no request will be rejected.
            Log.e("loadDayAlarmsInBackground.put() interrupted!");
        }
    }

    /**
     * Load the alarms and histories for a range of days, grouped by date (Use for Calendar).
     */
    private static class LoadCalendarAlarmsRequest implements LoadRequest {
        /**
         * Cloned in the constructor, so later changes to the caller's Calendar do not affect a
         * queued request.
         */
        private Calendar startDate;
        /**
         * The caller's own object, not a copy. It is overwritten in place when an upcoming alarm
         * is found.
         */
        private Calendar minAlarmTime;
        private int days;
        /**
         * Keys come from Utils.getDateFormat, so history and alarm entries for the same day share
         * one list.
         */
        private Map<String, List<AlarmInfo>> alarmInfos;
        private Runnable successCallback;

        public LoadCalendarAlarmsRequest(Calendar cal, Calendar minAlarmTime, int days,
                                         Map<String, List<AlarmInfo>> alarmInfos, Runnable successCallback) {
            this.startDate = (Calendar) cal.clone();
            this.minAlarmTime = minAlarmTime;
            this.days = days;
            this.alarmInfos = alarmInfos;
            this.successCallback = successCallback;
        }

        @Override
        public void processRequest(AlarmLoader loader) {
            // Earlier contents are dropped even when nothing new is found.
            alarmInfos.clear();

            Calendar endDate = (Calendar) startDate.clone();
            // The end bound is exclusive: a start at the beginning of day 1 with days = 7 covers
            // day 1 through day 7 and stops at the start of day 8.
            endDate.add(Calendar.DATE, days);

            // Both passes append to the same per-date lists, so this preference decides whether
            // alarm entries or history entries come first within each day.
            if (AlarmPreferences.isAlarmPriority(loader.mContext)) {
                doAlarm(loader, startDate, endDate);
                doHistorys(loader, startDate.getTimeInMillis(), endDate.getTimeInMillis());
            } else {
                doHistorys(loader, startDate.getTimeInMillis(), endDate.getTimeInMillis());
                doAlarm(loader, startDate, endDate);
            }

            if (successCallback != null) {
                // Posted only after both passes finish, so the callback sees the complete map.
                loader.mHandler.post(successCallback);
            }
        }

        /**
         * Adds history entries within [start, end), with start raised to the configured history
         * period. A range that begins at or after tomorrow, or a period that begins at or after
         * end, yields nothing.
         */
        private void doHistorys(AlarmLoader loader, long start, long end) {
            Calendar tomorrow = Utils.getTomorrow();

            if (start >= tomorrow.getTimeInMillis()) {
                return;
            }

            Calendar historyPeriod = AlarmPreferences.getHistoryPeriod(loader.mContext);

            if (historyPeriod == null || historyPeriod.getTimeInMillis() >= end) {
                return;
            }

            // Example: a range starting three days ago with a history period that began yesterday
            // only loads entries from yesterday onward.
            if (start < historyPeriod.getTimeInMillis()) {
                start = historyPeriod.getTimeInMillis();
            }

            List<History> historyList = History.getAlarmHistorys(loader.mContext, start, end);
            if (historyList == null || historyList.size() == 0) {
                return;
            }

            for (History history : historyList) {
                // Re-checks the bounds, so only records inside [start, end) are kept, whatever the
                // query returned.
                if (history.time >= start && history.time < end) {
                    String date = Utils.getDateFormat().format(new Date(history.time));
                    List<AlarmInfo> alarmInfos = this.alarmInfos.get(date);
                    if (alarmInfos == null) {
                        alarmInfos = new ArrayList<AlarmInfo>();
                        this.alarmInfos.put(date, alarmInfos);
                    }
                    alarmInfos.add(new AlarmInfo(history));
                }
            }
        }

        /**
         * Expands every selected alarm instance into its occurrences in [start, end) and adds one
         * entry per occurrence under that occurrence's date. It also tracks the earliest
         * occurrence found across all instances.
         */
        private void doAlarm(AlarmLoader loader, Calendar start, Calendar end) {
            Calendar startDate = start;
            Calendar endDate = end;

            Calendar today = Utils.getToday();
            // A range that ends at or before Utils.getToday() has no upcoming occurrences to show.
            if (endDate.getTimeInMillis() <= today.getTimeInMillis()) {
                return;
            }

            // Reused as scratch space for converting instance.time values.
            Calendar tempCal = Calendar.getInstance();

            // Selects alarm-level rows marked shown plus instance-level rows (instance_id not -1)
            // marked hidden. getInstanceSelection turns these into the instance query.
            List<AlarmSettings> alarmSettingsList = AlarmSettings.getAlarmSettingsList(
                    loader.mContentResolver, "show=1 OR (instance_id<>-1 AND show=0)", new String[0]);
            if (alarmSettingsList == null || alarmSettingsList.size() == 0) {
                return;
            }

            String instanceSelection = getInstanceSelection(alarmSettingsList);
            // An empty selection means no alarm or instance qualifies, so nothing is queried.
            if (instanceSelection.length() <= 0) {
                return;
            }

            // The preference order sets the order of entries within each date's list.
            List<AlarmInstance> instanceList = AlarmInstance.getInstancesWithOrder(
                    loader.mContentResolver, instanceSelection,
                    AlarmPreferences.getCalendarInstanceLoaderOrder(loader.mContext));
            if (instanceList == null || instanceList.size() == 0) {
                return;
            }

            Calendar now = Calendar.getInstance();

            Map<Long, RepeatSettings> allSettings = new HashMap<Long, RepeatSettings>();

            Map<Long, Alarm> alarmCache = new HashMap<Long, Alarm>();

            Calendar minAlarmTime = null;

            for (AlarmInstance instance : instanceList) {
                Alarm alarm = alarmCache.get(instance.alarmId);
                if (alarm == null && instance.alarmId > 0) {
                    alarm = Alarm.getAlarm(loader.mContentResolver, instance.alarmId);
                }

                if (alarm == null || alarm.type < 10) {
                    continue;
                }

                // filter
                Calendar realStartTime = (Calendar) (startDate.before(now) ? now.clone() : startDate
                        .clone());

                // For an enabled instance of an enabled alarm, the bound moves up to the
                // instance's stored time if that is later. For example, with now at 09:00 and
                // instance.time at 14:00 the same day, occurrences before 14:00 are dropped.
                if (instance.time > 0 && alarm.enabled && instance.enabled) {
                    tempCal.setTimeInMillis(instance.time);
                    if (tempCal.after(realStartTime)) {
                        realStartTime.setTimeInMillis(tempCal.getTimeInMillis());
                    }
                }

                // Calendar-event instances take their occurrences from the calendar, one event per
                // instance.
                if (instance.isCalendarEvent()) {
                    List<CalendarInstance> eventInstances = null;

                    // The query window starts at the later of now and startDate and is not raised
                    // to instance.time. That raised bound is applied to each occurrence below.
                    Calendar realStartTime2 = (Calendar) (startDate.before(now) ? now.clone()
                            : startDate.clone());

                    eventInstances = new CalendarMgr(loader.mContext).queryEventInstance(
                            new long[]{instance.eventId}, alarm.isCalendarEndTime(),
                            alarm.calendarOffsetTime, realStartTime2, endDate);

                    if (eventInstances == null || eventInstances.size() == 0) {
                        continue;
                    }

                    // Only the first accepted occurrence of each instance is compared for the
                    // overall minimum.
                    boolean createEvent = true;
                    for (CalendarInstance eventInstance : eventInstances) {
                        Calendar eventTime = eventInstance.getEventTime(alarm.calendarTime,
                                alarm.calendarOffsetTime);
                        if (eventTime == null) {
                            continue;
                        }

                        // do filter
                        if (eventTime.compareTo(realStartTime) < 0 || eventTime.compareTo(endDate) >= 0) {
                            continue;
                        }

                        String date = Utils.getDateFormat().format(eventTime.getTime());
                        List<AlarmInfo> alarmInfos = this.alarmInfos.get(date);
                        if (alarmInfos == null) {
                            alarmInfos = new ArrayList<AlarmInfo>();
                            this.alarmInfos.put(date, alarmInfos);
                        }

                        // One entry per accepted occurrence, so an instance can appear under
                        // several dates.
                        alarmInfos.add(new AlarmInfo(instance, alarm));

                        if (createEvent) {
                            createEvent = false;
                            if (minAlarmTime == null || minAlarmTime.after(eventTime)) {
                                minAlarmTime = eventTime;
                            }
                        }
                    }
                } else {
                    // Repeat settings are looked up at most once per alarm id while they are
                    // found, because several instances can share one alarm.
                    RepeatSettings settings = allSettings.get(instance.alarmId);
                    if (settings == null) {
                        settings = RepeatSettings.getRepeatSettings(loader.mContentResolver, instance.alarmId);
                        allSettings.put(instance.alarmId, settings);
                    }

                    // One day of slack after the repeat end. An end at noon on day 0 against a
                    // range starting at midnight on day 1 gives noon on day 1, which is not before
                    // the start, so the instance is kept.
                    if (settings == null || (settings.end > 0
                            && settings.end + AlarmManager.INTERVAL_DAY < start.getTimeInMillis())) {
                        continue;
                    }

                    // A repeat that begins after the range is skipped. Otherwise the filter bound
                    // is raised to the repeat's beginning.
                    if (settings.begin > 0) {
                        if (settings.begin >= end.getTimeInMillis()) {
                            continue;
                        }

                        if (settings.begin > realStartTime.getTimeInMillis()) {
                            realStartTime.setTimeInMillis(settings.begin);
                        }
                    }

                    // A search cursor kept apart from the filter bound. It is raised to the repeat
                    // beginning but not to instance.time, so the search walks the days while the
                    // filter drops early hits.
                    Calendar realStartTime3 = (Calendar) (startDate.before(now) ? now.clone() : startDate
                            .clone());

                    if (settings.begin > realStartTime3.getTimeInMillis()) {
                        realStartTime3.setTimeInMillis(settings.begin);
                    }

                    Calendar realEndDate = (Calendar) endDate.clone();
                    // stop at the day after the repeat end
                    if (settings.end > 0 && settings.end + AlarmManager.INTERVAL_DAY < end.getTimeInMillis()) {
                        // Cuts the search off one day after the repeat end when that comes before
                        // the range end.
                        realEndDate.setTimeInMillis(settings.end + AlarmManager.INTERVAL_DAY);
                    }

                    boolean createEvent = true;
                    // Each pass asks the repeat settings for the next occurrence from the cursor
                    // at the instance's hour and minute. The loop stops at the end bound, after a
                    // non-repeating hit, or when nothing more is found.
                    while (realStartTime3.before(realEndDate)) {
                        Calendar repeatTime = settings.caculateNextItem(loader.mContext, realStartTime3,
                                instance.hour, instance.minutes);
                        if (repeatTime == null || repeatTime.compareTo(realEndDate) >= 0) {
                            break;
                        }

                        // Hits before the filter bound are not recorded, but the cursor still
                        // moves past them.
                        if (repeatTime.compareTo(realStartTime) >= 0) {
                            String date = Utils.getDateFormat().format(repeatTime.getTime());
                            List<AlarmInfo> alarmInfos = this.alarmInfos.get(date);
                            if (alarmInfos == null) {
                                alarmInfos = new ArrayList<AlarmInfo>();
                                this.alarmInfos.put(date, alarmInfos);
                            }
                            alarmInfos.add(new AlarmInfo(instance, alarm));

                            if (createEvent) {
                                createEvent = false;

                                if (minAlarmTime == null || minAlarmTime.after(repeatTime))
                                    minAlarmTime = repeatTime;

                                // After the first recorded hit, the cursor drops to the start of
                                // its day, so later days are searched from midnight instead of
                                // from the time of day of now.
                                realStartTime3.set(Calendar.HOUR_OF_DAY, 0);
                                realStartTime3.set(Calendar.MINUTE, 0);
                                realStartTime3.set(Calendar.SECOND, 0);
                                realStartTime3.set(Calendar.MILLISECOND, 0);
                            }

                            // A non-repeating setting yields at most one recorded occurrence.
                            if (!settings.isRepeat()) {
                                break;
                            }
                        }

                        // continue searching from the next day
                        realStartTime3.add(Calendar.DAY_OF_MONTH, 1);
                        // skip days until past the found item
                        while (!realStartTime3.after(repeatTime)) {
                            realStartTime3.add(Calendar.DAY_OF_MONTH, 1);
                        }
                    }
                }
            }

            // The caller's Calendar is changed only when one was supplied and some occurrence was
            // found. Otherwise it keeps its earlier value.
            if (this.minAlarmTime != null && minAlarmTime != null) {
                this.minAlarmTime.setTimeInMillis(minAlarmTime.getTimeInMillis());
            }
        }

        /**
         * Builds a WHERE clause from the settings rows. Alarm-level rows include all of an alarm's
         * instances, and hidden instance rows carve exceptions out of those alarms. Shown instance
         * rows add single instances of alarms that are not included as a whole.
         */
        private String getInstanceSelection(List<AlarmSettings> alarmSettingsList) {
            Set<Long> alarmSet = new HashSet<Long>();
            Set<Long> excludeInstanceSet = new HashSet<Long>();
            Set<Long> showInstanceSet = new HashSet<Long>();

            // alarmSet is checked while it is still being filled, so an instance row is compared
            // only with the alarm-level rows listed before it.
            for (AlarmSettings settings : alarmSettingsList) {
                if (settings.instanceId == -1L) {
                    alarmSet.add(settings.alarmId);
                } else if (settings.show) {
                    if (!alarmSet.contains(settings.alarmId)) {
                        showInstanceSet.add(settings.instanceId);
                    }
                } else {
                    if (alarmSet.contains(settings.alarmId)) {
                        excludeInstanceSet.add(settings.instanceId);
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            // Example: alarms 3 and 5, excluded instance 12 and shown instance 40 give "(alarm_id
            // IN (3, 5) AND _id NOT IN (12)) OR _id IN (40)". The id order inside each list
            // follows HashSet iteration and is unspecified.
            if (alarmSet.size() > 0) {
                sb.append("(");
                sb.append("alarm_id");
                sb.append(" IN (");
                boolean first = true;
                for (long id : alarmSet) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    // The ids are numeric longs, so they are appended directly without quoting.
                    sb.append(id);
                }
                sb.append(")");

                if (excludeInstanceSet.size() > 0) {
                    sb.append(" AND ");
                    sb.append("_id");
                    sb.append(" NOT IN (");
                    first = true;
                    for (long id : excludeInstanceSet) {
                        if (first) {
                            first = false;
                        } else {
                            sb.append(", ");
                        }
                        sb.append(id);
                    }
                    sb.append(")");
                }
                sb.append(")");
            }

            if (showInstanceSet.size() > 0) {
                if (sb.length() > 0) {
                    sb.append(" OR ");
                }

                sb.append("_id");
                sb.append(" IN (");
                boolean first = true;
                for (long id : showInstanceSet) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(id);
                }
                sb.append(")");
            }

            // Empty when no alarm-level row and no qualifying shown instance exist, which the
            // caller treats as nothing to load.
            return sb.toString();
        }

        /**
         * A skipped request leaves the caller's list untouched and never posts its callback.
         */
        @Override
        public void skipRequest(AlarmLoader loader) {
        }
    }

    /**
     * Load the alarms and histories for a single day.
     */
    private static class LoadDailyAlarmsRequest implements LoadRequest {
        /**
         * Cloned in the constructor, so later changes to the caller's Calendar do not affect a
         * queued request.
         */
        private Calendar date;
        /**
         * The caller's own object, not a copy. It is overwritten in place when an upcoming alarm
         * is found on this day.
         */
        private Calendar minAlarmTime;
        private List<AlarmInfo> alarmInfos;
        private Runnable successCallback;

        public LoadDailyAlarmsRequest(Calendar cal, Calendar minAlarmTime, List<AlarmInfo> alarmInfos,
                                      Runnable successCallback) {
            this.date = (Calendar) cal.clone();
            this.minAlarmTime = minAlarmTime;
            this.alarmInfos = alarmInfos;
            this.successCallback = successCallback;
        }

        @Override
        public void processRequest(AlarmLoader loader) {
            // Earlier contents are dropped even when nothing new is found.
            alarmInfos.clear();

            // Both passes append to one flat list, so this preference decides whether alarm
            // entries or history entries come first.
            if (AlarmPreferences.isAlarmPriority(loader.mContext)) {
                doAlarm(loader, date);
                doHistorys(loader, date.getTimeInMillis());
            } else {
                doHistorys(loader, date.getTimeInMillis());
                doAlarm(loader, date);
            }

            // Posted only after both passes finish, so the callback sees the complete list.
            if (successCallback != null) {
                loader.mHandler.post(successCallback);
            }
        }

        /**
         * Adds history entries for a single day starting at start. Unlike the range version, it
         * does not raise start to the history period; it only requires the period to begin before
         * the day ends.
         */
        private void doHistorys(AlarmLoader loader, long start) {
            Calendar tomorrow = Utils.getTomorrow();

            if (start >= tomorrow.getTimeInMillis()) {
                return;
            }

            Calendar historyPeriod = AlarmPreferences.getHistoryPeriod(loader.mContext);

            if (historyPeriod == null) {
                return;
            }

            // INTERVAL_DAY is one day in milliseconds, so end is exactly 24 hours after start.
            long end = start + AlarmManager.INTERVAL_DAY;
            if (historyPeriod.getTimeInMillis() >= end) {
                return;
            }

            List<History> historyList = History.getAlarmHistorys(loader.mContext, start, end);
            if (historyList == null || historyList.size() == 0) {
                return;
            }

            for (History history : historyList) {
                // The upper bound kept here is Utils.getTomorrow(), not end.
                if (history.time >= start && history.time < tomorrow.getTimeInMillis()) {
                    alarmInfos.add(new AlarmInfo(history));
                }
            }
        }

        /**
         * Builds the day's list alarm by alarm. Group alarms get a header entry with a null
         * instance, and each instance with an occurrence inside the day gets an entry of its own.
         */
        private void doAlarm(AlarmLoader loader, Calendar start) {
            Calendar startDate = start;

            Calendar today = Utils.getToday();
            // Days before Utils.getToday() get no alarm entries, only history.
            if (startDate.before(today)) {
                return;
            }

            // The exclusive end of the requested day, which is the day after start and not
            // necessarily the day after the current date.
            Calendar tomorrow = (Calendar) startDate.clone();
            tomorrow.add(Calendar.DATE, 1);

            // Loads every alarm, with no selection, in the preference order, which sets the order
            // of the list.
            List<Alarm> alarmList = Alarm.getAlarms(loader.mContentResolver, null, null,
                    AlarmPreferences.getCalendarLoaderOrder(loader.mContext));
            if (alarmList == null || alarmList.size() == 0) {
                return;
            }

            Calendar now = Calendar.getInstance();

            Calendar tempCal = Calendar.getInstance();

            Calendar minAlarmTime = null;

            for (Alarm alarm : alarmList) {
                List<AlarmInstance> instanceList = AlarmInstance.getInstancesByAlarmIdWithOrder(
                        loader.mContentResolver, alarm.id,
                        AlarmPreferences.getCalendarInstanceLoaderOrder(loader.mContext));

                // A calendar group always gets exactly one header entry. It is added on its own
                // when the group has no instances or no occurrences, and otherwise before the
                // first accepted instance or on its own if none is accepted.
                if (alarm.isCalendarGroup()) {
                    if (instanceList == null || instanceList.size() == 0) {
                        alarmInfos.add(new AlarmInfo(null, alarm));
                        continue;
                    }

                    // Keyed by event id, so when two instances share an event only the later one
                    // in the list is kept.
                    Map<Long, AlarmInstance> instances = new HashMap<Long, AlarmInstance>();
                    for (AlarmInstance instance : instanceList) {
                        instances.put(instance.eventId, instance);
                    }

                    // Collects the distinct event ids so the calendar is queried once per group.
                    long[] eventIDs = new long[instances.size()];
                    int index = 0;
                    for (long eventID : instances.keySet()) {
                        eventIDs[index] = eventID;
                        index++;
                    }

                    Calendar realStartTime = (Calendar) (startDate.before(now) ? now.clone() : startDate
                            .clone());

                    List<CalendarInstance> eventInstances = new CalendarMgr(loader.mContext)
                            .queryEventInstance(eventIDs, alarm.isCalendarEndTime(), alarm.calendarOffsetTime,
                                    realStartTime, tomorrow);

                    if (eventInstances == null || eventInstances.size() == 0) {
                        alarmInfos.add(new AlarmInfo(null, alarm));
                        continue;
                    }

                    boolean createEvent = true;
                    for (CalendarInstance eventInstance : eventInstances) {
                        // filter
                        realStartTime = (Calendar) (startDate.before(now) ? now.clone() : startDate.clone());

                        // Occurrences are matched back to their instance through the event id.
                        AlarmInstance instance = instances.get(eventInstance.getEventID());
                        if (instance == null) {
                            continue;
                        }

                        if (instance.time > 0 && alarm.enabled && instance.enabled) {
                            tempCal.setTimeInMillis(instance.time);
                            if (tempCal.after(realStartTime)) {
                                realStartTime.setTimeInMillis(tempCal.getTimeInMillis());
                            }
                        }

                        Calendar eventTime = eventInstance.getEventTime(alarm.calendarTime,
                                alarm.calendarOffsetTime);
                        if (eventTime == null) {
                            continue;
                        }

                        // do filter
                        if (eventTime.compareTo(realStartTime) < 0 || eventTime.compareTo(tomorrow) >= 0) {
                            continue;
                        }

                        // The header goes in just before the first accepted instance entry, and
                        // that first accepted occurrence is the one compared for the minimum.
                        if (createEvent) {
                            createEvent = false;
                            alarmInfos.add(new AlarmInfo(null, alarm));

                            if (minAlarmTime == null || minAlarmTime.after(eventTime)) {
                                minAlarmTime = eventTime;
                            }
                        }

                        alarmInfos.add(new AlarmInfo(instance, alarm));
                    }

                    if (createEvent) {
                        alarmInfos.add(new AlarmInfo(null, alarm));
                    }
                } else {
                    RepeatSettings settings = RepeatSettings.getRepeatSettings(loader.mContentResolver,
                            alarm.id);
                    if (settings == null) {
                        continue;
                    }

                    // Skips alarms whose repeat begins on or after the next day, or that ended
                    // more than one day before this day.
                    if ((settings.begin > 0 && settings.begin >= tomorrow.getTimeInMillis())
                            || (settings.end > 0 && settings.end + AlarmManager.INTERVAL_DAY < start.getTimeInMillis())) {
                        continue;
                    }

                    // Shared by every instance of this alarm as the starting point for the
                    // next-occurrence lookup.
                    Calendar realStartTime = (Calendar) (startDate.before(now) ? now.clone() : startDate
                            .clone());

                    // An alarm with no instances gets a single header entry if its repeat has an
                    // occurrence at 23:59 that falls within the day.
                    if (instanceList == null || instanceList.size() == 0) {
                        Calendar repeatTime = settings.caculateNextItem(loader.mContext, realStartTime, 23, 59);
                        if (repeatTime != null
                                && repeatTime.getTimeInMillis() >= start.getTimeInMillis()
                                && repeatTime.getTimeInMillis() < tomorrow.getTimeInMillis()) {
                            alarmInfos.add(new AlarmInfo(null, alarm));
                        }
                        continue;
                    }

                    boolean createEvent = true;
                    for (AlarmInstance instance : instanceList) {
                        // filter
                        Calendar filterStartTime = (Calendar) (startDate.before(now) ? now.clone()
                                : startDate.clone());

                        if (instance.time > 0 && alarm.enabled && instance.enabled) {
                            tempCal.setTimeInMillis(instance.time);
                            if (tempCal.after(filterStartTime)) {
                                filterStartTime.setTimeInMillis(tempCal.getTimeInMillis());
                            }
                        }

                        Calendar repeatTime = settings.caculateNextItem(loader.mContext, realStartTime,
                                instance.hour, instance.minutes);
                        // Drops occurrences that fall on a later day or before this instance's
                        // filter bound.
                        if (repeatTime == null || repeatTime.compareTo(tomorrow) >= 0 || repeatTime.compareTo(filterStartTime) < 0) {
                            continue;
                        }

                        if (createEvent) {
                            createEvent = false;

                            // Only normal groups get a header entry. Other alarms contribute
                            // instance entries only.
                            if (alarm.isNormalGroup()) {
                                alarmInfos.add(new AlarmInfo(null, alarm));
                            }

                            if (minAlarmTime == null || minAlarmTime.after(repeatTime)) {
                                minAlarmTime = repeatTime;
                            }
                        }

                        alarmInfos.add(new AlarmInfo(instance, alarm));
                    }
                }


            }

            // The caller's Calendar is changed only when one was supplied and an occurrence was
            // found on this day.
            if (this.minAlarmTime != null && minAlarmTime != null) {
                this.minAlarmTime.setTimeInMillis(minAlarmTime.getTimeInMillis());
            }
        }

        @Override
        public void skipRequest(AlarmLoader loader) {
        }
    }

    /**
     * One entry in a loaded list. It holds either an alarm with an optional instance, where a null
     * instance marks a group header, or a history record with neither.
     */
    public static final class AlarmInfo {
        private AlarmInstance mInstance;
        private History mHistory;
        private Alarm mAlarm;

        public AlarmInfo(AlarmInstance instance, Alarm alarm) {
            mInstance = instance;
            mHistory = null;
            mAlarm = alarm;
        }

        public AlarmInfo(History history) {
            mHistory = history;
            mInstance = null;
            mAlarm = null;
        }

        /**
         * False for history entries and for group header entries, since both have a null instance.
         */
        public boolean isAlarmInstance() {
            return mInstance != null;
        }

        public AlarmInstance getInstance() {
            return mInstance;
        }

        public History getHistory() {
            return mHistory;
        }

        /**
         * History entries carry no alarm, so they always report false.
         */
        public boolean isAlarmEnable() {
            return mAlarm != null ? mAlarm.enabled : false;
        }

        public Alarm getAlarm() {
            return mAlarm;
        }

        public boolean isHistory() {
            return mHistory != null;
        }
    }
}
