/*
 * Robolectric tests that drive the Backup settings screen by clicks and check both the JSON file a
 * backup writes to emulated external storage and what a restore of it brings back. setUp makes
 * AsyncTasks run inline, mounts storage, stores a theme colour and reference volume, and adds one
 * specific-day group holding one dated day, so every test starts from known data. The tests cover
 * the file's layout, a restore over changed data, the roll-forward of passed yearly days, and an
 * unreadable file and unmounted storage.
 */
package com.fentavo.acplus;

import static com.fentavo.acplus.SettingsTest.click;
import static com.fentavo.acplus.SettingsTest.openHeader;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.fentavo.acplus.specifiyday.SpecificDay;
import com.fentavo.acplus.specifiyday.SpecificDayGroup;
import com.fentavo.acplus.specifiyday.SpecificDayMgr;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The backup and restore rows of the settings write and read AlarmCalendarPlus.bak. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Position handed to SettingsTest.openHeader to open the backup screen from the settings
     * headers.
     */
    private static final int BACKUP = 4;

    private final Context context = RuntimeEnvironment.getApplication();
    private final File file = new File(Environment.getExternalStorageDirectory(), "AlarmCalendarPlus/AlarmCalendarPlus.bak");
    private final SharedPreferences general = GeneralPreferences.getSharedPreferences(context);
    /**
     * The backup stores the reference volume as a fraction of this maximum, so the stored 3 is
     * expected in the file as 3.0 / maxVolume.
     */
    private final int maxVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
            .getStreamMaxVolume(AudioManager.STREAM_ALARM);
    private SpecificDayMgr days;

    @Before
    public void setUp() {
        // Runs each AsyncTask on the calling thread, so a click's backup or restore has finished
        // before the next assertion reads the file or the data.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ThemeUtils.setCurrentThemeFactory(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        general.edit().putString(GeneralPreferences.KEY_THEME_COLOR, "3").putInt(GeneralPreferences.KEY_REFERENCE_VOLUME, 3).commit();
        days = new SpecificDayMgr(context);
        // parseId takes the new group's row id from the returned Uri so the day can be filed under
        // it.
        long group = ContentUris.parseId(days.addSpecificDayGroup("Trips"));
        days.addSpecificDay(new SpecificDay("Sea", "20300704", false, group), false);
    }

    /** The theme and the specific days stay cached for the process: drop what these tests left. */
    @After
    public void tearDown() throws Exception {
        ThemeUtils.setCurrentThemeFactory(null);
        days.deleteSPDInfo();
    }

    @Test
    public void backupWritesTheJsonFileOfAllData() throws Exception {
        PreferenceFragment backup = openBackup();
        // Restore stays off while no readable backup file exists, and the end of this test expects
        // it on once the click has written one.
        assertFalse(backup.findPreference(BackupPreferences.KEY_RESTROE).isEnabled());
        click(backup, BackupPreferences.KEY_BACKUP);

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(json.getString("Date").matches("\\d{14}"));
        JSONObject prefs = json.getJSONObject(GeneralPreferences.SHARED_PREFS_NAME);
        assertEquals("3", prefs.getString("theme_color"));
        assertEquals(3.0 / maxVolume, prefs.getDouble("reference_volume"), 1e-9);
        assertFalse(json.getJSONObject("com.fentavo.acplus_alarm").getJSONObject("defaultSettings").has("Instance"));
        JSONArray alarms = json.getJSONArray("Alarm");
        assertEquals(2, alarms.length());
        for (int i = 0; i < alarms.length(); i++) {
            JSONObject alarm = alarms.getJSONObject(i);
            assertTrue(alarm.toString(), alarm.has("AlarmSetting") && alarm.has("RepeatSetting") && alarm.has("Instance"));
        }
        assertTrue(json.has("com.fentavo.acplus_timesignal") && json.has("TimeSignal")
                && json.has("com.fentavo.acplus_timer") && json.has("Timer"));
        // Days are nested in their group's object, under the same SpecificDay key as the outer
        // array.
        JSONObject group = json.getJSONArray("SpecificDay").getJSONObject(0);
        assertEquals("Trips", group.getString("label"));
        assertEquals("20300704", group.getJSONArray("SpecificDay").getJSONObject(0).getString("date"));

        assertTrue(backup.findPreference(BackupPreferences.KEY_RESTROE).isEnabled());
        assertTrue(backup.findPreference(BackupPreferences.KEY_BACKUP).getSummary().toString()
                .startsWith(context.getString(R.string.summary_backup_date)));
    }

    @Test
    public void restoreReadsBackTheSettingsAndSpecificDaysThenRestarts() throws Exception {
        PreferenceFragment backup = openBackup();
        click(backup, BackupPreferences.KEY_BACKUP);
        // Every backed-up value is changed and a new group added, so the assertions pass only if
        // restore replaces the data rather than merging: just Trips may remain.
        general.edit().putString(GeneralPreferences.KEY_THEME_COLOR, "0").putInt(GeneralPreferences.KEY_REFERENCE_VOLUME, 1).commit();
        days.deleteSPDInfo();
        days.addSpecificDayGroup("Other");

        click(backup, BackupPreferences.KEY_RESTROE);
        assertEquals(3, GeneralPreferences.getThemeColor(context));
        assertEquals(3, GeneralPreferences.getReferenceVolume(context));
        List<SpecificDayGroup> groups = days.getSpecificDayGroups();
        assertEquals(1, groups.size());
        assertEquals("Trips", groups.get(0).getLabel());
        assertEquals("20300704", days.getSpecificDays(groups.get(0).getId()).get(0).getDateStr());
        // Robolectric records the restart intent instead of launching the activity.
        Intent restart = shadowOf(backup.getActivity()).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void restoredYearlyDaysThatHavePassedMoveOnOnceEach() throws Exception {
        long group = days.getSpecificDayGroups().get(0).getId();
        // Two yearly days that have already passed this year (ten and five days ago), next to the
        // non-yearly Sea that lies ahead.
        days.addSpecificDay(new SpecificDay("Fair", date(-10, 0), true, group), false);
        days.addSpecificDay(new SpecificDay("Feast", date(-5, 0), true, group), false);
        PreferenceFragment backup = openBackup();
        click(backup, BackupPreferences.KEY_BACKUP);
        click(backup, BackupPreferences.KEY_RESTROE);

        new SpecificDayUtils(context).refreshCache(false);
        List<String> restored = new ArrayList<>();
        for (SpecificDay day : days.getSpecificDays(days.getSpecificDayGroups().get(0).getId())) {
            restored.add(day.getDateStr() + " " + day.getName() + (day.isEnabled() ? "" : " off"));
        }
        // Sorting makes the check independent of the order the manager returns days in.
        Collections.sort(restored);
        // Each passed yearly day is expected twice: at its old date, disabled, and one year later,
        // enabled; e.g. Fair appears at today minus ten days with off and at that date plus a year
        // without it. Sea stays as it was.
        assertEquals(Arrays.asList(date(-10, 0) + " Fair off", date(-5, 0) + " Feast off",
                date(-10, 1) + " Fair", date(-5, 1) + " Feast", "20300704 Sea"), restored);
    }

    /**
     * Today moved by days, then by years, in the app's date-string format; date(-5, 1) is five
     * days ago, one year on.
     */
    private static String date(int days, int years) {
        Calendar day = Utils.getToday();
        day.add(Calendar.DATE, days);
        day.add(Calendar.YEAR, years);
        return Utils.getDateFormat().format(day.getTime());
    }

    @Test
    public void unreadableFileKeepsRestoreOffAndUnmountedStorageSkipsBackup() throws Exception {
        // A file that exists but is not JSON must leave restore disabled and the backup summary
        // without a date.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        PreferenceFragment backup = openBackup();
        assertFalse(backup.findPreference(BackupPreferences.KEY_RESTROE).isEnabled());
        assertEquals(context.getString(R.string.summary_backup), backup.findPreference(BackupPreferences.KEY_BACKUP).getSummary());

        // Deleting the file first makes the final exists check show that the unmounted backup
        // wrote nothing.
        file.delete();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(backup, BackupPreferences.KEY_BACKUP);
        assertFalse(file.exists());
    }

    private PreferenceFragment openBackup() {
        // setup() runs the activity through creation and resume so its headers exist before one is
        // opened.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return openHeader(settings, BACKUP);
    }
}
