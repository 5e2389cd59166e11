/*
 * Keeps the app's general settings in one private shared-preferences file and shows them as a
 * settings screen. Static helpers read and write that file for the rest of the app, turning list
 * values stored as strings into numbers or flags. The fragment binds the same file to the XML
 * screen: onCreate finds the preferences, sets summaries and attaches listeners; onStart creates
 * the TTS helper and attaches the speech listeners; onStop detaches them and shuts the helper
 * down. Changing the widget background, theme color or 24-hour setting redraws both next-time
 * widgets, and app background or theme changes offer a restart through a handler message.
 */
package com.fentavo.acplus;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;

import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.NextAlarmWidgetProvider;
import com.fentavo.acplus.timesignal.NextTimeSignalWidgetProvider;
import com.fentavo.acplus.timesignal.TimeSignal;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.TTSUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.ColorPickerPreference;
import com.fentavo.acplus.widget.ReferenceVolumePreference;

public class GeneralPreferences extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	public static final String	SHARED_PREFS_NAME			= "com.fentavo.acplus_general";

	public static final String KEY_WEEK_START = "week_start";
	public static final String KEY_SHAKE_SENSITIVITY = "shake_sensitivity";
	
	public static final String KEY_TTS_SETTING = "tts_setting";
	public static final String KEY_TTS_HOUR24 = "tts_hour24";
	public static final String KEY_TTS_SPEECH_RATE = "pref_tts_speech_rate";
	public static final String KEY_TTS_SPEECH_PITCH = "pref_tts_speech_pitch";
	public static final String KEY_TTS_SPEECH_INTERVAL = "pref_tts_speech_interval";

	public static final String KEY_WIDGET_BACKGROUND = "widget_background";
	public static final String KEY_APP_BACKGROUND = "app_background";
	public static final String KEY_THEME_COLOR = "theme_color";
	
	public static final String KEY_APP_HOUR24 = "app_hour24";
	
	public static final String KEY_RESET_TIPS = "reset_tips";
	public static final String KEY_REFERENCE_VOLUME = "reference_volume";

    /**
     * Handler message codes; the values only need to differ from each other.
     */
    private static final int CHECK_LANGUAGE = 11100;
    private static final int RESTART_APP = 11200;
	private ListPreference mWeekStart;
	private ListPreference mShakeSensitivity;

	private Preference mTTS;
	private CheckBoxPreference mAPPHour24;
	private CheckBoxPreference mTTSHour24;
	private ListPreference mSpeechRate;
	private ListPreference mSpeechPitch;
	private ListPreference mSpeechInterval;
	private ListPreference mWidgetBackground;
	private ListPreference mAppBackground;
	private ListPreference mThemeColor;

	private ReferenceVolumePreference mReferenceVolume;
	
	private TTSUtils mTTSUtils;
	/**
	 * CHECK_LANGUAGE re-runs the TTS language check and RESTART_APP restarts the app. Any
	 * exception from a retried check is swallowed, which also ends the retry chain because no new
	 * message is posted.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == CHECK_LANGUAGE) {
            	try {
            		checkTTSLanguage();
            	} catch (Exception e) {}
            } else if (msg.what == RESTART_APP) {
            	Utils.restartApp(getActivity());
            }
        }
    };
    /**
     * Reset to 0 in initTTSUtils and capped at 20 in checkTTSLanguage, so polling lasts about 20 ×
     * 500 ms = 10 seconds at most.
     */
    private int mTTSRetryCount;

    public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * With readAgain false, the XML defaults are applied only if that has not already been done.
	 * The reference volume and 24-hour flag below are written on every call and overwrite stored
	 * values. For example, a maximum alarm volume of 7 gives (int)(7 × 0.8) = 5.
	 */
	public static void setDefaultValues(Context context) {
		PreferenceManager.setDefaultValues(context, SHARED_PREFS_NAME, Context.MODE_PRIVATE, R.xml.general_preferences, false);

		AudioManager mAudioManager = (AudioManager)context.getSystemService(android.content.Context.AUDIO_SERVICE);
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_REFERENCE_VOLUME, (int)(maxVolume * 0.8));
		
		boolean hour24 = DateFormat.is24HourFormat(context);
		editor.putBoolean(KEY_APP_HOUR24, hour24);
		editor.commit();
	}

	public static int getWeekStart(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// The list value is stored as a string, and "2" is used when unset. A non-numeric stored
		// value throws NumberFormatException.
		return Integer.parseInt(prefs.getString(KEY_WEEK_START, "2"));
	}

	public static float getShakeSensitivity(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return Float.parseFloat(prefs.getString(KEY_SHAKE_SENSITIVITY, "15"));
	}
	
	public static boolean isBlackWidget(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Only the stored value "1" means black. A missing key or any other value means not black.
		return "1".equals(prefs.getString(KEY_WIDGET_BACKGROUND, "0"));
	}
	
	public static boolean isBlackApp(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return "1".equals(prefs.getString(KEY_APP_BACKGROUND, "0"));
	}
	
	public static int getThemeColor(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return Integer.parseInt(prefs.getString(KEY_THEME_COLOR, "1"));
	}
	
	public static boolean is24HourFormat(Context context) {
		SharedPreferences prefs = getSharedPreferences(context);
    	boolean default_hour24 = DateFormat.is24HourFormat(context);
    	// The first time, the system 24-hour setting is written so later reads and the settings
    	// checkbox agree. After that, the stored choice wins over the system setting.
    	if (!prefs.contains(KEY_APP_HOUR24)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_APP_HOUR24, default_hour24);
			editor.commit();
		}
    	prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(KEY_APP_HOUR24, default_hour24);
	}
	
	public static int getReferenceVolume(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// Returns -1 when no reference volume has ever been stored.
		return prefs.getInt(KEY_REFERENCE_VOLUME, -1);
	}
	
	public static void setReferenceVolume(Context context, int volumeIndex) {
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_REFERENCE_VOLUME, volumeIndex);
		editor.commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before addPreferencesFromResource so the preferences bind to the named file and
		// not the default one. The casts below assume the XML declares these keys with these
		// types; a missing key leads to a NullPointerException.
		getPreferenceManager().setSharedPreferencesName(SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.general_preferences);
		
		PreferenceScreen prefScreen = getPreferenceScreen();
		mTTS = prefScreen.findPreference(KEY_TTS_SETTING);
		mTTSHour24 = (CheckBoxPreference)prefScreen.findPreference(KEY_TTS_HOUR24);
		mAPPHour24 = (CheckBoxPreference)prefScreen.findPreference(KEY_APP_HOUR24);
		mSpeechRate = (ListPreference)prefScreen.findPreference(KEY_TTS_SPEECH_RATE);
		mSpeechPitch = (ListPreference)prefScreen.findPreference(KEY_TTS_SPEECH_PITCH);
		mSpeechInterval = (ListPreference)prefScreen.findPreference(KEY_TTS_SPEECH_INTERVAL);
		mWeekStart = (ListPreference) prefScreen.findPreference(KEY_WEEK_START);
		mShakeSensitivity = (ListPreference) prefScreen.findPreference(KEY_SHAKE_SENSITIVITY);
		mWidgetBackground = (ListPreference)prefScreen.findPreference(KEY_WIDGET_BACKGROUND);
		mAppBackground = (ListPreference)prefScreen.findPreference(KEY_APP_BACKGROUND);
		mThemeColor = (ListPreference)prefScreen.findPreference(KEY_THEME_COLOR);
		mReferenceVolume = (ReferenceVolumePreference)prefScreen.findPreference(KEY_REFERENCE_VOLUME);
		Preference pref = (Preference)prefScreen.findPreference(KEY_RESET_TIPS);
		pref.setOnPreferenceClickListener(this);
		
		// Seeds the preference with the stored index. The runnable copies whatever index the
		// preference holds back into the file when ReferenceVolumePreference runs it.
		mReferenceVolume.setVolumeIndex(getReferenceVolume(getActivity()), new Runnable() {
			@Override
			public void run() {
				setReferenceVolume(getActivity(), mReferenceVolume.getVolumeIndex());
			}
		});
		
		SharedPreferences prefs = getSharedPreferences(getActivity());
		// Same first-time default as is24HourFormat. The checkbox is set too, because it was bound
		// before the key existed and would otherwise show its XML default.
		if (!prefs.contains(KEY_APP_HOUR24)) {
	    	boolean hour24 = DateFormat.is24HourFormat(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(KEY_APP_HOUR24, hour24);
			editor.commit();
			mAPPHour24.setChecked(hour24);
		}
		
		// Summaries are filled from the stored values here because the listeners only run on later
		// changes.
		refreshSummary(mWeekStart, mWeekStart.getValue());
		refreshSummary(mShakeSensitivity, mShakeSensitivity.getValue());
		refreshSummary(mWidgetBackground, mWidgetBackground.getValue());
		refreshSummary(mAppBackground, mAppBackground.getValue());
		refreshSummary(mThemeColor, mThemeColor.getValue());
		
		// The speech preferences are not registered here; onStart attaches them and onStop removes
		// them.
		mWeekStart.setOnPreferenceChangeListener(this);
		mShakeSensitivity.setOnPreferenceChangeListener(this);
		mWidgetBackground.setOnPreferenceChangeListener(this);
		mAppBackground.setOnPreferenceChangeListener(this);
		mThemeColor.setOnPreferenceChangeListener(this);
		mAPPHour24.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The helper is created before the listeners are attached; onStop undoes both in the
		// reverse order.
		initTTSUtils();
		setPreferenceListeners(this);
	}
	
	@Override
	public void onStop() {
		// Drops a pending retry so the handler cannot call checkTTSLanguage after mTTSUtils is set
		// to null. A pending RESTART_APP message is left queued.
		mHandler.removeMessages(CHECK_LANGUAGE);
		setPreferenceListeners(null);
		try {
			if (mTTSUtils != null) {
				mTTSUtils.shutdown();
				mTTSUtils = null;
			}
		} catch (Exception ex) {
			Log.e("Failed to shut down tts utils.", ex);
		}
		super.onStop();
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// When the helper is null, the click falls through to the default handling.
		if (preference == mTTS && mTTSUtils != null){
			clickTTSSetting();
			return true;
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public boolean onPreferenceChange(Preference pref, Object objValue) {
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			String newValue = (String) objValue;
			refreshSummary(listPref, newValue);
			if (pref == mWidgetBackground) {
				boolean isBlackWidget = "1".equals(newValue);
				boolean is24Hour = mAPPHour24.isChecked();
				int themeColor = getThemeColor(getActivity());
				NextAlarmWidgetProvider.updateNextTimeWidget(getActivity(), isBlackWidget, is24Hour, themeColor);
				NextTimeSignalWidgetProvider.updateNextTimeWidget(getActivity(), isBlackWidget, is24Hour, themeColor);
			} else if (pref == mAppBackground) {
				confirmToRestartApp();
			} else if (pref == mThemeColor) {
				// The widget background did not change here, so its current value is read from the
				// preference.
				boolean isBlackWidget = "1".equals(mWidgetBackground.getValue());
				boolean is24Hour = mAPPHour24.isChecked();
				int themeColor = Integer.parseInt(newValue);
				NextAlarmWidgetProvider.updateNextTimeWidget(getActivity(), isBlackWidget, is24Hour, themeColor);
				NextTimeSignalWidgetProvider.updateNextTimeWidget(getActivity(), isBlackWidget, is24Hour, themeColor);
				confirmToRestartApp();
			}
			return true;
		} else if (pref == mTTSHour24) {
			// The tip is shown only when the option is switched on, not when it is switched off.
			if (Boolean.TRUE.equals(objValue)) {
				InfoDialogFragment.showTip(getActivity(), getFragmentManager(), "tts_24_hour", null);
			}
			return true;
		} else if (pref == mAPPHour24) {
			boolean isBlackWidget = "1".equals(mWidgetBackground.getValue());
			boolean is24Hour = Boolean.TRUE.equals(objValue);
			int themeColor = getThemeColor(getActivity());
			NextAlarmWidgetProvider.updateNextTimeWidget(getActivity(), isBlackWidget, is24Hour, themeColor);
			NextTimeSignalWidgetProvider.updateNextTimeWidget(getActivity(), isBlackWidget, is24Hour, themeColor);
			// Notifying both content URIs lets observers of alarms and time signals redraw their
			// times in the new format.
			ContentResolver resolver = getActivity().getContentResolver();
			if (resolver != null) {
				resolver.notifyChange(Alarm.CONTENT_URI, null);
				resolver.notifyChange(TimeSignal.CONTENT_URI, null);
			}
			return true;
		}
		// Any other preference change is rejected, so its value is not saved.
		return false;
	}
	
	/**
	 * Asks before restarting; the new value is saved either way. OK posts RESTART_APP so the
	 * restart runs after the click handler returns. Cancel only closes the dialog.
	 */
	private void confirmToRestartApp() {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.app_name))
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mHandler.sendMessage(mHandler.obtainMessage(RESTART_APP));
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.setMessage(R.string.msg_restart)
			.show();
		WidgetUtils.brandAlertDialog(dialog);
	}
	
	/**
	 * The theme color preference shows a color preview instead of a text summary. For the others,
	 * the value is looked up among the entry values: with values ["1","2"] and newValue "2", index
	 * 1 selects entries[1]. An unknown value leaves the summary unchanged.
	 */
	private void refreshSummary(ListPreference pref, String newValue) {
		if (mThemeColor == pref) {
			((ColorPickerPreference)mThemeColor).setPreviewColor(newValue);
		} else {
			int index = pref.findIndexOfValue(newValue);
			if (index >= 0) {
				pref.setSummary(pref.getEntries()[index]);
			}
		}
	}
	
	/**
	 * The runnable runs when TTS initialization finishes. On success the title shows the engine
	 * and the language check starts. On failure, or if the constructor throws, the title shows not
	 * available and the speech preferences are disabled.
	 */
	private void initTTSUtils() {
		mTTSRetryCount = 0;
		try {
			mTTSUtils = new TTSUtils(getActivity(), new Runnable() {
				@Override
				public void run() {
					if (mTTSUtils.isInitSuccess()) {
						mTTS.setTitle(getString(R.string.tts_engine) + ": " + mTTSUtils.getDefaultEngineInfo());
						checkTTSLanguage();
					} else {
						mTTS.setTitle(getString(R.string.tts_engine) + ": " + getString(R.string.not_available));
						mTTS.setSummary(getString(R.string.none_language) + getString(R.string.tts_setting_summary));
						setTTSPreferences(false);
					}
				}
			});
		} catch (Exception ex) {
			mTTS.setTitle(getString(R.string.tts_engine) + ": " + getString(R.string.not_available));
			mTTS.setSummary(getString(R.string.none_language) + getString(R.string.tts_setting_summary));
			setTTSPreferences(false);
		}
	}
	
	/**
	 * While the language is missing, the speech preferences stay disabled and the check is
	 * re-posted every 500 ms. After 20 retries it stops polling and only shows the engine language
	 * in the summary.
	 */
	private void checkTTSLanguage() {
		if (mTTSUtils.isLanguageInstalled(0)) {
			mTTS.setSummary(mTTSUtils.getDefaultEngineLanguage() + getString(R.string.tts_setting_summary));
			setTTSPreferences(true);
		} else {
			setTTSPreferences(false);
			if (mTTSRetryCount < 20) {
				mTTSRetryCount ++;
				mHandler.sendMessageDelayed(mHandler.obtainMessage(CHECK_LANGUAGE), 500);
			} else {
				mTTS.setSummary(mTTSUtils.getDefaultEngineLanguage() + getString(R.string.tts_setting_summary));
			}
		}
	}
	
	/**
	 * Enables or disables the four speech-dependent preferences as a group.
	 */
	private void setTTSPreferences(boolean isAvailable) {
		mTTSHour24.setEnabled(isAvailable);
		mSpeechRate.setEnabled(isAvailable);
		mSpeechPitch.setEnabled(isAvailable);
		mSpeechInterval.setEnabled(isAvailable);
	}
	
	/**
	 * Passing null detaches the listener, so changes to these preferences are no longer checked by
	 * onPreferenceChange.
	 */
	private void setPreferenceListeners(Preference.OnPreferenceChangeListener listener) {
		mSpeechRate.setOnPreferenceChangeListener(listener);
		mSpeechPitch.setOnPreferenceChangeListener(listener);
		mSpeechInterval.setOnPreferenceChangeListener(listener);
		mTTSHour24.setOnPreferenceChangeListener(listener);
	}
	
	private void clickTTSSetting() {
		// The recommended-engine path runs only when the default language is unavailable and both
		// resource strings are non-blank. Otherwise the system TTS settings open directly.
		if (!mTTSUtils.isDefaultLanguageAvailable()) {
			final String recommendEngine = getString(R.string.recommend_engine);
			final String installEngineText = getString(R.string.install_recommend_engine);
			if (recommendEngine != null && recommendEngine.trim().length() > 0
					&& installEngineText != null && installEngineText.trim().length() > 0) {
				PackageManager pm = getActivity().getPackageManager();
				try {
					// The lookup only tests whether the package is installed. If it is, settings
					// open; if it throws NameNotFoundException, a dialog offers the store page or
					// plain settings.
					pm.getPackageInfo(recommendEngine, PackageManager.GET_META_DATA);
					startTTSSettingActivity();
				} catch (PackageManager.NameNotFoundException e) {
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.tts_engine))
						.setMessage(getString(R.string.recommend_engine_msg))
						.setPositiveButton(installEngineText, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	Intent intent = new Intent(Intent.ACTION_VIEW);
				            	// A market: URI with the package id opens that engine's store
				            	// listing.
				            	intent.setData(Uri.parse("market://details?id=" + recommendEngine));
				                startActivity(intent);
				            }
				        })
				        .setNegativeButton(R.string.not_install_recommend_engine, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	startTTSSettingActivity();
				            }
				        })
				        .show();
					WidgetUtils.brandAlertDialog(dialog);
				}
			} else {
				startTTSSettingActivity();
			}
		} else {
			startTTSSettingActivity();
		}
	}

	private void startTTSSettingActivity() {
		Intent intent = new Intent();
		intent.setAction("com.android.settings.TTS_SETTINGS");
		startActivity(intent);
		// The host activity is finished right after launching, so going back from the system TTS
		// screen does not return to it.
		getActivity().finish();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Clears the tip history so every tip shown by InfoDialogFragment appears again. Returning
		// true marks the click as handled.
		if (KEY_RESET_TIPS.equals(preference.getKey())) {
			InfoDialogFragment.clearShowHistory(getActivity());
			return true;
		}
		return false;
	}
}
