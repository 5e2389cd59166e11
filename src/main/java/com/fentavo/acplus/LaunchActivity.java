/*
 * Runs the app's launch sequence: ensure runtime permissions, then either do first-run setup or go
 * straight to the main screen. Missing calendar and storage permissions are requested first, with
 * a rationale or settings dialog when they are refused, and onRequestPermissionsResult re-enters
 * launchApp once they are granted. On a first run it stores default preferences and seeds holiday
 * data in the background, then waits for the user's button press. Each launch then deletes expired
 * data in the background, runs the VersionUtils setup check and opens AllInOneActivity with the
 * original intent's extras, plus any update notes collected since the stored version code.
 */
package com.fentavo.acplus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmPreferences;
import com.fentavo.acplus.alarm.AlarmUtils;
import com.fentavo.acplus.alarm.History;
import com.fentavo.acplus.calendar.CalendarInfo;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.timer.TimerPreferences;
import com.fentavo.acplus.timesignal.TimeSignalPreferences;
import com.fentavo.acplus.timesignal.TimeSignalUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LaunchActivity extends Activity {
    /**
     * Maps a version code to the string resource describing that release; lookups pass -1 as the
     * default, so a code with no entry is skipped.
     */
    private static final SparseIntArray UPDATE_MSGS = new SparseIntArray();
    /**
     * Saved to AboutPreferences as the last version seen; a lower saved value means update notes
     * are due.
     */
    private static final int CURRENT_VERSION_CODE = 1024;
    /**
     * Tags permission requests so onRequestPermissionsResult can recognise their replies.
     */
    private static final int REQUEST_CODE_PERMISSION = 75218;

    static {
        UPDATE_MSGS.put(1001, R.string.update_msg_1001);
        UPDATE_MSGS.put(1002, R.string.update_msg_1002);
        UPDATE_MSGS.put(1003, R.string.update_msg_1003);
        UPDATE_MSGS.put(1004, R.string.update_msg_1004);
        UPDATE_MSGS.put(1005, R.string.update_msg_1005);
        UPDATE_MSGS.put(1006, R.string.update_msg_1006);
        UPDATE_MSGS.put(1007, R.string.update_msg_1007);
        UPDATE_MSGS.put(1008, R.string.update_msg_1008);
        UPDATE_MSGS.put(1010, R.string.update_msg_1010);
        UPDATE_MSGS.put(1011, R.string.update_msg_1011);
        UPDATE_MSGS.put(1012, R.string.update_msg_1012);
        UPDATE_MSGS.put(1013, R.string.update_msg_1013);
        UPDATE_MSGS.put(1014, R.string.update_msg_1014);
        UPDATE_MSGS.put(1015, R.string.update_msg_1015);
        UPDATE_MSGS.put(1016, R.string.update_msg_1016);
        UPDATE_MSGS.put(1017, R.string.update_msg_1017);
        UPDATE_MSGS.put(1018, R.string.update_msg_1018);
        UPDATE_MSGS.put(1019, R.string.update_msg_1019);
        UPDATE_MSGS.put(1020, R.string.update_msg_1020);
        UPDATE_MSGS.put(1021, R.string.update_msg_1021);
        UPDATE_MSGS.put(1022, R.string.update_msg_1022);
        UPDATE_MSGS.put(1023, R.string.update_msg_1023);
        UPDATE_MSGS.put(1024, R.string.update_msg_1024);
    }

    private View mProgressContainer;
    private View mLaunchContainer;
    private VersionUtils mVersionUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate but before setContentView, so the inflated layout uses the
        // user's chosen theme.
        super.setTheme(ThemeUtils.getCurrentThemeFactory(this).getActivityTheme().getThemeResId());
        setContentView(R.layout.launch_activitey);
        mLaunchContainer = findViewById(R.id.launch_container);
        mProgressContainer = findViewById(R.id.progressContainer);
        // The progress view stays up until launch work finishes; the welcome container appears
        // only on a first run, after holiday setup.
        mProgressContainer.setVisibility(View.VISIBLE);
        mLaunchContainer.setVisibility(View.GONE);
        mVersionUtils = new VersionUtils(this);

        // Runtime permissions exist only from Android 6.0 on; older devices grant them at install
        // time and go straight to launchApp.
        if (Utils.isMarshmallowOrLater()) {
            Map<Integer, String[]> deniedPermissions = getDenyedPerssions();
            if (deniedPermissions.size() > 0) {
                requirePermissions(deniedPermissions);
                // Launch waits; onRequestPermissionsResult resumes it once the user answers.
                return;
            }
        }
        launchApp();
    }

    /**
     * Flattens the map into one permission array and asks for all of them in a single request. If
     * the system says any of them needs a rationale, a non-cancelable dialog first lists each
     * group's description after the intro text, and the request is sent only when OK is pressed.
     * HashMap gives no fixed order, so the order of descriptions is not fixed.
     */
    private void requirePermissions(Map<Integer, String[]> deniedPermissions) {
        List<String> permissions = new ArrayList<>();
        boolean showRationale = false;
        for (Integer msg : deniedPermissions.keySet()) {
            String[] items = deniedPermissions.get(msg);
            for (String perm : items) {
                permissions.add(perm);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                    showRationale = true;
                }
            }
        }
        final String[] requiredPermissions = getStringArray(permissions);

        if (showRationale) {
            String info = getString(R.string.permission_add_info);
            for (int msg : deniedPermissions.keySet()) {
                info += getString(msg);
            }

            AlertDialog builder = new AlertDialog.Builder(LaunchActivity.this)
                    .setTitle(R.string.permission_add_titile)
                    .setMessage(info)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(LaunchActivity.this, requiredPermissions, REQUEST_CODE_PERMISSION);
                        }
                    }).setCancelable(false).create();
            builder.show();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Copies the list into an array of the same length, keeping its order.
     */
    private String[] getStringArray(List<String> permissions) {
        final String[] requiredPermissions = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            requiredPermissions[i] = permissions.get(i);
        }
        return requiredPermissions;
    }

    /**
     * Keys are the string resources that describe each group and values are the permissions to
     * request for it. Both calendar permissions are asked for together when either one is missing,
     * and an empty map means nothing is missing.
     */
    private Map<Integer, String[]> getDenyedPerssions() {
        Map<Integer, String[]> deniedPermissions = new HashMap<>();
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(LaunchActivity.this, android.Manifest.permission.READ_CALENDAR)
                || PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CALENDAR)) {
            deniedPermissions.put(R.string.permission_add_calender, new String[]{android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR});
        }
        if (!Utils.isMarshmallowOrLater()
                && PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)) {
            deniedPermissions.put(R.string.permission_add_phone, new String[]{android.Manifest.permission.READ_PHONE_STATE});
        }
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            deniedPermissions.put(R.string.permission_add_storage, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE});
        }
        return deniedPermissions;
    }

    private void launchApp() {
        // Returning users get update notes and go straight on; a first run falls through to setup.
        if (!AboutPreferences.isFirstLaunch(this)) {
            String versionUpdateMsg = null;
            int oldVersionCode = AboutPreferences.getVersionCode(this);
            if (oldVersionCode < CURRENT_VERSION_CODE) {
                // The new version code is stored before the notes are built, so the notes appear
                // only once.
                AboutPreferences.setVersionCode(this, CURRENT_VERSION_CODE);
                // Collect the messages of at most the three latest versions
                for (int i = 0; i < (CURRENT_VERSION_CODE - oldVersionCode); i++) {
                    int resId = UPDATE_MSGS.get(CURRENT_VERSION_CODE - i, -1);
                    if (resId > 0) {
                        if (versionUpdateMsg == null) {
                            versionUpdateMsg = getString(resId);
                        } else {
                            versionUpdateMsg += "\n\n" + getString(resId);
                        }
                    }
                    if (i >= 2) {
                        break;
                    }
                }
            }
            // Passed as the isFirstLaunch flag, so on later runs alarm and time-signal settings
            // are copied only when the app is opened through ACTION_MAIN.
            boolean startFromLauncher = (getIntent() != null) && Intent.ACTION_MAIN.equals(getIntent().getAction());
            startAlarmCalendar(startFromLauncher, versionUpdateMsg);
            return;
        }

        ((TextView) findViewById(R.id.progressText)).setText(R.string.app_progress_wait);
        GeneralPreferences.setDefaultValues(this);
        AlarmPreferences.setDefaultValues(this);
        TimeSignalPreferences.setDefaultValues(this);
        TimerPreferences.setDefaultValues(this);
        // Runs in the background and reveals the welcome view when it finishes, so the button
        // below cannot be pressed before the holidays are seeded.
        initHoliday();
        ((Button) findViewById(R.id.setButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and version code are saved only on this press; leaving the screen
                // earlier repeats first-run setup on the next launch.
                AboutPreferences.setFirstLaunchFlag(LaunchActivity.this);
                AboutPreferences.setVersionCode(LaunchActivity.this, CURRENT_VERSION_CODE);
                startAlarmCalendar(true, null);
            }
        });
    }

    private void initHoliday() {
        // Builds the first-run holiday message off the main thread and returns null when holidays
        // were already set up. When device holiday calendars exist they are imported, and a
        // message naming them, joined by the concat string, is produced only if that import fails.
        // Otherwise the locale's country is looked up in holiday_country_values, and the entry at
        // the same index in the parallel entries array names the country for the online import.
        // Either way a personal holiday group is created and the cache refreshed.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if (AboutPreferences.isHolidayInited(LaunchActivity.this)) {
                    return null;
                }

                Context context = LaunchActivity.this;
                List<CalendarInfo> calendars = new CalendarMgr(context).queryHolidayCalendars(1);
                SpecificDayUtils specificDayUtils = new SpecificDayUtils(context);
                String welcomMsg = null;
                if (calendars.size() > 0) {
                    boolean initResult = new SpecificDayUtils(context).InitGoogleCalendarHoliday(calendars);
                    if (!initResult) {
                        StringBuilder sb = new StringBuilder();
                        boolean first = true;
                        for (CalendarInfo calendar : calendars) {
                            if (first) {
                                first = false;
                            } else {
                                sb.append(getString(R.string.concat));
                            }
                            sb.append(calendar.getDisplayName());
                        }
                        welcomMsg = getString(R.string.msg_init_holiday_calendar, sb.toString());
                    }
                } else {
                    String[] holidayCountryValues = getResources().getStringArray(R.array.holiday_country_values);
                    String[] holidayCountryEntries = getResources().getStringArray(R.array.holiday_country_entries);
                    int countryIndex = -1;
                    String country = SpecificDayUtils.getCountry(Locale.getDefault());
                    if (country != null) {
                        for (int i = 0; i < holidayCountryValues.length; i++) {
                            if (country.equals(holidayCountryValues[i])) {
                                countryIndex = i;
                                break;
                            }
                        }
                    }
                    // A country that is not in the list, or a null country, leaves the index at
                    // -1, so no import is attempted and the fallback message is used.
                    if (countryIndex >= 0 && specificDayUtils.InitGoogleAPIHoliday(holidayCountryEntries[countryIndex], country)) {
                        welcomMsg = getString(R.string.msg_init_holiday_api, holidayCountryEntries[countryIndex]);
                    }
                }
                if (welcomMsg == null) {
                    welcomMsg = getString(R.string.msg_not_init_holiday);
                }
                specificDayUtils.initPersonalGroup(getString(R.string.label_personal_holiday));
                specificDayUtils.refreshCache(true);
                return welcomMsg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the UI thread, swapping the progress view for the welcome view; a null
                // message hides the holiday text.
                mProgressContainer.setVisibility(View.GONE);
                mLaunchContainer.setVisibility(View.VISIBLE);
                initWelcomMsg(msg);
                AboutPreferences.setHolidayInitedFlag(LaunchActivity.this);
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the VersionUtils instance created in onCreate.
        mVersionUtils.dispose();
    }

    /**
     * A null message hides the holiday line. The legacy note is shown only when VersionUtils
     * reports that package installed, and the five welcome strings are joined with blank lines.
     */
    private void initWelcomMsg(String welcomMsg) {
        TextView holidayText = (TextView) mLaunchContainer.findViewById(R.id.holiday_text);
        if (welcomMsg != null) {
            holidayText.setText(welcomMsg);
        } else {
            holidayText.setVisibility(View.GONE);
        }

        if (VersionUtils.isAlarmCalendarPackageInstalled(this)) {
            mLaunchContainer.findViewById(R.id.legacy_text).setVisibility(View.VISIBLE);
        }

        String msgWelcom1 = getString(R.string.msg_welcome_1);
        String msgWelcom2 = getString(R.string.msg_welcome_2);
        String msgWelcom3 = getString(R.string.msg_welcome_3);
        String msgWelcom4 = getString(R.string.msg_welcome_4);
        String msgWelcom5 = getString(R.string.msg_welcome_5);
        TextView infoText = (TextView) mLaunchContainer.findViewById(R.id.info_text);
        infoText.setText(msgWelcom1 + "\n\n" + msgWelcom2 + "\n\n" + msgWelcom3 + "\n\n" + msgWelcom4 + "\n\n" + msgWelcom5);
    }

    /**
     * When isFirstLaunch is true, alarm and time-signal settings are copied first, on the UI
     * thread. Expired specific days, alarm history and alarms are then deleted in the background,
     * and the next step runs in onPostExecute.
     */
    private void startAlarmCalendar(boolean isFirstLaunch, final String versionUpdateMsg) {
        if (isFirstLaunch) {
            AlarmUtils.copyAlarmSettings(this, null);
            TimeSignalUtils.copyTimeSignalSettings(this, null);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SpecificDayUtils sdu = new SpecificDayUtils(LaunchActivity.this);
                sdu.deleteExpiredSpecificDays();
                sdu.refreshCache(false);
                History.deleteExpiredAlarmHistory(LaunchActivity.this);
                // A failure here is logged so that the main screen still opens.
                try {
                    Alarm.deleteExpiredAlarm(getContentResolver());
                } catch (Exception ex) {
                    Log.e("Delete expired alarm failed!", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                startAppWithVersionCheck(versionUpdateMsg);
            }
        }.execute();
    }

    /**
     * Extras from the launching intent are forwarded so requests from other entry points reach
     * AllInOneActivity. The main activity starts from the setup callback, or at once if starting
     * the setup throws.
     */
    private void startAppWithVersionCheck(final String versionUpdateMsg) {
        final Intent intent = new Intent(LaunchActivity.this, AllInOneActivity.class);
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras != null && extras.size() > 0) {
            intent.putExtras(getIntent().getExtras());
        }
        try {
            mVersionUtils.startSetupWithQuery(new Runnable() {
                @Override
                public void run() {
                    startMainActivity(versionUpdateMsg, intent);
                }
            });
        } catch (Exception e) {
            startMainActivity(versionUpdateMsg, intent);
        }
    }

    /**
     * The update notes travel as an extra for the main screen to show. This activity finishes so
     * Back does not return to it, and the zero transition removes the switch animation.
     */
    private void startMainActivity(String versionUpdateMsg, Intent intent) {
        if (versionUpdateMsg != null) {
            intent.putExtra("popup.message.extra", versionUpdateMsg);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (grantResults.length > 0) {
                final List<String> denyedPermissions = new ArrayList<>();
                Set<Integer> descStrIds = new HashSet<>();
                // Cleared if any refused permission has no rationale to show, meaning the user has
                // blocked further prompts; only Settings can then grant it.
                boolean showRationale = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        denyedPermissions.add(permissions[i]);
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            showRationale = false;
                        }
                        if (permissions[i].equals(android.Manifest.permission.READ_CALENDAR) || permissions[i].equals(android.Manifest.permission.WRITE_CALENDAR)) {
                            descStrIds.add(R.string.permission_add_calender);
                        } else if (permissions[i].equals(android.Manifest.permission.READ_PHONE_STATE)) {
                            descStrIds.add(R.string.permission_add_phone);
                        } else {
                            descStrIds.add(R.string.permission_add_storage);
                        }
                    }
                }
                if (denyedPermissions.size() > 0) {
                    String msg = getString(R.string.permission_add_info);
                    for (int strId : descStrIds) {
                        msg += getString(strId);
                    }
                    if (showRationale) {
                        AlertDialog builder = new AlertDialog.Builder(LaunchActivity.this)
                                .setTitle(R.string.permission_denyed_titile)
                                .setMessage(msg + getString(R.string.permission_again_info))
                                .setPositiveButton(R.string.permission_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LaunchActivity.this.finish();
                                    }
                                }).setNegativeButton(R.string.permission_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Asks again only for the permissions that were refused.
                                        ActivityCompat.requestPermissions(LaunchActivity.this, getStringArray(denyedPermissions), REQUEST_CODE_PERMISSION);
                                    }
                                }).setCancelable(false).create();

                        builder.show();
                    } else {
                        AlertDialog builder = new AlertDialog.Builder(LaunchActivity.this)
                                .setTitle(R.string.permission_denyed_titile)
                                .setMessage(msg + getString(R.string.permission_settings_info))
                                .setPositiveButton(R.string.permission_close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LaunchActivity.this.finish();
                                    }
                                }).setNegativeButton(R.string.permission_settings, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openSettings();
                                    }
                                }).setCancelable(false).create();
                        builder.show();
                    }
                } else {
                    launchApp();
                }
            } else {
                launchApp();
            }
        }
    }

    /**
     * Opens this app's system details page so the user can grant blocked permissions there;
     * finishing means the next launch checks permissions again.
     */
    private void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        finish();
    }
}
