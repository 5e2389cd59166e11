/*
 * Screen for editing one alarm: a normal item, a group, a calendar group, or one instance inside a
 * group, including calendar-event filters for a calendar group itself. onCreate reads the Alarm,
 * an optional AlarmInstance and optional RepeatSettings from the arguments and picks which
 * preference XML blocks to inflate. onCreateView then loads working settings (sureAlarmSettings),
 * binds the widgets (initPreferences) and builds the header (initHeader), in that order. Edits
 * stay in the widgets until updateAlarmSettings copies them into mAlarmSettings, mLabel and the
 * calendar fields. saveAlarm then runs one of four AsyncTasks that persist, register the alarm
 * state and finish the activity; repeat and specific-day dialogs report back through onRepeatSet
 * and onSpecificDaySet.
 */
package com.fentavo.acplus.alarm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdView;
import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.core.SpecificDayBaseCategory;
import com.fentavo.acplus.specifiyday.SpecificDaySettingsFragment;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.TTSUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.AlarmRingtonePreference;
import com.fentavo.acplus.widget.CountPreference;
import com.fentavo.acplus.widget.EventOffsetTimePreference;
import com.fentavo.acplus.widget.SingleChoiceAdapter;
import com.fentavo.acplus.widget.TextFilterPreference;
import com.fentavo.acplus.widget.ThemeDatePickerDialog;
import com.fentavo.acplus.widget.ThemeListPreference;
import com.fentavo.acplus.widget.ThemeTimePickerDialog;
import com.fentavo.acplus.widget.TimeFilterPreference;
import com.fentavo.acplus.widget.TimeSelectedPreference;
import com.fentavo.acplus.widget.VolumePreference;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The lint suppression covers the Integer-keyed HashMap of filter settings. The fragment is its
 * own listener both for the time picker (onTimeSet) and for several preferences that share
 * onPreferenceChange.
 */
