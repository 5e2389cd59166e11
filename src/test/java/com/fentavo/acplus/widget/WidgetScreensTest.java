/*
 * Drives the app's real screens under Robolectric to check the widget package's views, preferences
 * and dialogs end to end. Each test acts as a user would: it taps preference rows, dialog items
 * and buttons, or sends raw touch events. It then reads the outcome back through the app's model
 * classes over the content resolver. The helpers share mActivity and mSettings, so
 * openAlarmSettings (through openSettings) must run before click or save, which look up views
 * inside mSettings. After each action the main looper is idled so that posted work finishes before
 * the asserts run.
 */
package com.fentavo.acplus.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;
import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmInstance;
import com.fentavo.acplus.alarm.AlarmService;
import com.fentavo.acplus.alarm.AlarmSettings;
import com.fentavo.acplus.alarm.AlarmSettingsActivity;
import com.fentavo.acplus.alarm.AlertSlideBarActivity;
import com.fentavo.acplus.alarm.FilterSettings;
import com.fentavo.acplus.specifiyday.SpecificDay;
import com.fentavo.acplus.specifiyday.SpecificDayMgr;
import com.fentavo.acplus.specifiyday.SpecificDaysActivity;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.widget.swipeablelistview.SwipeLayout;
import com.fentavo.acplus.widget.swipeablelistview.SwipeableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Date;
import java.util.List;

