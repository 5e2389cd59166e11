/*
 * Drives the Time Signal tab of AllInOneActivity and the TimeSignalSettingsActivity editor through
 * their views, menus and dialogs, then checks the stored signals, their instances and their alarms
 * with the helpers from TimeSignalFireTest. Every UI step is followed by idling the main looper,
 * and AsyncTasks run inline, so database work is done before each assertion. Rows exist only after
 * show() lays out the window, which is why row() re-runs it. Add-menu picks and list-row clicks
 * start the editor, which editor() then builds from the captured intent. Settings copied in one
 * test are cleared afterwards, so later tests start without them.
 */
package com.fentavo.acplus.timesignal;

import static com.fentavo.acplus.timesignal.TimeSignalFireTest.HOUR;
import static com.fentavo.acplus.timesignal.TimeSignalFireTest.alarmFor;
import static com.fentavo.acplus.timesignal.TimeSignalFireTest.first;
import static com.fentavo.acplus.timesignal.TimeSignalFireTest.save;
import static com.fentavo.acplus.timesignal.TimeSignalFireTest.signal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.InstanceListActivity;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.widget.VolumePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Time Signal tab of AllInOneActivity and the settings screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSignalTabTest {
    /**
     * The Robolectric application, used for the content resolver and system services.
     */
    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        // AsyncTasks run synchronously on the calling thread, so list loads and saves finish
        // before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Copied settings are kept for the process; later tests start without. */
    @After
    public void tearDown() {
        // Passing null clears the copied settings.
        TimeSignalUtils.copyTimeSignalSettings(context, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles and lays the window out, so list rows exist. */
    private static void show(Activity activity) {
        // Idling first lets pending list updates reach the adapter before layout.
        idle();
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed 480 by 1600 px; without a layout the
        // ListView has no children for row() to search.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    private Activity openTab() {
        // The "current_tab_tag" extra opens the TimeSignal tab; setup() takes the activity through
        // create, start, resume and visible.
        Activity tab = Robolectric.buildActivity(AllInOneActivity.class,
                new Intent().putExtra("current_tab_tag", "TimeSignal")).setup().get();
        show(tab);
        return tab;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.swipeable_list);
    }

    /** The list row showing the label. */
    private static View row(Activity activity, String label) {
        // The list is laid out again on every call, because its content may have changed since the
        // last layout.
        show(activity);
        ListView list = list(activity);
        // Only laid-out children are searched, so a row below the 1600 px window would not be
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Both label views are looked up in every row, so each row layout is expected to
            // contain both ids.
            if (label.equals(((TextView) row.findViewById(R.id.item_label)).getText().toString())
                    || label.equals(((TextView) row.findViewById(R.id.group_label)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Picks an entry of the add menu of the tab; returns the editor it opens. */
    private Activity add(Activity tab, int entry) {
        // The editor is built from the activity that the tab started.
        pick(tab, entry);
        return editor(shadowOf(tab).getNextStartedActivity());
    }

    /** Builds the options menu as the window does and picks an entry of its add submenu. */
    private static void pick(Activity tab, int entry) {
        // Fills a RoboMenu through onCreatePanelMenu, as the window would for the options panel.
        Menu options = new RoboMenu(tab);
        tab.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        RoboSubMenu menu = new RoboSubMenu(tab);
        // The add item's action provider fills the submenu; clicking the chosen entry runs its
        // handling.
        options.findItem(R.id.add_timesignal).getActionProvider().onPrepareSubMenu(menu);
        ((RoboMenuItem) menu.findItem(entry)).click();
    }

    private static Activity editor(Intent intent) {
        // A wrong destination fails here, before the activity is built.
        assertEquals(TimeSignalSettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(TimeSignalSettingsActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    private static TimeSignalSettingsPreferences settings(Activity editor) {
        // The settings fragment sits in android.R.id.content.
        return (TimeSignalSettingsPreferences) editor.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(Activity editor, String key) {
        TimeSignalSettingsPreferences settings = settings(editor);
        // performClick with the screen runs the preference's own handling, such as opening its
        // dialog.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        idle();
    }

    /** Picks the sound from the list dialog of the ringtone row. */
    private static void chooseSound(Activity editor, int index) {
        click(editor, "ringtone");
        // Clicks the index in the list dialog; in the item test, index 5 is stored as ringtone 5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private static void setTime(Activity editor, int hour, int minutes) {
        click(editor, "time");
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The new time is applied only when the positive button is clicked.
        dialog.updateTime(hour, minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void saveSettings(Activity editor) {
        // The set button saves; the finishing check shows the editor accepted the input.
        editor.findViewById(R.id.setButton).performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void theTabListsItemsAndGroupsAndASwitchTurnsOneOffAndOn() {
        TimeSignal item = save(context, signal(context, TimeSignal.TYPE_ITEM, "Tea", HOUR, 0x7F));
        save(context, signal(context, TimeSignal.TYPE_GROUP, "Work", HOUR, 0x7F), 9, 17);
        Activity tab = openTab();
        // One row for each signal; the group's two times are not listed rows.
        assertEquals(2, list(tab).getCount());
        View group = row(tab, "Work");
        // The group row shows the count string formatted with its two times.
        assertEquals(context.getString(R.string.timesignal_count, 2),
                ((TextView) group.findViewById(R.id.group_clocks_count)).getText().toString());
        // Groups come first, items first once the list priority says so.
        assertEquals("Work", new TimeSignal((Cursor) list(tab).getItemAtPosition(0)).label);
        // With listPriority "1", items are listed before groups.
        TimeSignalPreferences.getSharedPreferences(context).edit().putString("listPriority", "1").commit();
        show(tab);
        assertEquals("Tea", new TimeSignal((Cursor) list(tab).getItemAtPosition(0)).label);

        // The first tap switches the item off, which disables its instance and removes its alarm.
        row(tab, "Tea").findViewById(R.id.onoff).performClick();
        idle();
        assertFalse(TimeSignal.getTimeSignal(cr, item.id).enabled);
        TimeSignalInstance instance = first(context, item);
        assertFalse(instance.enabled);
        assertNull(alarmFor(context, instance));

        // The second tap switches it back on with a future time and a new alarm.
        row(tab, "Tea").findViewById(R.id.onoff).performClick();
        idle();
        assertTrue(TimeSignal.getTimeSignal(cr, item.id).enabled);
        instance = first(context, item);
        assertTrue(instance.enabled && instance.time > System.currentTimeMillis());
        assertNotNull(alarmFor(context, instance));
    }

    @Test
    public void anItemAddedFromTheTabIsEditedSavedAndScheduled() {
        Activity tab = openTab();
        Activity editor = add(tab, R.id.add_timesiganl_item);
        setTime(editor, 6, 45);
        ((EditTextPreference) settings(editor).findPreference("label")).setText("Tea");
        chooseSound(editor, 5);
        ((VolumePreference) settings(editor).findPreference("volume")).setVolumeValue(40);
        // firstDay is the first entry in the calendar's day order; clicking the first child of
        // repeat_days1 clears that day from the default all-days mask.
        int firstDay = Utils.getDayOrderOfCalendar(context)[0];
        ((ViewGroup) editor.findViewById(R.id.repeat_days1)).getChildAt(0).performClick();
        saveSettings(editor);

        List<TimeSignal> saved = TimeSignal.getTimeSignals(cr, null);
        assertEquals(1, saved.size());
        TimeSignal ts = saved.get(0);
        assertTrue(ts.isNormalItem() && ts.enabled);
        assertEquals("Tea", ts.label);
        assertEquals(5, ts.ringtone);
        assertEquals(40, ts.volume);
        // For example, with firstDay = Calendar.SUNDAY (1), bit (1 + 5) % 7 = 6 is cleared: 0x7F &
        // ~0x40 = 0x3F.
        assertEquals(0x7F & ~(1 << ((firstDay + 5) % 7)), ts.daysOfWeek.getCode());
        TimeSignalInstance instance = first(context, ts);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(instance.time);
        assertEquals(6, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, time.get(Calendar.MINUTE));
        // The next occurrence never falls on the cleared day.
        assertTrue(time.get(Calendar.DAY_OF_WEEK) != firstDay);
        assertTrue(instance.time > System.currentTimeMillis());
        assertNotNull(alarmFor(context, instance));

        // Opened again from its row, a new time and label move to its instance.
        row(tab, "Tea").findViewById(R.id.list_item).performClick();
        // Clicking the row opened the editor for the stored item.
        editor = editor(shadowOf(tab).getNextStartedActivity());
        setTime(editor, 7, 10);
        ((EditTextPreference) settings(editor).findPreference("label")).setText("Tea break");
        saveSettings(editor);
        instance = first(context, ts);
        // The new label is carried over to the instance as well.
        assertEquals("Tea break", instance.label);
        time.setTimeInMillis(instance.time);
        assertEquals(7, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(10, time.get(Calendar.MINUTE));
        // The alarm is set at getFireTime, which can be earlier than instance.time when correction
        // is on.
        assertEquals(instance.getFireTime(context).getTimeInMillis(), alarmFor(context, instance).triggerAtTime);
    }

    @Test
    public void aSwitchedOffItemSavedAgainIsOnAndScheduled() {
        TimeSignal item = save(context, signal(context, TimeSignal.TYPE_ITEM, "Tea", HOUR, 0x7F));
        Activity tab = openTab();
        row(tab, "Tea").findViewById(R.id.onoff).performClick();
        idle();
        row(tab, "Tea").findViewById(R.id.list_item).performClick();
        // Saving from the editor with no changes switches the item back on and schedules it.
        saveSettings(editor(shadowOf(tab).getNextStartedActivity()));
        TimeSignalInstance instance = first(context, item);
        assertTrue(instance.enabled && instance.time > System.currentTimeMillis());
        assertNotNull(alarmFor(context, instance));
    }

    @Test
    public void aGroupAddedFromTheTabGetsItsTimesFromItsOwnList() {
        Activity tab = openTab();
        Activity editor = add(tab, R.id.add_timesiganl_group);
        // The group editor has no time row, because a group's times are kept in its own list.
        assertNull(settings(editor).findPreference("time"));
        ((EditTextPreference) settings(editor).findPreference("label")).setText("Work");
        saveSettings(editor);
        TimeSignal group = TimeSignal.getTimeSignals(cr, null).get(0);
        assertTrue(group.isGroup() && "Work".equals(group.label));
        // A new group has no instances until times are added.
        assertNull(first(context, group));

        // The instance list is opened with the group in the PARENT_EXTRAS extra.
        Activity times = Robolectric.buildActivity(InstanceListActivity.class,
                new Intent().putExtra(InstanceListActivity.PARENT_EXTRAS, group)).setup().get();
        idle();
        shadowOf(times).clickMenuItem(R.id.add_timesignal);
        editor = editor(shadowOf(times).getNextStartedActivity());
        setTime(editor, 9, 15);
        saveSettings(editor);
        TimeSignalInstance instance = first(context, group);
        assertEquals(9, instance.hour);
        assertEquals(15, instance.minutes);
        // useTsSetting is set for a time added from the list this way.
        assertTrue(instance.useTsSetting);
        assertNotNull(alarmFor(context, instance));
        show(times);
        assertEquals(1, list(times).getCount());

        // Free use allows three groups.
        save(context, signal(context, TimeSignal.TYPE_GROUP, "Two", HOUR, 0x7F));
        // Work, Two and Three make three stored groups.
        save(context, signal(context, TimeSignal.TYPE_GROUP, "Three", HOUR, 0x7F));
        pick(tab, R.id.add_timesiganl_group);
        // With three groups stored, the add-group entry starts no editor.
        assertNull(shadowOf(tab).getNextStartedActivity());
    }

    @Test
    public void previewPlaysTheChosenSound() throws Exception {
        // A local list collects the players created in this test only.
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The media source reports a 252 ms duration, and file-descriptor sources are keyed as
        // "raw@" plus the offset, so a raw resource can be compared by its start offset.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(252, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        Activity editor = add(openTab(), R.id.add_timesiganl_item);
        chooseSound(editor, 3);

        // The preview menu item plays the chosen sound before anything is saved.
        shadowOf(editor).clickMenuItem(R.id.preview);
        idle();
        // Opens the same raw resource only to read its start offset, then closes it.
        AssetFileDescriptor beepbeep = context.getResources().openRawResourceFd(R.raw.ts_beepbeep_252);
        assertEquals(DataSource.toDataSource("raw@" + beepbeep.getStartOffset()), players.get(0).getDataSource());
        beepbeep.close();
        assertTrue(players.get(0).isReallyPlaying());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The preview notification id is Long.valueOf(-1L).hashCode(), which is 0, since -1L ^
        // (-1L >>> 32) has zero low bits.
        assertNotNull(shadowOf(nm).getNotification("timesignal", Long.valueOf(-1L).hashCode()));

        // After its three plays the preview ends and takes its notification with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds covers three plays of 252 ms.
        assertNull(shadowOf(nm).getNotification("timesignal", Long.valueOf(-1L).hashCode()));
    }

    @Test
    public void aSwipedGroupIsDeletedWithItsTimesAndUndoBringsThemBack() {
        TimeSignal group = save(context, signal(context, TimeSignal.TYPE_GROUP, "Work", HOUR, 0x7F), 9, 17);
        // The times are read before the delete, so their ids and hours can be checked after the
        // undo.
        List<TimeSignalInstance> times = TimeSignalInstance.getInstancesByTimeSignalId(cr, group.id);
        Activity tab = openTab();
        View row = row(tab, "Work");
        ListView list = list(tab);
        // The swipe runs along the vertical middle of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Sends down at x 20, moves to 120 and 400, and lifts at 400: a 380 px swipe to the right,
        // with every event stamped with the same down time.
        for (float[] step : new float[][] { { MotionEvent.ACTION_DOWN, 20 },
                { MotionEvent.ACTION_MOVE, 120 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down, (int) step[0], step[1], y, 0));
        }
        // One second of looper time lets the swipe finish and the delete run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(TimeSignal.getTimeSignal(cr, group.id));
        assertNull(first(context, group));
        // The alarm of the group's first time is gone with it.
        assertNull(alarmFor(context, times.get(0)));

        // The undo action in the toast restores the group and its times.
        tab.findViewById(R.id.toast_action).performClick();
        idle();
        assertEquals("Work", TimeSignal.getTimeSignal(cr, group.id).label);
        for (TimeSignalInstance time : times) {
            // Each time is restored under its original id, with a future time and a new alarm.
            TimeSignalInstance restored = TimeSignalInstance.getInstance(cr, time.id);
            assertEquals(time.hour, restored.hour);
            assertTrue(restored.time > System.currentTimeMillis());
            assertNotNull(alarmFor(context, restored));
        }
    }

    @Test
    public void settingsCopiedFromOneSignalArePastedOnAnother() {
        // Tea is the source of the copied ringtone, volume and vibrate settings.
        TimeSignal tea = signal(context, TimeSignal.TYPE_ITEM, "Tea", HOUR, 0x7F);
        tea.ringtone = 5;
        tea.volume = 30;
        tea.setVibrate(true);
        save(context, tea);
        TimeSignal work = signal(context, TimeSignal.TYPE_GROUP, "Work", HOUR, 0);
        // Work's own auto-delete flag is expected to survive the paste.
        work.setAutoDelete(true);
        save(context, work, 9);
        // This time differs from the ones save() creates in its fourth argument; after the paste
        // it keeps ringtone 0 while the first listed time takes 5.
        TimeSignalInstance own = new TimeSignalInstance(work, 17, 0, false, true);
        TimeSignalInstance.addInstance(context, own, true);
        Activity tab = openTab();
        // The fragment is looked up by its "TimeSignal" tag so its action-mode handler can be
        // called directly.
        TimeSignalFragment fragment = (TimeSignalFragment) tab.getFragmentManager().findFragmentByTag("TimeSignal");

        // A long click selects the row, and the handler is then called with a null mode and a
        // RoboMenuItem carrying the action id.
        row(tab, "Tea").findViewById(R.id.list_item).performLongClick();
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_copy_settings));
        row(tab, "Work").findViewById(R.id.list_item).performLongClick();
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.action_paste_settings));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Pasting asks for confirmation, and the positive button applies it.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        work = TimeSignal.getTimeSignal(cr, work.id);
        assertEquals(5, work.ringtone);
        assertEquals(30, work.volume);
        // Vibrate comes from Tea, while auto-delete is Work's own value.
        assertTrue(work.isVibrate() && work.isAutoDelete());
        List<TimeSignalInstance> times = TimeSignalInstance.getInstancesByTimeSignalId(cr, work.id);
        // The time at index 0 takes the pasted ringtone.
        assertEquals(5, times.get(0).ringtone);
        assertEquals(0, TimeSignalInstance.getInstance(cr, own.id).ringtone);
    }
}
