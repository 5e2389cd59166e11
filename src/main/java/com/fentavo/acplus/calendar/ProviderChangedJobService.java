package com.fentavo.acplus.calendar;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmStateMgr;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;
import com.fentavo.acplus.utils.AsyncHandler;

/**
 * A job that runs when calendar provider content changes. It refreshes calendar alarms and the
 * specific-day data, then schedules itself again.
 */
public class ProviderChangedJobService extends JobService {

    private final static int iJobId = 1005;

    static final Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/");

    Context mContext;

    public ProviderChangedJobService() {
        mContext = this;
    }

    public static void schedule(Context context) {
        // Below Android O nothing is scheduled here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName componentName = new ComponentName(context, ProviderChangedJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(iJobId, componentName);
            // The descendants flag makes changes under any child URI of the calendar content URI
            // trigger the job.
            builder.addTriggerContentUri(
                    new JobInfo.TriggerContentUri(CalendarContract.CONTENT_URI,
                            JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
            // A second trigger watches the calendar authority root itself, without descendants.
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(CALENDAR_URI, 0));
            JobScheduler js = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            js.schedule(builder.build());
        }
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        // The work runs through AsyncHandler. Returning true keeps the job, and its wake lock,
        // until the work calls jobFinished.
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean refreshed = ProviderChangedReceiver.refreshCalendarAlarm(mContext, false);

                SpecificDayUtils mgr = new SpecificDayUtils(mContext);
                mgr.refreshGoogleCalendar();

                // Observers are notified and the next alarm is recomputed only when the refresh
                // reported a change.
                if (refreshed) {
                    mContext.getContentResolver().notifyChange(Alarm.CONTENT_URI, null);
                    AlarmStateMgr.updateNextAlarm(mContext);
                }
                // Content-URI trigger jobs fire once per schedule, so the job must be scheduled
                // again on every start to keep watching; only when done, as scheduling it again
                // stops the running job.
                schedule(mContext);
                jobFinished(jobParameters, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