/**
 * The views, preferences and dialogs of the widget package on the screens that use them: each
 * user action reaches its caller and, on a settings screen, is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetScreensTest {

    /**
     * Taken from the application, so it reads the same providers the screens write to.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Set by openSettings. Null until a settings screen has been opened.
     */
    private Activity mActivity;
    private PreferenceFragment mSettings;

    @Before
    public void setUp() {
        // Makes AsyncTask background work run inline on the calling thread. Loads and saves
        // started by the screens are then complete once the main looper has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** AlarmRingtonePreference: the ringtone picker (request 100) answers, and its uri is saved. */
    @Test
    public void pickedRingtoneIsSaved() {
        openAlarmSettings(11, 0);
        click(mSettings.findPreference("ringtone"));
        // The ringtone preference first shows a list dialog. The picker request is only checked
        // after this item click, so it is the click that starts it.
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), 1); // a system ringtone
        ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(100, picker.requestCode);
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Delivers the result to the activity with the request code the picker was started with,
        // which is how the uri reaches the preference.
        shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        // Saving must come after the result is delivered, or the saved settings would not yet hold
        // the picked uri.
        AlarmSettings settings = AlarmSettings.getAlarmSettings(mResolver, save().id);
        assertEquals(1, settings.ringtone);
        assertEquals(tone.toString(), settings.ringtoneVal);
    }

    /** TimeFilterPreference: a calendar group's start filter is saved as type 2, "HH:mm". */
    @Test
    public void calendarStartFilterIsSaved() {
        // Type 10 with calendar id 3 opens a group alarm, which is the case where this test
        // expects the start filter to be shown.
        openAlarmSettings(10, 3);
        TimeFilterPreference filter = (TimeFilterPreference) mSettings.findPreference("startFilter");
        click(filter);
        // The dialog only exists once the click above has shown it.
        Dialog dialog = filter.getDialog();
        ((Spinner) dialog.findViewById(R.id.time_filter_type)).setSelection(2); // before the time
        TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_filter_time);
        picker.setHour(9);
        picker.setMinute(30);
        clickOk(dialog);

        List<FilterSettings> filters = FilterSettings.getFilterSettingsByAlarmId(mResolver, save().id);
        assertEquals(1, filters.size());
        assertEquals(2, filters.get(0).type);
        assertEquals(1, filters.get(0).intValue);
        // The hour and minute are zero-padded, so 9 and 30 are stored as "09:30".
        assertEquals("09:30", filters.get(0).textValue);
    }

    /**
     * SwipeableListView, SwipeLayout and ActionableToastBar: a day of a personal group swiped
     * off the list is deleted, and the undo bar's button brings it back.
     */
    @Test
    public void swipedSpecificDayIsDeletedAndUndone() {
        SpecificDayMgr days = new SpecificDayMgr(RuntimeEnvironment.getApplication());
        // The new group's id is read from the end of the uri that the add call returns.
        long groupId = ContentUris.parseId(days.addSpecificDayGroup("Family"));
        days.addSpecificDay(new SpecificDay("Anniversary", Utils.getDateFormat().format(new Date()), true, groupId), true);
        Activity screen = Robolectric.buildActivity(SpecificDaysActivity.class,
                new Intent().putExtra(SpecificDaysActivity.GROUPID_EXTRAS, groupId)).setup().get();
        // Lets the list load its rows before they are read.
        idle();
        SwipeableListView list = (SwipeableListView) screen.findViewById(R.id.items_list);
        // Skips any header views, so the first day row is taken.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertTrue(row.findViewById(R.id.specific_day_item) instanceof SwipeLayout);

        // Vertical middle of the row in the list's coordinates, which are the ones touch uses.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 10, y);
        // A first short move of 30 px, then a second move to just past half the list's width, e.g.
        // 250 for a width of 480.
        touch(list, MotionEvent.ACTION_MOVE, 40, y);
        touch(list, MotionEvent.ACTION_MOVE, list.getWidth() / 2f + 10, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() / 2f + 10, y);
        // The looper is paused, so the clock is advanced by a second to let delayed work and
        // animations from the swipe run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, days.getSpecificDays(groupId).size());

        ActionableToastBar undoBar = (ActionableToastBar) screen.findViewById(R.id.undo_bar);
        assertEquals(View.VISIBLE, undoBar.getVisibility());
        undoBar.findViewById(R.id.toast_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Anniversary", days.getSpecificDays(groupId).get(0).getName());
        // After the undo the bar is hidden again.
        assertEquals(View.GONE, undoBar.getVisibility());
    }

    /**
     * TextClock and CircleButtonsLayout: the preview of an alarm opens its alert screen, whose
     * clock stands still at the new alarm's time in the app's 24-hour setting.
     */
    @Test
    public void previewAlertShowsAlarmTime() {
        // commit writes synchronously, so the 24-hour setting is in place before the screen reads
        // it.
        GeneralPreferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(GeneralPreferences.KEY_APP_HOUR24, true).commit();
        openAlarmSettings(11, 0);
        shadowOf(mActivity).clickMenuItem(R.id.preview);
        idle();
        Intent start = null;
        // Drains the queue of started services and keeps the last one. If nothing was started,
        // start stays null.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            start = i;
        }
        // Robolectric does not run started services by itself, so the service is built here and
        // given the intent with flags 0 and start id 1.
        Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(AlertSlideBarActivity.class, alert).setup().get();
        assertTrue(screen.findViewById(R.id.alarm_circle) instanceof CircleButtonsLayout);
        // The same default alarm that openAlarmSettings used, read again for its time.
        Alarm alarm = Alarm.getDefaultAlarm(mResolver, 0);
        // The expected text is hour and minutes zero-padded in 24-hour form, e.g. 7 and 5 give
        // "07:05".
        assertEquals(String.format("%02d:%02d", alarm.hour, alarm.minutes),
                ((TextClock) screen.findViewById(R.id.digital_clock)).getText().toString());
    }

    /** Opens the settings of a new alarm as AddAlarmActionProvider does: item 11 or group 10. */
    private void openAlarmSettings(int type, long calendarId) {
        Alarm alarm = Alarm.getDefaultAlarm(mResolver, 0);
        // Gives the alarm no stored id, so the screen treats it as new and save() finds it as an
        // added row.
        alarm.id = -1L;
        alarm.type = type;
        alarm.enabled = true;
        alarm.calendarId = calendarId;
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra(AlarmSettingsActivity.ALARM_EXTRAS, alarm);
        // Only item alarms (type 11) also get an AlarmInstance, built at the alarm's own hour and
        // minutes.
        if (type == 11) {
            intent.putExtra(AlarmSettingsActivity.ALARM_INSTANCE_EXTRAS,
                    new AlarmInstance(alarm, alarm.hour, alarm.minutes, true, true));
        }
        openSettings(AlarmSettingsActivity.class, intent);
    }

    private void openSettings(Class<? extends Activity> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        mActivity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        // Looked up after idling, so the fragment transaction that adds it has been committed.
        mSettings = (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps Save and returns the alarm it added, the one with the highest id. */
    private Alarm save() {
        mSettings.getView().findViewById(R.id.setButton).performClick();
        idle();
        // The screen finishing is the sign that the save went through.
        assertTrue(mActivity.isFinishing());
        List<Alarm> alarms = Alarm.getAlarms(mResolver, null, null, null);
        // The alarm with the highest id is taken as the one just added. This needs at least one
        // alarm in the list.
        Alarm added = alarms.get(0);
        for (Alarm alarm : alarms) {
            if (alarm.id > added.id) {
                added = alarm;
            }
        }
        return added;
    }

    /** Taps the preference's row in the settings list, as the user does. */
    private void click(Preference p) {
        ListView list = (ListView) mSettings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Compares by identity with the adapter's items, so only this exact preference object
            // matches.
            if (adapter.getItem(i) == p) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when the preference is not a row in the list, for instance when the screen hides
        // it.
        throw new AssertionError("not shown: " + p);
    }

    private static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The position is also passed as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private static void clickOk(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger on the view at (x, y), in the view's own coordinates. */
    private static void touch(View view, int action, float x, float y) {
        // Down time 0 and no meta state. The event is recycled once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        // Runs only the tasks already due, without moving the paused looper's clock. That is why
        // the swipe test uses idleFor for delayed work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