@SuppressLint("UseSparseArrays")
public class AlarmSettingsPreferences extends PreferenceFragment implements TimePickerDialog.OnTimeSetListener,
		Preference.OnPreferenceChangeListener {
	/**
	 * Bundle keys for onSaveInstanceState; onCreate reads them back when the fragment is
	 * recreated.
	 */
	private static final String ALARM_SETTINGS_EXTRA = "alarm_settings_extra";
	private static final String ALARM_HOUR_EXTRA = "alarm_hour_extra";
	private static final String ALARM_MINUTES_EXTRA = "alarm_minutes_extra";
	private static final String ALARM_LABEL_EXTRA = "alarm_label_extra";
	private static final String REPEAT_SETTINGS_EXTRA = "repeat_settings_extra";
	private static final String FILTER_SETTINGS_EXTRA = "filter_settings_extra";
	private static final String CALENDAR_TIME_EXTRA = "calendar_time_extra";
	private static final String CALENDAR_OFFSET_TIME_EXTRA = "calendar_offset_time_extra";

	/**
	 * Preference keys looked up in initPreferences. findPreference returns null for any key whose
	 * XML block onCreate did not add, which is why several fields are null-checked before use.
	 */
	private static final String KEY_HISTORY = "history";
	private static final String KEY_PERSISTENT_NOTIFICATION = "persistentNotification";
	private static final String KEY_NOTIFICATION_TIME = "notificationTime";
	private static final String KEY_NOTIFICATION_SOUND = "notificationSound";
	private static final String KEY_AUTO_DISMISS_NOTIFY = "autoDismissNotify";
	private static final String KEY_SHOW_CALENDAR = "showInCalendar";
	private static final String KEY_REPEAT = "repeat";
	private static final String KEY_RINGTONE = "ringtone";
	private static final String KEY_LABEL = "label";
	private static final String KEY_TIME = "time";
	private static final String KEY_VOLUME = "volume";
	private static final String KEY_VOLUME_CRESCENDO = "volumeCrescendo";
	private static final String KEY_VIBRATE = "vibrate";
	private static final String KEY_SILENT = "silent";
	private static final String KEY_VIBRATE_STRENGTH = "vibrateStrength";
	private static final String KEY_SNOOZE_INTERVAL = "snoozeInterval";
	private static final String KEY_SNOOZE_OFFSET = "snoozeOffset";
	private static final String KEY_MAX_SNOOZE_COUNT = "maxSnoozeCount";
	private static final String KEY_VOLUME_TO_MAX = "volumeTomax";
	private static final String KEY_AUTO_SILENT_TIME = "autoSilentTime";
	private static final String KEY_AUTO_SILENT_BEHAVIOR = "autoSilentBehavior";
	private static final String KEY_TITLE_FILTER = "titleFilter";
	private static final String KEY_LOCATION_FILTER = "locationFilter";
	private static final String KEY_START_FILTER = "startFilter";
	private static final String KEY_END_FILTER = "endFilter";
	private static final String KEY_REMINDER = "reminder";
	private static final String KEY_EVENT_TIME = "eventTime";
	private static final String KEY_EVENT_OFFSET_TIME = "eventOffsetTime";
	private static final String KEY_ALERT_TYPE = "alertType";

	/**
	 * Patterns for android.text.format.DateFormat; updateTime picks the 24-hour or the
	 * 12-hour-with-marker pattern from the app's general preference.
	 */
	private static final String M24 = "kk:mm";
	private static final String M12 = "h:mm aa";

	public static final String ALARM_KILLED = "com.fentavo.acplus.alarm.ALARM_KILLED";

	/**
	 * Argument keys written by newInstance and read in onCreate.
	 */
	private static final String KEY_ALARM = "arg_alarm";
	private static final String KEY_INSTANCE = "arg_instance";
	private static final String KEY_REPEATSETTINGS = "arg_repeatsettings";

	/**
	 * Alarm being edited; id -1 marks one that has not been saved yet, which sends saveAlarm to
	 * asyncAddAlarm.
	 */
	private Alarm mAlarm;
	/**
	 * Null when the alarm itself is edited; when set, id -1 means the instance is new.
	 */
	private AlarmInstance mInstance;
	/**
	 * Working copy of the alert settings. It stays null until sureAlarmSettings or a saved-state
	 * restore fills it, and onSaveInstanceState checks that before touching any widget.
	 */
	private AlarmSettings mAlarmSettings;
	/**
	 * Group settings, loaded on first need by updateInstancePreferences and shown read-only while
	 * an instance follows its group.
	 */
	private AlarmSettings mParentSettings;
	private RepeatSettings mRepeatSettings;
	/**
	 * Event filters keyed by filter type: 0 title, 1 location, 2 start, 3 end, matching the
	 * mapping in updateFilterSettings. Non-null only while a calendar group itself is edited, and
	 * that non-null value is what enables filter handling.
	 */
	private Map<Integer, FilterSettings> mFilterSettings;
	/**
	 * Combined event-time value from Alarm.getCalendarTime, written back to the alarm on save only
	 * when the event-time preference exists.
	 */
	private int mCalendarTime;
	private long mCalendarOffsetTime;
	/**
	 * Time chosen in the picker; written to the alarm or instance on save only when mTimePref
	 * exists.
	 */
	private int mHour;
	private int mMinutes;
	private String mLabel;
	/**
	 * Repeat type names; updateRepeatSummary indexes them by RepeatSettings.type, and the repeat
	 * dialog's list position equals that type.
	 */
	private String[] mAlarmTypes;
	private boolean mHasVibrator;
	/**
	 * Null unless onCreate inflated item_time; its presence decides whether mHour and mMinutes are
	 * used by preview and save.
	 */
	private Preference mTimePref;
	private EditTextPreference mLabelPref;
	private AlarmRingtonePreference mRingtonePref;
	private VolumePreference mVolumePref;
	private CheckBoxPreference mVibratePref;
	private TextFilterPreference mTitleFilterPref;
	private TextFilterPreference mLocationFilterPref;
	private TimeFilterPreference mStartFilterPref;
	private TimeFilterPreference mEndFilterPref;
	private CheckBoxPreference mSilentPref;
	private ListPreference mVibrateStrengthPref;
	private CheckBoxPreference mVolumeCrescendoPref;
	private TimeSelectedPreference mSnoozeIntervalPref;
	private TimeSelectedPreference mSnoozeOffsetPref;
	private MaxSnoozeCountPreference mMaxSnoozeCountPref;
	private TimeSelectedPreference mAutoSilentTimePref;
	private ListPreference mAutoSilentBehaviorPref;
	private ListPreference mEventTimePref;
	private EventOffsetTimePreference mEventOffsetTimePref;
	private ListPreference mAlertTypePref;
	private PreferenceCategory mAlertPreferenceCategory;
	private CheckBoxPreference mReminderPref;
	private CheckBoxPreference mShowCalendarPref;
	private TimeSelectedPreference mVolumeTomaxPref;
	private CheckBoxPreference mAutoDismissNotifyPref;
	private CheckBoxPreference mPersistentNotificationPref;
	private CheckBoxPreference mNotificationSoundPref;
	private CheckBoxPreference mHistoryPref;
	private TimeSelectedPreference mNotificationPref;
	private Preference mRepeatPref;
	/**
	 * Header views from the fragment layout, bound in initHeader and switched on and off by the
	 * header and repeat-summary updates.
	 */
	private TextView mAlarmStatus;
	private TextView mSpecificDay;
	private CheckBox mAutoDelete;
	private CheckBox mUseGroupSettings;
	private View mUseGroupSettingsLayout;
	private View mSpecificDayLayout;
	private TextView mMainHeader;
	/**
	 * Spinner shown while a save task runs; created in onPreExecute and cleared in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Text-to-speech helper living from onResume to onPause; the ringtone preference gets it once
	 * it is ready.
	 */
	private TTSUtils mTTSUtils;
	private LinearLayout mADLayout;
	private AdView mADView;

	/**
	 * The alarm is stored unconditionally; instance and repeat settings are stored only when
	 * non-null, so onCreate reads null for them otherwise.
	 */
	public static AlarmSettingsPreferences newInstance(Alarm alarm, AlarmInstance instance,
			RepeatSettings repeatSettings) {
		AlarmSettingsPreferences alarmSettings = new AlarmSettingsPreferences();
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_ALARM, alarm);
		if (instance != null)
			bundle.putParcelable(KEY_INSTANCE, instance);
		if (repeatSettings != null)
			bundle.putParcelable(KEY_REPEATSETTINGS, repeatSettings);
		alarmSettings.setArguments(bundle);

		return alarmSettings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded before anything else so the repeat summary and the repeat dialog can index it.
		mAlarmTypes = getResources().getStringArray(R.array.repeat_types_entries);

		Bundle bundle = getArguments();
		mAlarm = bundle.getParcelable(KEY_ALARM);
		mInstance = bundle.getParcelable(KEY_INSTANCE);
		mRepeatSettings = bundle.getParcelable(KEY_REPEATSETTINGS);
		// Label block for everything except an instance of a calendar group.
		if (mInstance == null || !mAlarm.isCalendarGroup()) {
			addPreferencesFromResource(R.xml.item_label);
		}
		// Because && binds tighter than ||, this reads as (instance of a non-calendar alarm) or (a
		// saved default alarm). A new default alarm with id -1 and no instance gets no time
		// preference.
		if (mInstance != null && !mAlarm.isCalendarGroup() || mAlarm.isDefault() && mAlarm.id != -1L) {
			addPreferencesFromResource(R.xml.item_time);
		}
		// Repeat block for a normal group edited as a whole, for any normal item, and for a saved
		// default alarm.
		if ((mAlarm.isNormalGroup() && mInstance == null) || mAlarm.isNormalItem()
				|| mAlarm.isDefault() && mAlarm.id != -1L) {
			addPreferencesFromResource(R.xml.item_repeat);
		}
		// Event filters appear only when a calendar group itself is edited, not one of its events.
		if (mInstance == null && mAlarm.isCalendarGroup()) {
			addPreferencesFromResource(R.xml.event_filters);
		}
		// Restored state overrides both the arguments and what sureAlarmSettings would load.
		// getParcelable returns null for a key that was never written, so mRepeatSettings is null
		// again if it was null at save time.
		if (savedInstanceState != null) {
			mAlarmSettings = savedInstanceState.getParcelable(ALARM_SETTINGS_EXTRA);
			mRepeatSettings = savedInstanceState.getParcelable(REPEAT_SETTINGS_EXTRA);
			ArrayList<FilterSettings> filters = savedInstanceState.getParcelableArrayList(FILTER_SETTINGS_EXTRA);
			// A missing filter list means the map was null when saved, which keeps filter handling
			// off.
			if (filters != null) {
				mFilterSettings = new HashMap<Integer, FilterSettings>();
				for (FilterSettings filter : filters) {
					mFilterSettings.put(filter.type, filter);
				}
			} else {
				mFilterSettings = null;
			}

			mHour = savedInstanceState.getInt(ALARM_HOUR_EXTRA);
			mMinutes = savedInstanceState.getInt(ALARM_MINUTES_EXTRA);
			mLabel = savedInstanceState.getString(ALARM_LABEL_EXTRA);
			mCalendarTime = savedInstanceState.getInt(CALENDAR_TIME_EXTRA);
			mCalendarOffsetTime = savedInstanceState.getLong(CALENDAR_OFFSET_TIME_EXTRA);
		} else if (mInstance == null && mAlarm.isCalendarGroup()) {
			InfoDialogFragment.showTip(getActivity(), getFragmentManager(), "add_calendar_group", null);
		}

		// Read once; updateVibrate uses it to disable vibration preferences on devices without a
		// vibrator.
		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		mHasVibrator = v.hasVibrator();

		// Added last, so the shared alert settings follow the label, time, repeat and filter
		// blocks on screen.
		addPreferencesFromResource(R.xml.alarm_settings);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before initPreferences, which reads mAlarmSettings, mLabel, mHour and the
		// calendar fields into the widgets.
		sureAlarmSettings();

		View view = inflater.inflate(R.layout.alarm_settings, container, false);
		Resources resources = getActivity().getResources();
		ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(getActivity());
		view.findViewById(R.id.settingHeader).setBackgroundColor(
				resources.getColor(factory.getDialogTheme().getContentBackgroundColorId()));
		view.findViewById(R.id.buttonLayout).setBackgroundColor(
				resources.getColor(factory.getDialogTheme().getContentBackgroundColorId()));
		mADLayout = (LinearLayout) view.findViewById(R.id.layout_ad);
		// Drops an ad view left from an earlier view creation before a new one is made.
		destoryADView();
		if (mADLayout != null) {
			if (VersionUtils.getAppFeatures(getActivity()).isShowAD()) {
				mADView = Utils.getAppAdView(getActivity(), mADLayout);
			} else {
				mADLayout.setVisibility(View.GONE);
			}
		}

		// initPreferences must come first because initHeader reads the event-time, offset and
		// reminder preferences and the repeat preference it binds.
		initPreferences();
		initHeader(view);
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		Button saveButton = (Button) view.findViewById(R.id.setButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAlarm();
			}
		});

		// Opens the specific-day selector; the selection is added as a repeat only when the
		// current type is already 6.
		mSpecificDay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSpecificDays(mRepeatSettings.type == 6);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mADView != null) {
			mADView.resume();
		}

		// A new helper is created on each resume and handed to the ringtone preference in the
		// ready callback. Construction failures are swallowed, so the screen still works without
		// text-to-speech.
		try {
			mTTSUtils = new TTSUtils(getActivity(), new Runnable() {
				@Override
				public void run() {
					mRingtonePref.setTTSUils(mTTSUtils);
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		if (mADView != null) {
			mADView.pause();
		}

		// Mirrors onResume: the engine is shut down and the ringtone preference lets go of it, so
		// a later resume starts fresh.
		try {
			if (mTTSUtils != null) {
				mTTSUtils.shutdown();
				mRingtonePref.setTTSUils(null);
				mTTSUtils = null;
			}
		} catch (Exception e) {
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		destoryADView();

		super.onDestroy();
	}

	/**
	 * Preview is always in the action bar; copy is in the overflow, and paste is added only while
	 * copied settings exist.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(Menu.NONE, R.id.preview, 0, R.string.menu_preview);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		item.setIcon(ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme().getResTheme()
				.getActionPreviewDrawableId());
		item = menu.add(Menu.NONE, R.id.action_copy_settings, 0, R.string.menu_copy_settings);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		if (AlarmUtils.hasCopiedSettings()) {
			item = menu.add(Menu.NONE, R.id.action_paste_settings, 0, R.string.menu_paste_settings);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Preview first pulls the widgets into mAlarmSettings, then fires a dedicated preview
		// instance. It uses the chosen time when a time preference exists, otherwise the current
		// clock time. The settings are copied so mAlarmSettings is untouched, the ringtone value
		// is passed through TTSUtils.convertLabel with the label, and the copy is stored under the
		// preview instance's alarm id with instanceId -1.
		if (item.getItemId() == R.id.preview) {
			updateAlarmSettings();
			final ContentResolver cr = getActivity().getContentResolver();
			AlarmInstance instance = AlarmInstance.getPreviewInstance(cr);
			if (mTimePref != null) {
				instance.hour = mHour;
				instance.minutes = mMinutes;
			} else {
				Calendar c = Calendar.getInstance();
				instance.hour = c.get(Calendar.HOUR_OF_DAY);
				instance.minutes = c.get(Calendar.MINUTE);
			}
			instance.time = System.currentTimeMillis();
			AlarmSettings alarmSettings = new AlarmSettings(mAlarmSettings);
			if (alarmSettings.ringtoneVal != null && alarmSettings.ringtoneVal.length() > 0) {
				alarmSettings.ringtoneVal = TTSUtils.convertLabel(mLabel, alarmSettings.ringtoneVal);
			}
			alarmSettings.alarmId = instance.alarmId;
			alarmSettings.instanceId = -1L;
			AlarmSettings.updateAlarmSettings(cr, alarmSettings);
			AlarmStateMgr.setFiredState(getActivity(), instance, false);
			return true;
		} else if (item.getItemId() == R.id.action_copy_settings) {
			updateAlarmSettings();
			AlarmUtils.copyAlarmSettings(getActivity(), mAlarmSettings);
			getActivity().invalidateOptionsMenu();
			return true;
		} else if (item.getItemId() == R.id.action_paste_settings && AlarmUtils.hasCopiedSettings()) {
			AlarmSettings alarmSettings = new AlarmSettings(AlarmUtils.getCopiedSettings());
			alarmSettings.alarmId = mAlarmSettings.alarmId;
			alarmSettings.instanceId = mAlarmSettings.instanceId;
			mAlarmSettings = alarmSettings;
			updateAlarmSettingsPrefs(alarmSettings, true);
			if (mInstance != null && mUseGroupSettings.isChecked()) {
				mUseGroupSettings.setChecked(false);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Widget values are pulled first so an unsaved edit survives recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// When saveInstanceState is called the prefs might not be initialized
		// yet
		if (mAlarmSettings != null) {
			updateAlarmSettings();
			outState.putParcelable(ALARM_SETTINGS_EXTRA, mAlarmSettings);
			if (mRepeatSettings != null) {
				outState.putParcelable(REPEAT_SETTINGS_EXTRA, mRepeatSettings);
			}
			if (mFilterSettings != null) {
				outState.putParcelableArrayList(FILTER_SETTINGS_EXTRA, new ArrayList<FilterSettings>(mFilterSettings
						.values()));
			}
			outState.putInt(ALARM_HOUR_EXTRA, mHour);
			outState.putInt(ALARM_MINUTES_EXTRA, mMinutes);
			outState.putString(ALARM_LABEL_EXTRA, mLabel);
			outState.putInt(CALENDAR_TIME_EXTRA, mCalendarTime);
			outState.putLong(CALENDAR_OFFSET_TIME_EXTRA, mCalendarOffsetTime);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the current ringtone unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		Uri uri = null;
		switch (requestCode) {
		// Request 200 returns the chosen content in the intent data; request 100 returns the pick
		// in RingtoneManager's picked-URI extra.
		case 200:
			uri = data.getData();
			break;
		case 100:
			uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			break;
		default:
			Log.w("Unhandled request code in onActivityResult: " + requestCode);
			break;
		}
		// An empty result, or an unknown request code, is stored as the explicit no-ringtone URI.
		if (uri == null) {
			uri = AlarmRingtonePreference.NO_RINGTONE_URI;
		}
		mRingtonePref.setPickUri(uri);
	}

	/**
	 * Copies every shared widget into mAlarmSettings; preview, copy, save and onSaveInstanceState
	 * all call it first. List values are stored as strings, so the numeric ones are parsed here.
	 */
	private void updateAlarmSettings() {
		mAlarmSettings.ringtone = mRingtonePref.getRingtoneType();
		mAlarmSettings.ringtoneVal = mRingtonePref.getRingtoneValue();
		mAlarmSettings.volume = mVolumePref.getVolumeValue();
		mAlarmSettings.setVibrate(mVibratePref.isChecked());
		mAlarmSettings.manner = mSilentPref.isChecked() ? 1 : 0;
		mAlarmSettings.setCrescendo(mVolumeCrescendoPref.isChecked());
		mAlarmSettings.vibratorStrength = Integer.valueOf(mVibrateStrengthPref.getValue());
		mAlarmSettings.maxSnoozeCount = mMaxSnoozeCountPref.getMaxSnoozeCount();
		mAlarmSettings.snoozeInterval = mSnoozeIntervalPref.getValue();
		mAlarmSettings.snoozeOffset = mSnoozeOffsetPref.getValue();
		mAlarmSettings.autoSilentTime = mAutoSilentTimePref.getValue();
		mAlarmSettings.autoSilentBehavior = Integer.valueOf(mAutoSilentBehaviorPref.getValue());
		mAlarmSettings.show = mShowCalendarPref.isChecked();
		mAlarmSettings.maxVolumeTime = mVolumeTomaxPref.getValue();
		mAlarmSettings.setAutoSilentNotification(mAutoDismissNotifyPref.isChecked());
		mAlarmSettings.setFixNotification(mPersistentNotificationPref.isChecked());
		mAlarmSettings.setNotificationSound(mNotificationSoundPref.isChecked());
		mAlarmSettings.setHistory(mHistoryPref.isChecked());
		mAlarmSettings.notificationTime = mNotificationPref.getValue();
		// alertType must be set before getAlertTypeExt, which switches on mAlarmSettings.alertType
		// to read the extra preferences.
		mAlarmSettings.alertType = Integer.parseInt(mAlertTypePref.getValue());
		mAlarmSettings.alertTypeExt = getAlertTypeExt();

		// Without a label preference mLabel keeps the value sureAlarmSettings or the saved state
		// gave it.
		if (mLabelPref != null) {
			mLabel = mLabelPref.getText();
		}
		updateFilterSettings();
		// Recomputes the combined event-time value from the list (end time or start time) and the
		// reminder checkbox.
		if (mEventTimePref != null && mReminderPref != null) {
			mCalendarTime = Alarm.getCalendarTime(Alarm.isCalendarEndTime(Integer.valueOf(mEventTimePref.getValue())),
					mReminderPref.isChecked());
		}
		if (mEventOffsetTimePref != null) {
			mCalendarOffsetTime = mEventOffsetTimePref.getValue();
		}
	}

	/**
	 * Rebuilds the filter map from the four filter preferences. A preference that is absent or not
	 * set removes its entry, so a cleared filter is dropped instead of saved empty. When the map
	 * is null nothing happens.
	 */
	private void updateFilterSettings() {
		if (mFilterSettings != null) {
			if (mTitleFilterPref != null && !mTitleFilterPref.isNotSet()) {
				mFilterSettings.put(0, new FilterSettings(mAlarm.id,
						0, mTitleFilterPref.getIntValue(), mTitleFilterPref
								.getTextValue()));
			} else {
				mFilterSettings.remove(0);
			}
			if (mLocationFilterPref != null && !mLocationFilterPref.isNotSet()) {
				mFilterSettings.put(1, new FilterSettings(mAlarm.id,
						1, mLocationFilterPref.getIntValue(),
						mLocationFilterPref.getTextValue()));
			} else {
				mFilterSettings.remove(1);
			}
			if (mStartFilterPref != null && !mStartFilterPref.isNotSet()) {
				mFilterSettings.put(2, new FilterSettings(mAlarm.id,
						2, mStartFilterPref.getIntValue(), mStartFilterPref
								.getTextValue()));
			} else {
				mFilterSettings.remove(2);
			}
			if (mEndFilterPref != null && !mEndFilterPref.isNotSet()) {
				mFilterSettings.put(3, new FilterSettings(mAlarm.id,
						3, mEndFilterPref.getIntValue(), mEndFilterPref.getTextValue()));
			} else {
				mFilterSettings.remove(3);
			}
		}
	}

	/**
	 * Dispatch after pulling widget values. Example: a new alarm (id -1) is added whatever the
	 * instance. A saved alarm with a new instance (instance id -1) adds the instance. A saved
	 * instance of a normal item updates the alarm itself, a saved instance of a group updates the
	 * instance, and with no instance the alarm is updated.
	 */
	private void saveAlarm() {
		updateAlarmSettings();
		if (mAlarm.id == -1L) {
			asyncAddAlarm();
		} else if (mInstance != null) {
			if (mInstance.id == -1L) {
				asyncAddInstance();
			} else {
				if (mAlarm.isNormalItem()) {
					asyncUpdateAlarm();
				} else {
					asyncUpdateInstance();
				}
			}
		} else {
			asyncUpdateAlarm();
		}
	}

	/**
	 * Writes the edited fields into the instance and re-enables it. time is reset to 0, and
	 * useParentSetting follows the checkbox.
	 */
	private void asyncUpdateInstance() {
		if (mTimePref != null) {
			mInstance.hour = mHour;
			mInstance.minutes = mMinutes;
		}
		mInstance.label = mLabel;
		mInstance.enabled = true;
		mInstance.time = 0;
		mInstance.useParentSetting = mUseGroupSettings.isChecked();
		final Alarm alarm = mAlarm;
		final AlarmInstance instance = mInstance;
		final Activity activity = getActivity();

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// For an event of a calendar group, the event's pre-dismissed record is
					// cleared before the instance is updated and registered again.
					if (alarm.isCalendarGroup() && instance.isCalendarEvent()) {
						AlarmPreferences.clearCalendarPredismissIns(activity, alarm.id, instance.eventId);
					}
					AlarmInstance.updateInstance(activity, mInstance, mAlarmSettings, true);
					AlarmStateMgr.registerInstance(activity, alarm, instance, true);
				} catch (Exception e) {
					throw new RuntimeException("Update alarm instance error!", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dismissProgressDialog();
				// The toast appears only when the owning alarm is enabled; the activity is
				// finished in either case.
				if (alarm.enabled) {
					Utils.showAlarmToast(activity, alarm, instance);
				}
				activity.finish();
			}
		};
		task.execute();
	}

	/**
	 * Calendar time fields are written only when their preferences exist, so other alarm kinds
	 * keep their stored values. The alarm is re-enabled on every save.
	 */
	private void asyncUpdateAlarm() {
		mAlarm.label = mLabel;
		if (mTimePref != null) {
			mAlarm.hour = mHour;
			mAlarm.minutes = mMinutes;
		}
		if (mEventTimePref != null) {
			mAlarm.calendarTime = mCalendarTime;
		}
		if (mEventOffsetTimePref != null) {
			mAlarm.calendarOffsetTime = mCalendarOffsetTime;
		}
		mAlarm.enabled = true;
		final Activity activity = getActivity();
		final Alarm alarm = mAlarm;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Filters go in as the map's values, or null when filter handling is off; time
					// instances are then fixed against the updated alarm.
					Alarm.updateAlarm(activity, mAlarm, mAlarmSettings, mRepeatSettings,
							mFilterSettings == null ? null : mFilterSettings.values());
					AlarmStateMgr.fixTimeInstances(activity, alarm);
				} catch (Exception e) {
					throw new RuntimeException("Update alarm error!", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dismissProgressDialog();
				Utils.showAlarmToast(activity, alarm, null);
				activity.finish();
			}
		};
		task.execute();
	}

	/**
	 * Same field copy as asyncUpdateInstance. The instance row is inserted and registered in the
	 * background, with no wrapping of failures.
	 */
	private void asyncAddInstance() {
		mInstance.label = mLabel;
		if (mTimePref != null) {
			mInstance.hour = mHour;
			mInstance.minutes = mMinutes;
		}
		mInstance.enabled = true;
		mInstance.time = 0;
		mInstance.useParentSetting = mUseGroupSettings.isChecked();

		final Alarm alarm = mAlarm;
		final AlarmInstance instance = mInstance;
		final Activity activity = getActivity();

		AsyncTask<Void, Void, Uri> task = new AsyncTask<Void, Void, Uri>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected Uri doInBackground(Void... params) {
				Uri uri = AlarmInstance.addInstance(activity.getContentResolver(), mInstance, mAlarmSettings, true);
				AlarmStateMgr.registerInstance(activity, alarm, instance, true);
				return uri;
			}

			@Override
			protected void onPostExecute(Uri result) {
				dismissProgressDialog();
				if (alarm.enabled) {
					Utils.showAlarmToast(activity, alarm, instance);
				}
				activity.finish();
			}
		};
		task.execute();
	}

	/**
	 * Same field copy as asyncUpdateAlarm, but the alarm's enabled flag is left as it came in.
	 */
	private void asyncAddAlarm() {
		mAlarm.label = mLabel;
		if (mTimePref != null) {
			mAlarm.hour = mHour;
			mAlarm.minutes = mMinutes;
		}
		if (mEventTimePref != null) {
			mAlarm.calendarTime = mCalendarTime;
		}
		if (mEventOffsetTimePref != null) {
			mAlarm.calendarOffsetTime = mCalendarOffsetTime;
		}
		final Alarm alarm = mAlarm;
		final Activity activity = getActivity();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Alarm.addAlarm(activity, mAlarm, mAlarmSettings, mRepeatSettings,
							mFilterSettings == null ? null : mFilterSettings.values());
					// After insertion, time instances are fixed only for calendar groups and
					// normal items.
					if (alarm.isCalendarGroup() || alarm.isNormalItem()) {
						AlarmStateMgr.fixTimeInstances(activity, alarm);
					}
				} catch (Exception e) {
					throw new RuntimeException("Add alarm error!", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				dismissProgressDialog();
				Utils.showAlarmToast(activity, alarm, null);
				activity.finish();
			}
		};
		task.execute();
	}

	/**
	 * Loads working state once; the null guard keeps it from overwriting restored or pasted
	 * settings on later view creation. A new alarm (id -1) is seeded from the default alarm's
	 * time, settings and offset. A calendar group starts with an empty filter map and no repeat
	 * settings, and keeps a non-empty label it was given.
	 */
	private void sureAlarmSettings() {
		if (mAlarmSettings == null) {
			final ContentResolver cr = getActivity().getContentResolver();
			if (mAlarm.id == -1L) {
				Alarm defaultAlarm = Alarm.getDefaultAlarm(cr, 0);
				mHour = defaultAlarm.hour;
				mMinutes = defaultAlarm.minutes;
				mAlarmSettings = AlarmSettings.getAlarmSettings(cr, defaultAlarm.id);
				if (mAlarm.isCalendarGroup()) {
					mFilterSettings = new HashMap<Integer, FilterSettings>();
					mRepeatSettings = null;
					if (mAlarm.label != null && mAlarm.label.length() > 0) {
						mLabel = mAlarm.label;
					} else {
						mLabel = defaultAlarm.getLabelOrDefault(getActivity());
					}
				} else {
					// Repeat settings passed in the arguments win over the default alarm's.
					if (mRepeatSettings == null) {
						mRepeatSettings = RepeatSettings.getRepeatSettings(cr, defaultAlarm.id);
					}
					mFilterSettings = null;
					mLabel = defaultAlarm.getLabelOrDefault(getActivity());
				}
				mCalendarTime = Alarm.getDefaultCalendarTime();
				mCalendarOffsetTime = defaultAlarm.calendarOffsetTime;
			} else {
				if (mInstance == null) {
					mAlarmSettings = AlarmSettings.getAlarmSettings(cr, mAlarm.id);
					mLabel = mAlarm.getLabelOrDefault(getActivity());
				} else {
					// Instance-specific settings only for saved instances that do not follow the group
					long instanceId = -1L;
					if (mInstance.id != -1L) {
						// Example: instance id 7 of a normal item, or of a group with
						// useParentSetting set, loads settings with instance id -1, meaning the
						// alarm's own settings. A group instance with its own settings loads with
						// 7. A new instance (id -1) also uses -1.
						if (mAlarm.isNormalItem() || mInstance.useParentSetting) {
							instanceId = -1L;
						} else {
							instanceId = mInstance.id;
						}
					}
					mAlarmSettings = AlarmSettings.getAlarmSettings(cr, mAlarm.id, instanceId);
					mHour = mInstance.hour;
					mMinutes = mInstance.minutes;
					mLabel = mInstance.getLabelOrDefault(getActivity());
				}
				// Calendar values come from the alarm itself even when an instance is edited.
				mCalendarTime = mAlarm.calendarTime;
				mCalendarOffsetTime = mAlarm.calendarOffsetTime;
				// Filters are loaded only for a calendar group itself, keyed by their type; a
				// calendar group never has repeat settings.
				if (mAlarm.isCalendarGroup()) {
					if (mInstance == null) {
						mFilterSettings = new HashMap<Integer, FilterSettings>();
						for (FilterSettings filter : FilterSettings.getFilterSettingsByAlarmId(cr, mAlarm.id)) {
							mFilterSettings.put(filter.type, filter);
						}
					} else {
						mFilterSettings = null;
					}
					mRepeatSettings = null;
				} else {
					mRepeatSettings = RepeatSettings.getRepeatSettings(cr, mAlarm.id);
					mFilterSettings = null;
				}
			}
		}
	}

	/**
	 * Binds the header views and configures them for the alarm kind. A calendar group shows its
	 * account and the live event status. A calendar event shows its title and the
	 * use-group-settings switch. Any other alarm goes through the normal header, repeat summary
	 * and specific-day button.
	 */
	private void initHeader(View view) {
		mMainHeader = (TextView) view.findViewById(R.id.main_header);
		mSpecificDayLayout = view.findViewById(R.id.repeat_layout);
		mUseGroupSettingsLayout = view.findViewById(R.id.use_group_settings_layout);
		mSpecificDay = (TextView) mSpecificDayLayout.findViewById(R.id.specificday);
		mAutoDelete = (CheckBox) mSpecificDayLayout.findViewById(R.id.auto_delete);
		mUseGroupSettings = (CheckBox) mUseGroupSettingsLayout.findViewById(R.id.use_group_settings);
		mAlarmStatus = (TextView) view.findViewById(R.id.alarm_status);

		if (mAlarm.isCalendarGroup()) {
			mSpecificDayLayout.setVisibility(View.GONE);
			if (mInstance == null) {
				mAlarmStatus.setVisibility(View.VISIBLE);
				mUseGroupSettingsLayout.setVisibility(View.GONE);
				mMainHeader.setText(getString(R.string.calendar_account, mAlarm.calendarAccount));
				updateCalendarStatus(Integer.valueOf(mEventTimePref.getValue()), mEventOffsetTimePref.getValue(),
						mReminderPref.isChecked());
			} else {
				mAlarmStatus.setVisibility(View.GONE);
				mUseGroupSettingsLayout.setVisibility(View.VISIBLE);
				mMainHeader.setText(getString(R.string.event_title, mInstance.label));
				initUseGroupSettingsLayout();
			}
		} else {
			updateNormalHeader();
			updateRepeatSummary();
			updateSpecificDayButton();
		}
	}

	/**
	 * Flushes the filter preferences into the map and recomputes mCalendarTime and
	 * mCalendarOffsetTime from the given values. It then asks CalendarMgr for a status text over
	 * this calendar with the current filters. A ParseException is rethrown unchecked.
	 */
	private void updateCalendarStatus(int calendarType, long offsetTime, boolean isReminderTime) {
		Activity activity = getActivity();
		try {
			updateFilterSettings();
			mCalendarTime = Alarm.getCalendarTime(Alarm.isCalendarEndTime(calendarType), isReminderTime);
			mCalendarOffsetTime = offsetTime;
			CalendarMgr calMgr = new CalendarMgr(activity);
			String text = calMgr.getCalendarStatus(mAlarm.calendarId, Alarm.isCalendarEndTime(mCalendarTime),
					mCalendarOffsetTime, false, mFilterSettings.values());
			mAlarmStatus.setText(text);
		} catch (ParseException e) {
			throw new RuntimeException("Update calendar status!", e);
		}
	}

	/**
	 * Applies the stored useParentSetting before the listener is attached, then keeps the
	 * preferences in step with every later toggle.
	 */
	private void initUseGroupSettingsLayout() {
		mUseGroupSettings.setChecked(mInstance.useParentSetting);
		updateInstancePreferences(mInstance.useParentSetting, null);

		mUseGroupSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateInstancePreferences(isChecked, null);
			}
		});
	}

	/**
	 * The specific-day link appears only for repeat types whose settings support a duration.
	 */
	private void updateSpecificDayButton() {
		if (mRepeatSettings != null && mRepeatSettings.supportDuration()) {
			mSpecificDay.setVisibility(View.VISIBLE);
		} else {
			mSpecificDay.setVisibility(View.GONE);
		}
	}

	/**
	 * Preferences from alarm_settings are used without null checks; those from the optional blocks
	 * (time, label, repeat, filters, event time) may be null.
	 */
	private void initPreferences() {
		mTimePref = (Preference) findPreference(KEY_TIME);
		mLabelPref = (EditTextPreference) findPreference(KEY_LABEL);
		mRingtonePref = (AlarmRingtonePreference) findPreference(KEY_RINGTONE);
		mVolumePref = (VolumePreference) findPreference(KEY_VOLUME);
		mVibratePref = (CheckBoxPreference) findPreference(KEY_VIBRATE);
		mSilentPref = (CheckBoxPreference) findPreference(KEY_SILENT);
		mVolumeCrescendoPref = (CheckBoxPreference) findPreference(KEY_VOLUME_CRESCENDO);
		mVibrateStrengthPref = (ListPreference) findPreference(KEY_VIBRATE_STRENGTH);
		mMaxSnoozeCountPref = (MaxSnoozeCountPreference) findPreference(KEY_MAX_SNOOZE_COUNT);
		mSnoozeIntervalPref = (TimeSelectedPreference) findPreference(KEY_SNOOZE_INTERVAL);
		mSnoozeOffsetPref = (TimeSelectedPreference) findPreference(KEY_SNOOZE_OFFSET);
		mAutoSilentTimePref = (TimeSelectedPreference) findPreference(KEY_AUTO_SILENT_TIME);
		mAutoSilentBehaviorPref = (ListPreference) findPreference(KEY_AUTO_SILENT_BEHAVIOR);
		mShowCalendarPref = (CheckBoxPreference) findPreference(KEY_SHOW_CALENDAR);
		mVolumeTomaxPref = (TimeSelectedPreference) findPreference(KEY_VOLUME_TO_MAX);
		mAutoDismissNotifyPref = (CheckBoxPreference) findPreference(KEY_AUTO_DISMISS_NOTIFY);
		mPersistentNotificationPref = (CheckBoxPreference) findPreference(KEY_PERSISTENT_NOTIFICATION);
		mNotificationSoundPref = (CheckBoxPreference) findPreference(KEY_NOTIFICATION_SOUND);
		mHistoryPref = (CheckBoxPreference) findPreference(KEY_HISTORY);
		mRepeatPref = (Preference) findPreference(KEY_REPEAT);
		mTitleFilterPref = (TextFilterPreference) findPreference(KEY_TITLE_FILTER);
		mLocationFilterPref = (TextFilterPreference) findPreference(KEY_LOCATION_FILTER);
		mStartFilterPref = (TimeFilterPreference) findPreference(KEY_START_FILTER);
		mEndFilterPref = (TimeFilterPreference) findPreference(KEY_END_FILTER);
		mEventTimePref = (ListPreference) findPreference(KEY_EVENT_TIME);
		mEventOffsetTimePref = (EventOffsetTimePreference) findPreference(KEY_EVENT_OFFSET_TIME);
		mNotificationPref = (TimeSelectedPreference) findPreference(KEY_NOTIFICATION_TIME);
		mReminderPref = (CheckBoxPreference) findPreference(KEY_REMINDER);
		mAlertTypePref = (ListPreference) findPreference(KEY_ALERT_TYPE);
		mAlertPreferenceCategory = (PreferenceCategory) findPreference("alertCatagory");

		if (mLabelPref != null) {
			mLabelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					mLabel = (String) newValue;
					preference.setSummary(mLabel);
					return true;
				}
			});
			mLabelPref.setText(mLabel);
			mLabelPref.setSummary(mLabel);
		}
		// This fragment is passed along; picker results come back through onActivityResult, which
		// calls setPickUri.
		mRingtonePref.setAlarmRingtone(mAlarmSettings.ringtone, mAlarmSettings.ringtoneVal, this);
		mRingtonePref.setPositiveCallBack(new Runnable() {

			@Override
			public void run() {
				// Text-to-speech ringtone that speaks the time
				if (mRingtonePref.getRingtoneType() == 99
						&& mRingtonePref.getRingtoneValue() != null && mRingtonePref.getRingtoneValue().length() > 0) {
					// A tip is shown when the spoken text contains the TIME placeholder.
					if (mRingtonePref.getRingtoneValue().indexOf("TIME") >= 0) {
						InfoDialogFragment
								.showTip(getActivity(), getFragmentManager(), "tts_time", null);
					}
				}
			}
		});
		mVolumePref.setVolumeValue(mAlarmSettings.volume);
		mVibratePref.setChecked(mAlarmSettings.isVibrate());
		mSilentPref.setChecked(mAlarmSettings.isManner());
		mVolumeCrescendoPref.setChecked(mAlarmSettings.isCrescendo());
		mVibrateStrengthPref.setValue(Integer.toString(mAlarmSettings.vibratorStrength));
		// Snooze interval ranges from 1 to 60 minutes in 1-minute steps, with no seconds.
		mSnoozeIntervalPref.setShowSecond(false);
		mSnoozeIntervalPref.setMinMinute(1);
		mSnoozeIntervalPref.setMaxMinute(60);
		mSnoozeIntervalPref.setMinuteInterval(1);
		mSnoozeIntervalPref.setTimeValue(mAlarmSettings.snoozeInterval);
		mSnoozeOffsetPref.setShowSecond(false);
		// Snooze offset ranges from 0 to 30 minutes; 0 shows the not-adjust summary instead of a
		// time.
		mSnoozeOffsetPref.setMinMinute(0);
		mSnoozeOffsetPref.setMaxMinute(30);
		mSnoozeOffsetPref.setMinuteInterval(1);
		mSnoozeOffsetPref.setZeroStringRes(R.string.summary_not_adjust);
		mSnoozeOffsetPref.setTimeValue(mAlarmSettings.snoozeOffset);
		// The listener enables or disables the snooze interval and offset together with the snooze
		// count setting.
		mMaxSnoozeCountPref.setMaxSnoozeCount(mAlarmSettings.maxSnoozeCount,
				new MaxSnoozeCountPreference.OnSnoozeEnableListener() {

					@Override
					public void onSnoozeEnabled(boolean enabled) {
						if (mSnoozeIntervalPref != null) {
							mSnoozeIntervalPref.setEnabled(enabled);
						}
						if (mSnoozeOffsetPref != null) {
							mSnoozeOffsetPref.setEnabled(enabled);
						}
					}
				});
		mAutoSilentTimePref.setZeroStringRes(R.string.summary_to_sound_end);
		mAutoSilentTimePref.setDescriptionStringRes(R.string.msg_to_sound_end);
		mAutoSilentTimePref.setTimeValue(mAlarmSettings.autoSilentTime);
		mAutoSilentBehaviorPref.setValue(Integer.toString(mAlarmSettings.autoSilentBehavior));
		mShowCalendarPref.setChecked(mAlarmSettings.show);
		// Time to reach full volume must be above zero and at most 5 minutes.
		mVolumeTomaxPref.setAlwaysGreaterThanZero(true);
		mVolumeTomaxPref.setMaxMinute(5);
		mVolumeTomaxPref.setTimeValue(mAlarmSettings.maxVolumeTime);
		mAutoDismissNotifyPref.setChecked(mAlarmSettings.isAutoSilentNotification());
		mPersistentNotificationPref.setChecked(mAlarmSettings.isFixNotification());
		mNotificationSoundPref.setChecked(mAlarmSettings.isNotificationSound());
		mHistoryPref.setChecked(mAlarmSettings.isHistory());
		// Notification lead time goes up to 23 hours; 0 turns off the dependent notification
		// options in updateNotification.
		mNotificationPref.setMaxHour(23);
		mNotificationPref.setTimeValue(mAlarmSettings.notificationTime);
		mAlertTypePref.setValue(String.valueOf(mAlarmSettings.alertType));
		// Builds the extra preferences that belong to the stored alert type.
		updateAlertCatagory(mAlarmSettings, Integer.valueOf(mAlertTypePref.getValue()));

		updateTime();
		updateTextFilter(mTitleFilterPref, 0);
		updateTextFilter(mLocationFilterPref, 1);
		updateTimeFilter(mStartFilterPref, 2);
		updateTimeFilter(mEndFilterPref, 3);

		// Applies dependent enabled states once every value is in place.
		updateVolumeCrescendo(mVolumeCrescendoPref.isChecked());
		updateVibrate(mVibratePref.isChecked());
		updateNotification(true);

		// These preferences share onPreferenceChange, which refreshes summaries and dependent
		// state.
		mVolumeCrescendoPref.setOnPreferenceChangeListener(this);
		mVibratePref.setOnPreferenceChangeListener(this);
		mNotificationPref.setOnPreferenceChangeListener(this);
		mVibrateStrengthPref.setOnPreferenceChangeListener(this);
		mAutoSilentBehaviorPref.setOnPreferenceChangeListener(this);
		mAlertTypePref.setOnPreferenceChangeListener(this);
		refreshSummary(mVibrateStrengthPref, mVibrateStrengthPref.getValue());
		refreshSummary(mAutoSilentBehaviorPref, mAutoSilentBehaviorPref.getValue());
		refreshSummary(mAlertTypePref, mAlertTypePref.getValue());
		// Event-time list value "1" means the end of the event and "0" the start, taken from the
		// combined mCalendarTime; confirming a new offset refreshes the calendar status.
		if (mEventTimePref != null && mEventOffsetTimePref != null) {
			mEventTimePref.setValue(Alarm.isCalendarEndTime(mCalendarTime) ? "1" : "0");
			mEventTimePref.setOnPreferenceChangeListener(this);
			mReminderPref.setChecked(Alarm.isCalendarReminderTime(mCalendarTime));
			mReminderPref.setOnPreferenceChangeListener(this);
			refreshSummary(mEventTimePref, mEventTimePref.getValue());
			mEventOffsetTimePref.setTimeValue(mCalendarOffsetTime);
			mEventOffsetTimePref.setPositiveCallBack(new Runnable() {

				@Override
				public void run() {
					updateCalendarStatus(Integer.valueOf(mEventTimePref.getValue()),
							mEventOffsetTimePref.getValue(), mReminderPref.isChecked());
				}
			});
		}
	}

	/**
	 * Null settings means the group's settings, loaded once and cached in mParentSettings.
	 * Following the group disables every shared preference and shows the group values without
	 * rebuilding dependent states, since all stay disabled. Switching back enables them and leaves
	 * the widgets holding the values last shown.
	 */
	private void updateInstancePreferences(boolean useGroupSettings, AlarmSettings settings) {
		if (settings == null) {
			if (mParentSettings == null) {
				mParentSettings = AlarmSettings.getAlarmSettings(getActivity().getContentResolver(), mAlarm.id);
			}
			settings = mParentSettings;
		}
		if (useGroupSettings) {
			mRingtonePref.setEnabled(false);
			mVolumePref.setEnabled(false);
			mVibratePref.setEnabled(false);
			mSilentPref.setEnabled(false);
			mVolumeCrescendoPref.setEnabled(false);
			mVibrateStrengthPref.setEnabled(false);
			mMaxSnoozeCountPref.setEnabled(false);
			mSnoozeIntervalPref.setEnabled(false);
			mSnoozeOffsetPref.setEnabled(false);
			mAutoSilentTimePref.setEnabled(false);
			mAutoSilentBehaviorPref.setEnabled(false);
			mShowCalendarPref.setEnabled(false);
			mVolumeTomaxPref.setEnabled(false);
			mAutoDismissNotifyPref.setEnabled(false);
			mPersistentNotificationPref.setEnabled(false);
			mNotificationSoundPref.setEnabled(false);
			mHistoryPref.setEnabled(false);
			mNotificationPref.setEnabled(false);
			updateAlarmSettingsPrefs(settings, false);
			updateAlertCatagory(settings, settings.alertType);
			enableAlertCatagory(false);
		} else {
			mRingtonePref.setEnabled(true);
			mVolumePref.setEnabled(true);
			mVibratePref.setEnabled(true);
			mSilentPref.setEnabled(true);
			mVolumeCrescendoPref.setEnabled(true);
			mAutoSilentTimePref.setEnabled(true);
			mShowCalendarPref.setEnabled(true);
			mAutoDismissNotifyPref.setEnabled(true);
			mPersistentNotificationPref.setEnabled(true);
			mNotificationSoundPref.setEnabled(true);
			mHistoryPref.setEnabled(true);

			// The vibrate-strength and volume-to-max enabled states are decided by updateVibrate
			// and updateVolumeCrescendo below, not set directly.
			mMaxSnoozeCountPref.setEnabled(true);
			mMaxSnoozeCountPref.refreshSummary(true);
			mAutoSilentBehaviorPref.setEnabled(true);
			mNotificationPref.setEnabled(true);
			enableAlertCatagory(true);

			updateVolumeCrescendo(mVolumeCrescendoPref.isChecked());
			updateVibrate(mVibratePref.isChecked());
			updateNotification(true);
		}
	}

	/**
	 * Writes a whole settings object into the widgets and refreshes the list summaries. With
	 * needUpdate false, dependent enabled states and the extra alert preferences are left alone,
	 * which is what the read-only group view needs.
	 */
	private void updateAlarmSettingsPrefs(AlarmSettings settings, boolean needUpdate) {
		mRingtonePref.setAlarmRingtone(settings.ringtone, settings.ringtoneVal, this);
		mVolumePref.setVolumeValue(settings.volume);
		mVibratePref.setChecked(settings.isVibrate());
		mSilentPref.setChecked(settings.isManner());
		mVolumeCrescendoPref.setChecked(settings.isCrescendo());
		mVibrateStrengthPref.setValue(Integer.toString(settings.vibratorStrength));
		mSnoozeIntervalPref.setTimeValue(settings.snoozeInterval);
		mSnoozeOffsetPref.setTimeValue(settings.snoozeOffset);
		mMaxSnoozeCountPref.setMaxSnoozeCount(settings.maxSnoozeCount, needUpdate);
		mAutoSilentTimePref.setTimeValue(settings.autoSilentTime);
		mAutoSilentBehaviorPref.setValue(Integer.toString(settings.autoSilentBehavior));
		mShowCalendarPref.setChecked(settings.show);
		mVolumeTomaxPref.setTimeValue(settings.maxVolumeTime);
		mAutoDismissNotifyPref.setChecked(settings.isAutoSilentNotification());
		mPersistentNotificationPref.setChecked(settings.isFixNotification());
		mNotificationSoundPref.setChecked(settings.isNotificationSound());
		mHistoryPref.setChecked(settings.isHistory());
		mNotificationPref.setTimeValue(settings.notificationTime);
		mAlertTypePref.setValue(String.valueOf(settings.alertType));

		refreshSummary(mVibrateStrengthPref, mVibrateStrengthPref.getValue());
		refreshSummary(mAutoSilentBehaviorPref, mAutoSilentBehaviorPref.getValue());
		refreshSummary(mAlertTypePref, mAlertTypePref.getValue());
		if (needUpdate) {
			updateVolumeCrescendo(mVolumeCrescendoPref.isChecked());
			updateVibrate(mVibratePref.isChecked());
			updateNotification(true);
			updateAlertCatagory(settings, Integer.valueOf(mAlertTypePref.getValue()));
		}
	}

	/**
	 * Without a vibrator both preferences stay disabled and the checkbox explains why. Otherwise
	 * the strength list follows the checkbox.
	 */
	private void updateVibrate(boolean isChecked) {
		if (mHasVibrator) {
			mVibratePref.setEnabled(true);
			mVibrateStrengthPref.setEnabled(isChecked);
		} else {
			mVibratePref.setSummary(R.string.summary_no_vibrator);
			mVibratePref.setEnabled(false);
			mVibrateStrengthPref.setEnabled(false);
		}
	}

	private void updateNotification(boolean isChecked) {
		if (mNotificationPref.getValue() == 0) { // No notification
			mPersistentNotificationPref.setEnabled(false);
			mNotificationSoundPref.setEnabled(false);
		} else {
			// With a non-zero notification time both options follow isChecked; every call in this
			// class passes true.
			mPersistentNotificationPref.setEnabled(isChecked);
			mNotificationSoundPref.setEnabled(isChecked);
		}
	}

	private void updateVolumeCrescendo(boolean isChecked) {
		mVolumeTomaxPref.setEnabled(isChecked);
	}

	/**
	 * Enables or disables every preference in the alert category, including the alert-type list at
	 * index 0.
	 */
	private void enableAlertCatagory(boolean enable) {
		for (int i = 0; i < mAlertPreferenceCategory.getPreferenceCount(); i++) {
			mAlertPreferenceCategory.getPreference(i).setEnabled(enable);
		}
	}

	/**
	 * Serializes the extra alert preferences into a string. Indexes 1 and 2 rely on
	 * updateAlertCatagory adding them after the type list at index 0. Example: for type 11000,
	 * with list values d and n, the result is "d,n". For types without extra preferences the
	 * result is null.
	 */
	private String getAlertTypeExt() {
		String alertTypeExt = null;
		switch (mAlarmSettings.alertType) {
		case 13000:
			CountPreference countPref = (CountPreference) mAlertPreferenceCategory.getPreference(1);
			alertTypeExt = Integer.toString(countPref.getCountValue());
			break;
		case 12000:
			TimeSelectedPreference timePref = (TimeSelectedPreference) mAlertPreferenceCategory.getPreference(1);
			alertTypeExt = Long.toString(timePref.getValue());
			break;
		case 11000:
			ListPreference degreePref = (ListPreference) mAlertPreferenceCategory.getPreference(1);
			String degreeStr = degreePref.getValue();
			ListPreference caculPref = (ListPreference) mAlertPreferenceCategory.getPreference(2);
			alertTypeExt = degreeStr + "," + caculPref.getValue();
			break;
		}
		return alertTypeExt;
	}

	/**
	 * Resets the category to the type list alone, then adds the preferences for the given type.
	 * Stored extra values are used only when that type matches settings.alertType and the value is
	 * non-empty. Otherwise the defaults apply: count 10 (range 1 to 100), 5000 with a seconds-only
	 * picker of 1 to 30 seconds, or the first entry of each list.
	 */
	private void updateAlertCatagory(AlarmSettings settings, int alertType) {
		if (mAlertPreferenceCategory.getPreferenceCount() > 1) {
			mAlertPreferenceCategory.removeAll();
			mAlertPreferenceCategory.addPreference(mAlertTypePref);
		}
		switch (alertType) {
		case 13000:
			CountPreference countPref = new CountPreference(getActivity());
			countPref.setMinValue(1);
			countPref.setMaxValue(100);
			countPref.setDialogTitle(R.string.label_shake_count);
			countPref.setTitle(R.string.label_shake_count);
			mAlertPreferenceCategory.addPreference(countPref);
			if (alertType == settings.alertType && settings.alertTypeExt != null
					&& settings.alertTypeExt.length() > 0) {
				countPref.setCountValue(Integer.parseInt(settings.alertTypeExt));
			} else {
				countPref.setCountValue(10);
			}
			break;
		case 12000:
			TimeSelectedPreference timePref = new TimeSelectedPreference(getActivity());
			timePref.setShowHour(false);
			timePref.setShowMinute(false);
			timePref.setShowSecond(true);
			timePref.setMinSecond(1);
			timePref.setMaxSecond(30);
			timePref.setDialogTitle(R.string.label_shake_time);
			timePref.setTitle(R.string.label_shake_time);
			mAlertPreferenceCategory.addPreference(timePref);
			if (alertType == settings.alertType && settings.alertTypeExt != null
					&& settings.alertTypeExt.length() > 0) {
				timePref.setTimeValue(Long.parseLong(settings.alertTypeExt));
			} else {
				timePref.setTimeValue(5000L);
			}
			break;
		case 11000:
			ListPreference degreePref = new ThemeListPreference(getActivity());
			degreePref.setDialogTitle(R.string.label_degree);
			degreePref.setTitle(R.string.label_degree);
			degreePref.setEntries(R.array.caculation_degree_entries);
			degreePref.setEntryValues(R.array.caculation_degree_values);
			mAlertPreferenceCategory.addPreference(degreePref);
			ListPreference caculationPref = new ThemeListPreference(getActivity());
			caculationPref.setDialogTitle(R.string.label_number);
			caculationPref.setTitle(R.string.label_number);
			caculationPref.setEntries(R.array.caculation_num);
			caculationPref.setEntryValues(R.array.caculation_num);
			mAlertPreferenceCategory.addPreference(caculationPref);
			if (alertType == settings.alertType && settings.alertTypeExt != null
					&& settings.alertTypeExt.length() > 0) {
				// Expects the two comma-separated parts that getAlertTypeExt writes for this type.
				String[] datas = settings.alertTypeExt.split(",");
				degreePref.setValue(datas[0]);
				caculationPref.setValue(datas[1]);
			} else {
				degreePref.setValueIndex(0);
				caculationPref.setValueIndex(0);
			}
			refreshSummary(caculationPref, caculationPref.getValue());
			refreshSummary(degreePref, degreePref.getValue());
			caculationPref.setOnPreferenceChangeListener(this);
			degreePref.setOnPreferenceChangeListener(this);
			break;
		}
	}

	/**
	 * Renders mHour:mMinutes into the time summary through today's Calendar; it does nothing when
	 * there is no time preference.
	 */
	private void updateTime() {
		if (mTimePref != null) {
			final String format = GeneralPreferences.is24HourFormat(getActivity()) ? M24 : M12;

			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, mHour);
			c.set(Calendar.MINUTE, mMinutes);
			mTimePref.setSummary(DateFormat.format(format, c));
		}
	}

	/**
	 * A missing filter entry shows as value 0 with no text. Confirming the dialog refreshes the
	 * calendar status, which also folds the new value into mFilterSettings.
	 */
	private void updateTextFilter(TextFilterPreference preferce, int type) {
		if (mFilterSettings != null && preferce != null) {
			FilterSettings filter = mFilterSettings.get(type);
			if (filter == null) {
				preferce.setFilterValue(0, null);
			} else {
				preferce.setFilterValue(filter.intValue, filter.textValue);
			}
			preferce.setPositiveCallBack(new Runnable() {
				@Override
				public void run() {
					updateCalendarStatus(Integer.valueOf(mEventTimePref.getValue()), mEventOffsetTimePref.getValue(),
							mReminderPref.isChecked());
				}
			});
		}
	}

	/**
	 * Same as updateTextFilter, for the start and end time filters.
	 */
	private void updateTimeFilter(TimeFilterPreference preferce, int type) {
		if (mFilterSettings != null && preferce != null) {
			FilterSettings filter = mFilterSettings.get(type);
			if (filter == null) {
				preferce.setFilterValue(0, null);
			} else {
				preferce.setFilterValue(filter.intValue, filter.textValue);
			}
			preferce.setPositiveCallBack(new Runnable() {

				@Override
				public void run() {
					updateCalendarStatus(Integer.valueOf(mEventTimePref.getValue()), mEventOffsetTimePref.getValue(),
							mReminderPref.isChecked());
				}
			});
		}
	}

	/**
	 * A value not found in the entry values leaves the current summary unchanged.
	 */
	private void refreshSummary(ListPreference preference, String value) {
		int index = preference.findIndexOfValue(value);
		if (index >= 0) {
			preference.setSummary(preference.getEntries()[index]);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// The time and repeat rows open custom dialogs; other clicks fall through to the default
		// handling.
		if (mTimePref != null && preference == mTimePref) {
			ThemeTimePickerDialog d = new ThemeTimePickerDialog(getActivity(), this, mHour, mMinutes,
					GeneralPreferences.is24HourFormat(getActivity()));
			d.show();
			return true;
		} else if (mRepeatPref != null && preference == mRepeatPref) {
			showRepeatDialog();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Returning true accepts the new value; false for an unhandled preference would reject it.
	 * During this callback the preference still holds its old value, so handlers use newValue
	 * where it matters.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference instanceof ListPreference) {
			ListPreference list = (ListPreference) preference;
			String value = (String) newValue;
			refreshSummary(list, value);
			// The new list value is passed because mEventTimePref.getValue() is still the old one.
			if (preference == mEventTimePref) {
				updateCalendarStatus(Integer.valueOf(value), mEventOffsetTimePref.getValue(), mReminderPref.isChecked());
			} else if (preference == mAlertTypePref && !(mAlertTypePref.getValue().equals(newValue))) {
				if (Integer.parseInt(value) >= 11000) {
					InfoDialogFragment.showTip(getActivity(), getFragmentManager(), "info_wakeup", null);
				}
				updateAlertCatagory(mAlarmSettings, Integer.valueOf(value));
			}
		} else if (preference == mVolumeCrescendoPref) {
			updateVolumeCrescendo((Boolean) newValue);
		} else if (preference == mVibratePref) {
			updateVibrate((Boolean) newValue);
		} else if (preference == mNotificationPref) {
			updateNotification(true);
		} else if (preference == mReminderPref) {
			// The new checkbox state is passed because isChecked still reports the old state here.
			boolean reminder = (Boolean) newValue;
			updateCalendarStatus(Integer.valueOf(mEventTimePref.getValue()), mEventOffsetTimePref.getValue(), reminder);
			if (reminder) {
				InfoDialogFragment.showTip(getActivity(), getFragmentManager(), "alarm_reminder", null);
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mHour = hourOfDay;
		mMinutes = minute;
		updateTime();
		// For specific-day repeats, the next occurrence depends on the time, so the header status
		// is recomputed.
		if (mRepeatSettings.type == 6) {
			updateSPDGroupStatus();
		}
	}

	/**
	 * The checked row is the current repeat type. Rows 0, 1 and 6 apply or open their own pickers;
	 * rows 2 to 5 and 7 open RepeatSettingsFragment. The dialog closes after any choice.
	 */
	private void showRepeatDialog() {
		if (mRepeatSettings == null || mRepeatPref == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.alarm_repeat)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(null, null)
				.setSingleChoiceItems(new SingleChoiceAdapter(getActivity(), mAlarmTypes), mRepeatSettings.type,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									setNotRepeat();
									break;
								case 1:
									setSpecificDate();
									break;
								case 2:
								case 3:
								case 4:
								case 5:
								case 7:
									setDurationType(which);
									break;
								case 6:
									setSpecificDays(true);
									break;
								default:
									throw new IllegalStateException("Illeagal type:" + which);
								}
								closeDialog(dialog);
							}
						});

		WidgetUtils.brandAlertDialog(builder.show());
	}

	/**
	 * Resets every repeat field to the non-repeating state, with autoDelete on.
	 */
	private void setNotRepeat() {
		mRepeatSettings.type = 0;
		mRepeatSettings.value = 0;
		mRepeatSettings.autoDelete = true;
		mRepeatSettings.begin = 0;
		mRepeatSettings.end = 0;
		mRepeatSettings.spdType = 0;
		mRepeatSettings.spdValue = "";
		updateRepeatSummary();
		updateSpecificDayButton();
	}

	/**
	 * The picker starts at tomorrow, or at the stored date when the alarm already repeats on a
	 * specific date later than that. Dates before tomorrow cannot be picked.
	 */
	private void setSpecificDate() {
		final Calendar date = Utils.getTomorrow();
		if (mRepeatSettings.type == 1
				&& mRepeatSettings.begin > date.getTimeInMillis()) {
			date.setTimeInMillis(mRepeatSettings.begin);
		}
		DatePickerDialog dialog = new ThemeDatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Only year, month and day change; the other calendar fields keep what
						// Utils.getTomorrow or the stored begin gave them.
						date.set(year, monthOfYear, dayOfMonth);
						mRepeatSettings.type = 1;
						mRepeatSettings.value = 0;
						mRepeatSettings.autoDelete = true;
						mRepeatSettings.begin = date.getTimeInMillis();
						// A one-date repeat begins and ends on the chosen day and deletes itself
						// afterwards.
						mRepeatSettings.end = mRepeatSettings.begin;
						mRepeatSettings.spdType = 0;
						mRepeatSettings.spdValue = "";
						updateRepeatSummary();
						updateSpecificDayButton();
					}
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		dialog.getDatePicker().setMinDate(Utils.getTomorrow().getTimeInMillis());
		dialog.getDatePicker().setCalendarViewShown(false);

		dialog.show();
	}

	/**
	 * Works on a copy, so mRepeatSettings changes only when the fragment reports back through
	 * onRepeatSet. Switching types clears value, begin and end. Type 5 then defaults to begin
	 * today and value 1. Example: switching from 2 to 5 gives begin today and value 1.
	 */
	private void setDurationType(int type) {
		RepeatSettings repeatSettings = new RepeatSettings(mRepeatSettings);
		if (repeatSettings.type != type) {
			repeatSettings.type = type;
			repeatSettings.value = 0;
			repeatSettings.begin = 0;
			repeatSettings.end = 0;
		}
		if (repeatSettings.type == 5) {
			repeatSettings.begin = repeatSettings.begin > 0 ? repeatSettings.begin : Utils.getToday()
					.getTimeInMillis();
			repeatSettings.value = repeatSettings.value > 0 ? repeatSettings.value
					: 1;
		}
		// Any earlier copy of the dialog is removed in the same transaction, so only one is shown;
		// the back stack entry lets Back dismiss it.
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentByTag("RepeatSettingsFragment");
		if (null != fragment) {
			ft.remove(fragment);
		}
		ft.addToBackStack(null);

		RepeatSettingsFragment.newInstance(repeatSettings).show(ft, "RepeatSettingsFragment");
	}

	/**
	 * Opens the day selector with the current specific-day type and value; the flag tells it
	 * whether the choice becomes the repeat rule itself.
	 */
	private void setSpecificDays(boolean addRepeat) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentByTag("SpecificDaySelectorFragment");
		if (null != fragment) {
			ft.remove(fragment);
		}
		ft.addToBackStack(null);

		SpecificDaySettingsFragment.newInstance(mRepeatSettings.spdType, mRepeatSettings.spdValue,
				addRepeat ? 1 : 0).show(ft, "SpecificDaySelectorFragment");
	}

	/**
	 * Callback from the specific-day selector. As a new repeat, the rule becomes type 6 with only
	 * the chosen days, spdType 0 and autoDelete off. Otherwise only the day restriction on the
	 * current rule changes.
	 */
	public void onSpecificDaySet(int type, Set<Long> days, boolean isAddRepeat) {
		if (isAddRepeat) {
			mRepeatSettings.type = 6;
			mRepeatSettings.value = 0;
			mRepeatSettings.autoDelete = false;
			mRepeatSettings.begin = 0;
			mRepeatSettings.end = 0;
			mRepeatSettings.spdType = 0;
			mRepeatSettings.spdValue = SpecificDayBaseCategory.getSPDValueFromSet(days);
		} else {
			mRepeatSettings.spdType = type;
			mRepeatSettings.spdValue = SpecificDayBaseCategory.getSPDValueFromSet(days);
		}
		updateRepeatSummary();
		updateSpecificDayButton();
	}

	/**
	 * Callback from RepeatSettingsFragment. A positive end enables auto-delete; end 0 or less
	 * turns it off.
	 */
	public void onRepeatSet(int type, int value, long begin, long end) {
		mRepeatSettings.type = type;
		mRepeatSettings.value = value;
		mRepeatSettings.begin = begin;
		mRepeatSettings.end = end;
		mRepeatSettings.autoDelete = !(end <= 0);
		updateRepeatSummary();
		updateSpecificDayButton();
	}

	/**
	 * Refreshes the repeat summary and header text, then the header rows. A group instance hides
	 * both rows. Types with auto-delete support show the checkbox. Type 6 shows the
	 * next-occurrence status, and other types show the specific-day row without the checkbox.
	 */
	private void updateRepeatSummary() {
		if (mRepeatPref != null && mRepeatSettings != null) {
			mRepeatPref.setSummary(mAlarmTypes[mRepeatSettings.type]);
		}
		mMainHeader.setText(mRepeatSettings.getSummary(getActivity()));
		if (mAlarm.isGroup() && mInstance != null) {
			mSpecificDayLayout.setVisibility(View.GONE);
			mAlarmStatus.setVisibility(View.GONE);
		} else if (mRepeatSettings.supportAutoDelete()) {
			mAlarmStatus.setVisibility(View.GONE);
			mSpecificDayLayout.setVisibility(View.VISIBLE);
			// The listener is detached before setChecked, so restoring the stored value does not
			// write back into mRepeatSettings.
			mAutoDelete.setOnCheckedChangeListener(null);
			mAutoDelete.setVisibility(View.VISIBLE);
			mAutoDelete.setChecked(mRepeatSettings.autoDelete);
			mAutoDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mRepeatSettings.autoDelete = isChecked;
				}
			});
		} else {
			mAutoDelete.setVisibility(View.GONE);
			if (mRepeatSettings.type == 6) {
				mAlarmStatus.setVisibility(View.VISIBLE);
				mSpecificDayLayout.setVisibility(View.GONE);
				updateSPDGroupStatus();
			} else {
				mAlarmStatus.setVisibility(View.GONE);
				mSpecificDayLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Normal items and groups edited as a whole get the repeat row; an instance of a normal group
	 * gets the use-group-settings switch instead.
	 */
	private void updateNormalHeader() {
		if (mAlarm.isNormalItem()) {
			mUseGroupSettingsLayout.setVisibility(View.GONE);
			mSpecificDayLayout.setVisibility(View.VISIBLE);
			updateSpecificDayButton();
		} else if (mInstance == null) {
			mUseGroupSettingsLayout.setVisibility(View.GONE);
			mSpecificDayLayout.setVisibility(View.VISIBLE);
			updateSpecificDayButton();
		} else {
			mUseGroupSettingsLayout.setVisibility(View.VISIBLE);
			mSpecificDayLayout.setVisibility(View.GONE);
			initUseGroupSettingsLayout();
		}
	}

	/**
	 * Computes the next occurrence at the chosen time from the repeat rule and shows it with
	 * weekday and abbreviated date. When there is none, it shows the none text.
	 */
	private void updateSPDGroupStatus() {
		Activity activity = getActivity();
		Calendar calendar = mRepeatSettings.caculateNextItem(activity, null, mHour, mMinutes);
		if (calendar != null) {
			String text = DateUtils.formatDateTime(activity, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
			mAlarmStatus.setText(getString(R.string.event_next_instance, text));
		} else {
			mAlarmStatus.setText(getString(R.string.event_next_instance, getString(R.string.none_next_info)));
		}
	}

	/**
	 * Dismiss errors are swallowed, since the dialog may already be gone.
	 */
	private void closeDialog(DialogInterface dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Destroy errors are logged; the field is cleared in every case so the view is not reused.
	 */
	private void destoryADView() {
		if (mADView != null) {
			try {
				mADView.destroy();
			} catch (Exception e) {
				Log.e("Failed to destory AD view.", e);
			}
			mADView = null;
		}
	}

	/**
	 * Not cancelable, so the user cannot leave while a save task is still writing.
	 */
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.progress_wait));
		mProgressDialog.show();
	}

	/**
	 * Safe to call without a shown dialog; dismiss errors, for example after the window is gone,
	 * are logged.
	 */
	private void dismissProgressDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			Log.e("ProgressDialog dismiss error.", e);
		}
	}
}
