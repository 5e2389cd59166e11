/*
 * Checks the data jobs of AlarmProvider through the static helpers of Alarm, AlarmInstance,
 * AlarmSettings, RepeatSettings and History, starting from Robolectric's fresh seeded database.
 * setUp registers two observers that count change notifications. assertHeard checks the alarm
 * count and resets it, so each call covers only the writes since the one before, while
 * historyChanges is compared as a running total. The helpers build unsaved alarms from the type 0
 * default alarm and count rows with raw selections.
 */
package com.fentavo.acplus.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/**
 * The alarm data jobs through AlarmProvider (content://com.fentavo.acplus.alarm), called as the
 * list, the settings screen, the calendar views and LaunchActivity call them. Every alarm write
 * must reach an observer of Alarm.CONTENT_URI, every history write one of History.CONTENT_URI.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmProviderTest {
    private Context context;
    private ContentResolver cr;
    /**
     * Bumped by the observers below, so counts can be checked right after each write.
     */
    private int alarmChanges;
    private int historyChanges;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
        // Descendant changes count too, so a notification on a single row's URI is heard.
        cr.registerContentObserver(Alarm.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                alarmChanges++;
            }
        });
        cr.registerContentObserver(History.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                historyChanges++;
            }
        });
    }

    @Test
    public void newDatabaseHoldsTheSeededRows() {
        Alarm template = Alarm.getDefaultAlarm(cr, 0);
        assertEquals(0, template.type);
        // Besides the listed alarms, the database holds a type 0 template with repeat type 3,
        // reminder and preview instances, and five settings rows with instance_id -1.
        assertEquals(3, RepeatSettings.getRepeatSettings(cr, template.id).type);
        assertEquals(1, AlarmInstance.getReminderInstance(cr).alarmType);
        assertEquals(2, AlarmInstance.getPreviewInstance(cr).alarmType);
        assertEquals(5, count(AlarmSettings.CONTENT_URI, "instance_id=-1"));

        // The list shows the workday group and the temporary item only.
        List<Alarm> listed = Alarm.getAlarms(cr, null, null, null);
        assertEquals(2, listed.size());
        // The listing's order between the two is not assumed, so each is picked with isGroup.
        Alarm group = listed.get(0).isGroup() ? listed.get(0) : listed.get(1);
        Alarm item = listed.get(0).isGroup() ? listed.get(1) : listed.get(0);
        assertTrue(group.isNormalGroup() && item.isNormalItem());
        assertEquals(2, AlarmInstance.getInstancesByAlarmId(cr, group.id).size());
        assertEquals(9, AlarmInstance.getInstancesByAlarmId(cr, item.id).get(0).hour);
    }

    @Test
    public void addItemWritesItsInstanceSettingsAndRepeat() throws Exception {
        Alarm item = newAlarm(11, 6, 45);
        // addAlarm writes the new id back into item, which the reads below rely on.
        Alarm.addAlarm(context, item, defaultSettings(), defaultRepeat(), null);
        assertHeard();

        assertEquals(11, Alarm.getAlarm(cr, item.id).type);
        List<AlarmInstance> instances = AlarmInstance.getInstancesByAlarmId(cr, item.id);
        assertEquals(1, instances.size());
        AlarmInstance instance = instances.get(0);
        assertEquals(11, instance.alarmType);
        // Compared as minutes of the day: 6 × 60 + 45 = 405.
        assertEquals(6 * 60 + 45, instance.hour * 60 + instance.minutes);
        assertEquals("Label 6", instance.label);
        assertTrue(instance.enabled && instance.useParentSetting);
        assertNotNull(AlarmSettings.getAlarmSettings(cr, item.id));
        assertEquals(3, RepeatSettings.getRepeatSettings(cr, item.id).type);
    }

    @Test
    public void addGroupWithInstancesAndOwnSettings() throws Exception {
        Alarm group = newAlarm(10, 0, 0);
        Alarm.addAlarm(context, group, defaultSettings(), defaultRepeat(), null);
        // A group gets no instance when it is added; its instances are added one by one.
        assertTrue(AlarmInstance.getInstancesByAlarmId(cr, group.id).isEmpty());

        AlarmInstance shared = new AlarmInstance(group, 8, 30, true, true);
        AlarmInstance.addInstance(cr, shared, defaultSettings(), true);
        AlarmInstance own = new AlarmInstance(group, 7, 0, true, false);
        // The last constructor argument becomes useParentSetting. Only own, with false, gets an
        // AlarmSettings row of its own.
        AlarmInstance.addInstance(cr, own, defaultSettings(), true);
        assertHeard();

        List<AlarmInstance> instances = AlarmInstance.getInstancesByAlarmId(cr, group.id);
        // The 07:00 instance, added second, comes before the 08:30 one.
        assertEquals(own.id, instances.get(0).id);
        assertEquals(shared.id, instances.get(1).id);
        assertNull(AlarmSettings.getAlarmSettings(cr, group.id, shared.id));
        assertNotNull(AlarmSettings.getAlarmSettings(cr, group.id, own.id));

        // Back to the group's settings: the instance's own row goes.
        own.useParentSetting = true;
        AlarmInstance.updateInstance(context, own, null, true);
        assertHeard();
        assertNull(AlarmSettings.getAlarmSettings(cr, group.id, own.id));
    }

    @Test
    public void updateItemCarriesTimeAndLabelToItsInstance() throws Exception {
        // Type 11 picks the seeded item, as type 10 picks the seeded group.
        Alarm item = seeded(11);
        AlarmSettings settings = AlarmSettings.getAlarmSettings(cr, item.id);
        RepeatSettings repeat = RepeatSettings.getRepeatSettings(cr, item.id);
        item.hour = 10;
        item.label = "Late";
        item.enabled = true;
        settings.volume = 50;
        repeat.type = 2;
        Alarm.updateAlarm(context, item, settings, repeat, null);
        assertHeard();

        AlarmInstance instance = AlarmInstance.getInstancesByAlarmId(cr, item.id).get(0);
        assertEquals(10, instance.hour);
        assertEquals("Late", instance.label);
        assertTrue(instance.enabled);
        // The update replaces rows rather than adding them, so the alarm still has one settings
        // row and one repeat row.
        assertEquals(1, count(AlarmSettings.CONTENT_URI, "alarm_id=" + item.id));
        assertEquals(50, AlarmSettings.getAlarmSettings(cr, item.id).volume);
        assertEquals(1, count(RepeatSettings.CONTENT_URI, "alarm_id=" + item.id));
        assertEquals(2, RepeatSettings.getRepeatSettings(cr, item.id).type);
    }

    @Test
    public void enableAndDisable() {
        Alarm item = seeded(11);
        // Switching an item on also switches on its instance.
        Alarm.enableAlarm(context, item, true);
        assertHeard();
        assertTrue(Alarm.getAlarm(cr, item.id).enabled);
        assertTrue(AlarmInstance.getInstancesByAlarmId(cr, item.id).get(0).enabled);

        // A group's switch leaves its instances' own switches alone.
        Alarm group = seeded(10);
        Alarm.enableAlarm(context, group, false);
        AlarmInstance instance = AlarmInstance.getInstancesByAlarmId(cr, group.id).get(0);
        assertTrue(instance.enabled);
        // The instance is switched off through its own call.
        AlarmInstance.enableInstance(context, instance, false);
        assertHeard();
        assertFalse(AlarmInstance.getInstance(cr, instance.id).enabled);
    }

    @Test
    public void deleteAndUndoRestoreTheSameIds() throws Exception {
        // As the list's swipe delete buffers the group, then its undo.
        Alarm group = seeded(10);
        // Snapshots taken before the delete are what the undo writes back, ids included.
        List<AlarmInstance> instances = AlarmInstance.getInstancesByAlarmId(cr, group.id);
        RepeatSettings repeat = RepeatSettings.getRepeatSettings(cr, group.id);
        List<AlarmSettings> settings = AlarmSettings.getAlarmSettingsList(cr, group.id);
        // The delete reaches the instance, settings and repeat rows too, as the loop checks each
        // table by alarm_id.
        Alarm.deleteAlarm(context, group.isCalendarGroup(), group.id);
        assertHeard();
        assertNull(Alarm.getAlarm(cr, group.id));
        for (Uri uri : new Uri[] {AlarmInstance.CONTENT_URI, AlarmSettings.CONTENT_URI, RepeatSettings.CONTENT_URI}) {
            assertEquals(0, count(uri, "alarm_id=" + group.id));
        }

        Alarm.restoreAlarm(context, group, instances, settings, repeat, null);
        assertHeard();
        assertEquals(group.label, Alarm.getAlarm(cr, group.id).label);
        assertEquals(instances, AlarmInstance.getInstancesByAlarmId(cr, group.id));
        assertNotNull(AlarmSettings.getAlarmSettings(cr, group.id));
        assertEquals(repeat.value, RepeatSettings.getRepeatSettings(cr, group.id).value);

        // One instance of the group, and its undo.
        AlarmInstance instance = instances.get(1);
        // Removes one instance. addInstance below re-adds it with no settings, and it is read back
        // under its old id.
        AlarmInstance.deleteInstances(context, group.id, instance.id);
        assertHeard();
        assertNull(AlarmInstance.getInstance(cr, instance.id));
        AlarmInstance.addInstance(cr, instance, null, true);
        assertHeard();
        assertEquals(instance.label, AlarmInstance.getInstance(cr, instance.id).label);
    }

    @Test
    public void loaderListsItemsAndGroupsInEachSortOrder() throws Exception {
        // G: group 00:00 off; N: item 09:00 off; E: item 18:00 on, the only one with a next time.
        Alarm late = newAlarm(11, 18, 0);
        Alarm.addAlarm(context, late, defaultSettings(), defaultRepeat(), null);
        AlarmInstance instance = AlarmInstance.getInstancesByAlarmId(cr, late.id).get(0);
        // One minute ahead gives E the one next time in the list.
        instance.time = System.currentTimeMillis() + 60000;
        AlarmInstance.updateInstance(context, instance);

        // Rows are the four priorities and columns the five order values. Under priorities 0 and
        // 1, order 0 alone differs from orders 1 to 4; under priorities 2 and 3 every order gives
        // the same rows.
        String[][] expected = {
                {"GNE", "GEN", "GEN", "GEN", "GEN"}, // type ascending
                {"NEG", "ENG", "ENG", "ENG", "ENG"}, // type descending
                {"EGN", "EGN", "EGN", "EGN", "EGN"}, // enabled first, type ascending
                {"ENG", "ENG", "ENG", "ENG", "ENG"}, // enabled first, type descending
        };
        for (int priority = 0; priority < 4; priority++) {
            for (int order = 0; order < 5; order++) {
                // Both preferences are stored as strings. Each combination is then read through
                // the cursor loader, called synchronously.
                AlarmPreferences.getSharedPreferences(context).edit()
                        .putString(AlarmPreferences.KEY_LIST_PRIORITY, Integer.toString(priority))
                        .putString(AlarmPreferences.KEY_LIST_ORDER, Integer.toString(order)).commit();
                StringBuilder rows = new StringBuilder();
                Cursor c = Alarm.getAlarmsCursorLoader(context).loadInBackground();
                while (c.moveToNext()) {
                    Alarm alarm = new Alarm(c);
                    rows.append(alarm.isGroup() ? 'G' : alarm.enabled ? 'E' : 'N');
                }
                c.close();
                // The message names the failing combination, for example "1/0".
                assertEquals(priority + "/" + order, expected[priority][order], rows.toString());
            }
        }
    }

    @Test
    public void historyIsWrittenAndDeletedByDateAndByAlarm() {
        Calendar day = Calendar.getInstance();
        // set leaves the milliseconds from the current time, which the hour-wide windows below do
        // not notice.
        day.set(2024, Calendar.MARCH, 10, 7, 0, 0);
        long today = day.getTimeInMillis();
        // deleteAlarmHistory(cr, 2, 12) below removes the rows built with 2 and 12 as their first
        // two arguments.
        History.addAlarmHistory(cr, new History(1, 11, 11, today, "a"));
        History.addAlarmHistory(cr, new History(2, 12, 10, today + 3600000, "b"));
        History.addAlarmHistory(cr, new History(2, 12, 10, today - 86400000, "c"));
        History.addAlarmHistory(cr, new History(2, 13, 10, today - 86400000, "d"));
        // One notification for each added row.
        assertEquals(4, historyChanges);

        // Spans 00:00 to 24:00 of that day: 07:00 − 7 h and 07:00 + 17 h. It holds a at 07:00 and
        // b at 08:00, while c and d, a day earlier, fall outside.
        List<History> shown = History.getAlarmHistorys(context, today - 7 * 3600000, today + 17 * 3600000);
        assertEquals(2, shown.size());
        assertEquals("a", shown.get(0).label);

        // Removes that day's rows, a and b.
        History.deleteHistory(cr, day);
        assertEquals(0, History.getAlarmHistorys(context, today - 7 * 3600000, today + 17 * 3600000).size());
        // Removes c; d differs in its second argument and stays.
        History.deleteAlarmHistory(cr, 2, 12);
        List<History> left = History.getAlarmHistorys(context, 0, Long.MAX_VALUE);
        assertEquals(1, left.size());
        assertEquals("d", left.get(0).label);
        // The cast picks the Calendar overload, and null clears every row.
        History.deleteHistory(cr, (Calendar) null);
        assertEquals(0, count(History.CONTENT_URI, null));
        // Four adds and three delete calls make 7, so each delete call notified once, even the one
        // that removed two rows.
        assertEquals(7, historyChanges);
    }

    @Test
    public void expiredAlarmsAndHistoryGoAtLaunch() throws Exception {
        long now = System.currentTimeMillis();
        // Forty days old is past the default period of one month; one day old is not.
        History.addAlarmHistory(cr, new History(1, 1, 11, now - 40L * 86400000, "old"));
        History.addAlarmHistory(cr, new History(1, 1, 11, now - 86400000, "new"));
        Alarm expired = newAlarm(11, 7, 0);
        // The expired item's repeat time lies three days back and the coming one's a day ahead.
        // Only the passed one goes, together with its instances.
        Alarm.addAlarm(context, expired, defaultSettings(), new RepeatSettings(now - 3 * 86400000L), null);
        Alarm coming = newAlarm(11, 7, 0);
        Alarm.addAlarm(context, coming, defaultSettings(), new RepeatSettings(now + 86400000L), null);
        // Reset so that assertHeard sees only the clean-up's notifications.
        alarmChanges = 0;

        // As LaunchActivity's start does, with the default history period of one month.
        History.deleteExpiredAlarmHistory(context);
        Alarm.deleteExpiredAlarm(cr);
        assertHeard();
        assertEquals("new", History.getAlarmHistorys(context, 0, Long.MAX_VALUE).get(0).label);
        assertEquals(1, count(History.CONTENT_URI, null));
        assertNull(Alarm.getAlarm(cr, expired.id));
        assertEquals(0, count(AlarmInstance.CONTENT_URI, "alarm_id=" + expired.id));
        assertNotNull(Alarm.getAlarm(cr, coming.id));
        // The seeded item and coming are the two type 11 alarms left.
        assertEquals(2, Alarm.getAlarms(cr, "type=11", null, null).size());
    }

    /** A new alarm as the "+" menu makes it: a copy of the default alarm, not yet saved. */
    private Alarm newAlarm(int type, int hour, int minutes) {
        Alarm alarm = Alarm.getDefaultAlarm(cr, 0);
        // -1 marks the alarm as not yet saved. addAlarm replaces it with the new row's id.
        alarm.id = -1;
        alarm.type = type;
        alarm.enabled = true;
        alarm.hour = hour;
        alarm.minutes = minutes;
        // The label follows the hour, so hour 6 gives "Label 6".
        alarm.label = "Label " + hour;
        return alarm;
    }

    private AlarmSettings defaultSettings() {
        // The settings and repeat copied for new alarms are the template's rows.
        return AlarmSettings.getAlarmSettings(cr, Alarm.getDefaultAlarm(cr, 0).id);
    }

    private RepeatSettings defaultRepeat() {
        return RepeatSettings.getRepeatSettings(cr, Alarm.getDefaultAlarm(cr, 0).id);
    }

    private Alarm seeded(int type) {
        // Takes the first alarm of the given type: 10 gives the seeded group, 11 the seeded item.
        return Alarm.getAlarms(cr, "type=" + type, null, null).get(0);
    }

    private int count(Uri uri, String selection) {
        Cursor c = cr.query(uri, null, selection, null, null);
        try {
            // The cursor is closed in finally, even when getCount throws.
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** Observers of Alarm.CONTENT_URI heard the last change; counting starts again. */
    private void assertHeard() {
        // Passes when any alarm notification arrived since the last reset.
        assertTrue(alarmChanges > 0);
        alarmChanges = 0;
    }
}
