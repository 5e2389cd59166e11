/*
 * Edits a working copy of a time signal, or of one item inside a group, through preferences and
 * on-screen day buttons, and then saves it in the background. newInstance packs the arguments and
 * onCreate reads them and loads the preference XML. onCreateView builds the working copy in
 * sureNewTimeSignal, the day buttons, and then initPreferences pushes the copy into the widgets.
 * While the user edits, listeners keep enable states and summaries in step, and
 * updateNewTimeSignal pulls the widget values back before a preview, a copy or a save. The preview
 * plays through a klaxon that a broadcast receiver, a shake or the dialog's cancel can stop, and
 * releasePrewviewRes frees those resources.
 */
package com.fentavo.acplus.timesignal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdView;
import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.specifiyday.SpecificDaySettingsFragment;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.ShakeDetector;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.widget.ThemeTimePickerDialog;
import com.fentavo.acplus.widget.TimeSelectedPreference;
import com.fentavo.acplus.widget.TimeSignalRingtonePreference;
import com.fentavo.acplus.widget.VolumePreference;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Fragment that also receives the time chosen in its own time picker dialog and the value changes
 * of the replay and vibrate-strength list preferences, so it can refresh their summaries.
 */
public class TimeSignalSettingsPreferences extends PreferenceFragment 
                                       implements TimePickerDialog.OnTimeSetListener, Preference.OnPreferenceChangeListener
{ 
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String KEY_TIMESIGNAL = "arg_timesignal"; 
    private static final String KEY_INSTANCE = "arg_instance"; 
    private static final String KEY_NEWTIMESIGNAL = "arg_new_timesignal"; 
    
    /**
     * Broadcast actions the preview receiver listens for; on KILLED the preview klaxon is dropped
     * without stop(), while every other action stops it first.
     */
    public static final String TIMESIGNAL_KILLED = "com.fentavo.acplus.timesignal.TIMESIGNAL_KILLED" ; 
    public static final String TIMESIGNAL_DISMISS = "com.fentavo.acplus.timesignal.TIMESIGNAL_DISMISS" ; 
    
    /**
     * Preference keys that must match the keys in the loaded XML, because findPreference looks
     * each widget up by them; KEY_REPLAY and KEY_VIBRATE_STRENGTH are also compared in
     * onPreferenceChange.
     */
    private static final String KEY_TIME = "time";
    private static final String KEY_LABEL = "label";
    private static final String KEY_VOLUME = "volume";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_VIBRATE_STRENGTH = "vibrateStrength";
    private static final String KEY_CORRECTION = "correction";
    private static final String KEY_REPLAY = "replay";
    private static final String KEY_INTERVAL = "interval";
    private static final String KEY_SILENT = "silent";
    private static final String KEY_PERSISTENT_NOTIFICATION = "persistentNotification";
    private static final String KEY_NOTIFICATION_SOUND = "notificationSound";
    private static final String KEY_RINGTONE = "ringtone";
    private static final String KEY_NOTIFICATION_TIME = "notificationTime";
    
    /**
     * Patterns for DateFormat.format in updateTime, chosen by the app's 24-hour setting; for 14:05
     * the 12-hour pattern gives a text like 2:05 PM.
     */
    private final static String M12 = "h:mm aa";
    private final static String M24 = "kk:mm";
    
    // for specifyday days of week layout
    private View mSpecificDaySettings;
    /**
     * Both arrays are indexed by button position 0 to 6, not by weekday; dayOrder in onCreateView
     * maps each position to its Calendar day constant.
     */
    private ViewGroup[] dayButtonParents = new ViewGroup[7];
    private ToggleButton[] dayButtons = new ToggleButton[7];
    private CheckBox mAutoDelete;
    
    private Preference mTimePref;
    private EditTextPreference mLabelPref;
    private VolumePreference mVolumePref;
    private CheckBoxPreference mCorrectionPref;
    private CheckBoxPreference mVibratePref;
    private ListPreference mVibrateStrengthPref;
    private ListPreference mReplayPref;
    private TSIntervalSelectedPreference mIntervalPref;
    private CheckBoxPreference mSilentPref;
    private CheckBoxPreference mPersistentNotificationPref;
    private CheckBoxPreference mNotificationSoundPref;
    private TimeSignalRingtonePreference mRingtonePref;
    private TimeSelectedPreference mNotificationPref;
    
    /**
     * Signal passed in the arguments; it is not edited here and supplies the group values shown
     * while an item uses the group settings.
     */
    private TimeSignal mTimeSignal;
    /**
     * Working copy that every edit writes into and every save reads from; it is null until
     * sureNewTimeSignal runs unless it was passed in the arguments.
     */
    private TimeSignal mNewTimeSignal;
    /**
     * Non-null only when an item of a group is being edited; its presence picks the item branches
     * in onCreate, updateHeader and saveTimeSignal.
     */
    private TimeSignalInstance mInstance;
    
    private TextView mDaysOfWeekView;
    private CheckBox mUseGroupSettings;
    private View mUseGroupSettingsLayout;
    private LinearLayout mRepeatLayout;
    
    private LinearLayout mADLayout = null;
    private AdView mADView = null;
    
    /**
     * Weekday names indexed by the Calendar day constants, so a value taken from dayOrder picks
     * the matching name directly.
     */
    private final String[] mShortWeekDayStrings;
    private final String[] mLongWeekDayStrings;

    // Colors and fonts of the day of week buttons
    private int mColorDim; 
    private int mColorLit; 
    private Typeface mRobotoBold;
    private Typeface mRobotoNormal;
    
    /**
     * Set once in onCreate; when false, vibration preferences stay disabled whatever the stored
     * value.
     */
    private boolean mHasVibrator = false;
    
    /**
     * The preview receiver, klaxon and shake detector exist only while a preview plays, and
     * releasePrewviewRes unregisters the receiver and stops the detector.
     */
    private BroadcastReceiver mReceiver;
    private TimeSignalKlaxon mPreviewKlaxon;
    
    private ShakeDetector mShakeDetector;
    private ProgressDialog mProgressDialog;
    
    /**
     * Created in onResume and shut down in onPause, so it lives only while the fragment is in the
     * foreground.
     */
    private TimeSignalTTS mTTSUtils;
    
    // Constructor that creates some clock-dependent strings
    public TimeSignalSettingsPreferences() {
        // Weekday names come from the default locale at construction, so they follow the device
        // language.
        DateFormatSymbols dfs = new DateFormatSymbols();
        mShortWeekDayStrings = dfs.getShortWeekdays();
        mLongWeekDayStrings = dfs.getWeekdays();
    }

    /**
     * Builds the fragment with its arguments; instance and newTimeSignal may be null, and when
     * newTimeSignal is given it becomes the working copy directly, so sureNewTimeSignal does not
     * rebuild it from ts.
     */
    public static TimeSignalSettingsPreferences newInstance(TimeSignal ts, TimeSignalInstance instance, TimeSignal newTimeSignal) {
        TimeSignalSettingsPreferences f = new TimeSignalSettingsPreferences();
        Bundle args = new Bundle();
        args.putParcelable(KEY_TIMESIGNAL, ts);
        if (instance != null)
            args.putParcelable(KEY_INSTANCE, instance);
        if (newTimeSignal != null)
            args.putParcelable(KEY_NEWTIMESIGNAL, newTimeSignal);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        // getParcelable returns null for keys that newInstance left out, which leaves mInstance or
        // mNewTimeSignal null.
        mTimeSignal = (TimeSignal)args.getParcelable(KEY_TIMESIGNAL);
        mInstance = (TimeSignalInstance)args.getParcelable(KEY_INSTANCE);
        mNewTimeSignal = (TimeSignal)args.getParcelable(KEY_NEWTIMESIGNAL);
        
        // The time row is loaded only for an item or for a saved default signal (id not -1);
        // otherwise findPreference later returns null for it, and the preview and updateTime rely
        // on that null. Loading it first puts the time row above the other settings.
        if (mInstance != null || (mTimeSignal.isDefault() && mTimeSignal.id != -1L)) {
            // time preference is only shown for items
            addPreferencesFromResource(R.xml.item_time);
        }
        addPreferencesFromResource(R.xml.timesignal_settings);
    
        // Lit color follows the current theme and dim color is a fixed gray; both are applied by
        // turnOnDayOfWeek and turnOffDayOfWeek.
        Resources r = getActivity().getResources();
        ThemeFactory tf = ThemeUtils.getCurrentThemeFactory(getActivity());
        mColorLit = r.getColor(tf.getThemeColor());
        mColorDim = r.getColor(R.color.clock_gray);
    
        // Resources to get used when manipulating the fonts
        mRobotoBold = Typeface.create("sans-serif-condensed", Typeface.BOLD);
        mRobotoNormal = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
        
        // check system vibrator
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        mHasVibrator = vibrator.hasVibrator();
        
        // we have new menu
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // Must run first, since the view setup and initPreferences all read the working copy.
        sureNewTimeSignal();
        
        View iv = inflater.inflate(R.layout.timesignal_settings, container, false);
        
        Resources r = getActivity().getResources();
        // update color
        ThemeFactory tf = ThemeUtils.getCurrentThemeFactory(getActivity());
        iv.findViewById(R.id.settingHeader).setBackgroundColor(r.getColor(tf.getDialogTheme().getContentBackgroundColorId()));
        iv.findViewById(R.id.buttonLayout).setBackgroundColor(r.getColor(tf.getDialogTheme().getContentBackgroundColorId()));
        
        // AD
        mADLayout = (LinearLayout)iv.findViewById(R.id.layout_ad);
        // Destroys an ad view left from an earlier onCreateView before a new one replaces the
        // field.
        destoryADView();
        
        if (mADLayout != null) {
            // The ad is created only when the app features allow it; otherwise the ad area is
            // hidden so it takes no space.
            if (VersionUtils.getAppFeatures(getActivity()).isShowAD()) {
                mADView = Utils.getAppAdView(getActivity(), mADLayout);
            } else {
                mADLayout.setVisibility(View.GONE);
            }
        }
        
        mUseGroupSettingsLayout = iv.findViewById(R.id.use_group_settings_layout);
        mRepeatLayout = (LinearLayout)iv.findViewById(R.id.repeat_layout);
        
        mDaysOfWeekView = (TextView)iv.findViewById(R.id.daysOfWeek); 
        mSpecificDaySettings = mRepeatLayout.findViewById(R.id.specificday_settings);
        mAutoDelete = (CheckBox)mRepeatLayout.findViewById(R.id.auto_delete); 
        // Seeded from the working copy; updateDaysOfWeek may still force it off when the days
        // repeat.
        mAutoDelete.setChecked(mNewTimeSignal.isAutoDelete());
        
        mUseGroupSettings = (CheckBox)mUseGroupSettingsLayout.findViewById(R.id.use_group_settings);
        
        // days of week buttons
        LinearLayout repeat1 = (LinearLayout)mRepeatLayout.findViewById(R.id.repeat_days1);
        LinearLayout repeat2 = (LinearLayout)mRepeatLayout.findViewById(R.id.repeat_days2);
        
        // Calendar day constant for each button position, in the order Utils gives for this
        // device.
        final int[] dayOrder = Utils.getDayOrderOfCalendar(getActivity());
        
        for (int i = 0; i < 7; i++) {
            // Positions 0 to 3 go into the first row and 4 to 6 into the second; if the layout has
            // no second row all seven go into the first.
            LinearLayout container1 = i > 3 && repeat2 != null ? repeat2 : repeat1;
            // Inflated without attaching so the parent can be added explicitly and its first child
            // is the toggle.
            ViewGroup buttonParent = (ViewGroup) inflater.inflate(R.layout.day_button, container1, false);
            
            ToggleButton dayButton = (ToggleButton) buttonParent.getChildAt(0);
            // Example: if dayOrder[0] is Calendar.MONDAY, the first button shows the short name of
            // Monday and its long name as content description.
            final int dayOrderType = dayOrder[i];
            
            // Use setText and setTextOn because the radio button widget appears wider and otherwise causes the widths to shift
            dayButton.setText(mShortWeekDayStrings[dayOrderType]); 
            dayButton.setTextOn(mShortWeekDayStrings[dayOrderType]);
            dayButton.setTextOff(mShortWeekDayStrings[dayOrderType]);
            
            dayButton.setContentDescription(mLongWeekDayStrings[dayOrderType]);
            
            container1.addView(buttonParent);
            dayButtons[i] = dayButton;
            dayButtonParents[i] = buttonParent;
        }
        
        // Order matters: updateHeader may call updateInstancePreferences, which needs the
        // preference fields set by initPreferences, and updateDaysOfWeek needs the repeat views
        // found above.
        initPreferences();
        updateHeader();
        updateDaysOfWeek();
        
        // Update the buttons to highlight the selected days
        updateDaysOfWeekButtons(dayOrder);

        // Set up a running tab of the buttons that are checked
        for (int i = 0; i < 7; i++) {
           final int buttonIndex = i;

           // The click lands on the parent, so the toggle is flipped by hand, then the day is
           // written into the working copy, the button restyled and the summary refreshed.
           dayButtonParents[i].setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
            	   dayButtons[buttonIndex].toggle();
                   boolean isActivated = dayButtons[buttonIndex].isChecked();

                   int dayOfWeek = dayOrder[buttonIndex];
                   mNewTimeSignal.daysOfWeek.setDaysOfWeek(isActivated, dayOfWeek);

                   if (isActivated)
                       turnOnDayOfWeek(buttonIndex);
                   else
                       turnOffDayOfWeek(buttonIndex);
                   
                   // Refreshing here can also clear specific-day values or re-enable auto delete
                   // when the last repeating day is turned off.
                   updateDaysOfWeek();
               }
           });
        }

        mSpecificDaySettings.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                setSpecificDays();
            }
        });
        
        Button cancelButton = (Button)iv.findViewById(R.id.cancelButton); 
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Cancel finishes the activity without saving, so the working copy is discarded.
                getActivity().finish();
            }
        });
        Button setButton = (Button)iv.findViewById(R.id.setButton);
        setButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Set starts one of the background saves, which finish the activity when done.
                saveTimeSignal();
            }
        });
        
        return iv;
    }
    
    /**
     * Builds the working copy from the signal and, for an item, overlays its time and label;
     * settings are taken from the item only when it is saved (id not -1) and does not use the
     * group settings, otherwise the group values copied from mTimeSignal stay.
     */
    private void sureNewTimeSignal() {
        if (mNewTimeSignal == null) {
            mNewTimeSignal = new TimeSignal(mTimeSignal);
            
            if (mInstance != null) {
                mNewTimeSignal.hour = mInstance.hour;
                mNewTimeSignal.minutes = mInstance.minutes;
                mNewTimeSignal.label = mInstance.label;
                if (mInstance.id != -1L && mInstance.useTsSetting == false) {
                    // setting not use group, use instance settings
                    mNewTimeSignal.volume = mInstance.volume;
                    mNewTimeSignal.setCorrection(mInstance.isCorrection());
                    mNewTimeSignal.setVibrate(mInstance.isVibrate());
                    mNewTimeSignal.setFixNotification(mInstance.isFixNotification());
                    mNewTimeSignal.setNotificationSound(mInstance.isNotificationSound());
                    mNewTimeSignal.replay = mInstance.replay;
                    mNewTimeSignal.interval = mInstance.interval;
                    mNewTimeSignal.manner = mInstance.manner;
                    mNewTimeSignal.vibratorStrength = mInstance.vibratorStrength;
                    mNewTimeSignal.ringtone = mInstance.ringtone;
                    mNewTimeSignal.ringtoneVal = mInstance.ringtoneVal;
                    mNewTimeSignal.notificationTime = mInstance.notificationTime;
                }
            }
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Preview is always shown as an action, copy sits in the overflow, and paste is added only
        // when copied settings exist; copying calls invalidateOptionsMenu so the paste entry
        // appears.
        MenuItem item = menu.add(0, R.id.preview, 0, R.string.menu_preview);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
        ThemeFactory tf = ThemeUtils.getCurrentThemeFactory(getActivity());
        item.setIcon(tf.getActivityTheme().getResTheme().getActionPreviewDrawableId());
        
        item = menu.add(0, R.id.action_copy_settings, 0, R.string.menu_copy_settings);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 
        
        // has copied setting?
        if (TimeSignalUtils.hasCopiedSettings()) {
            item = menu.add(0, R.id.action_paste_settings, 0, R.string.menu_paste_settings);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        if (item.getItemId() == R.id.preview) {
            // Stops a preview that is still playing before a new one starts.
            if (mPreviewKlaxon != null) {
                mPreviewKlaxon.stop();
                mPreviewKlaxon = null;
            }
            
            IntentFilter filter = new IntentFilter(TIMESIGNAL_KILLED);
            filter.addAction(TIMESIGNAL_DISMISS);
            
            SharedPreferences prefs = TimeSignalPreferences.getSharedPreferences(getActivity());
            // Screen on and off stop the preview only when the signal preferences ask for it.
            if (TimeSignalPreferences.isStopByScreenOnOff(prefs)) {
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
            }
            // Unregisters any earlier receiver and stops any detector first, so only one receiver
            // is registered at a time.
            releasePrewviewRes();
            mReceiver = new PreviewReceiver();
            getActivity().registerReceiver(mReceiver, filter);
            
            // Shake detection is started only when enabled; the sensitivity comes from the general
            // preferences.
            if (TimeSignalPreferences.isShake(prefs)) {
                mShakeDetector = new ShakeDetector(getActivity());
                mShakeDetector.setSensitivity(GeneralPreferences.getShakeSensitivity(getActivity()));
                mShakeDetector.start(mShakeListener);
            }
            
            // Pulls the widget values into the working copy so the preview plays the unsaved
            // edits.
            updateNewTimeSignal();
            
            final TimeSignalInstance instance = new TimeSignalInstance(mNewTimeSignal, 
                    mNewTimeSignal.hour, mNewTimeSignal.minutes, mUseGroupSettings.isChecked(), true);
            
            // Without a time row the preview uses the current hour and minute.
            if (mTimePref == null) {
                // no time preference, use current time
                Calendar now = Calendar.getInstance();
                instance.hour = now.get(Calendar.HOUR_OF_DAY);
                instance.minutes = now.get(Calendar.MINUTE);
            }

            // Next occurrence of the chosen minute: today with zero seconds, moved to tomorrow if
            // not later than now. Example: at 10:30:15 a 10:30 time gives 10:30:00 today, which is
            // not later, so tomorrow 10:30. With no time row this always gives the same minute
            // tomorrow.
            Calendar preViewTime = Calendar.getInstance();
            preViewTime.set(Calendar.HOUR_OF_DAY, instance.hour);
            preViewTime.set(Calendar.MINUTE, instance.minutes);
            preViewTime.set(Calendar.SECOND, 0);
            preViewTime.set(Calendar.MILLISECOND, 0);
            if (preViewTime.getTimeInMillis() <= System.currentTimeMillis())
                preViewTime.add(Calendar.DAY_OF_YEAR, 1);
                
            instance.time = preViewTime.getTimeInMillis();
            
            mPreviewKlaxon = new TimeSignalKlaxon(getActivity(), true);
            
            // The notification is shown before the klaxon starts; every stop path clears it again.
            TimeSignalNotifications.showTimeSignalNotification(getActivity(), instance);
            
            // show a dialog that can stop the ringtone at any time
            showProgressDialog(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mPreviewKlaxon != null) {
                        mPreviewKlaxon.stop();
                        mPreviewKlaxon = null;
                    }
                    releasePrewviewRes();
                    TimeSignalNotifications.clearNotification(getActivity(), instance);
                    mProgressDialog = null;
                }
            });
            
            // Started only after the cancel listener is set, so a cancel can always stop it.
            mPreviewKlaxon.start(instance);
            
            return true;
        }
        
        if (item.getItemId() == R.id.action_copy_settings) {
            // Copies the current unsaved values, not the stored ones.
            updateNewTimeSignal();
            TimeSignalUtils.copyTimeSignalSettings(getActivity(), mNewTimeSignal);
            getActivity().invalidateOptionsMenu();
            return true;
        }
        
        // Pastes into the working copy and then pushes each value into its widget, since
        // updateNewTimeSignal would otherwise overwrite the pasted values with the old widget
        // values on the next save. If nothing is copied, the item falls through to super.
        if (item.getItemId() == R.id.action_paste_settings) {
            if (TimeSignalUtils.hasCopiedSettings()) {
                TimeSignalBase tsb = TimeSignalUtils.getCopiedSettings();
                mNewTimeSignal.volume = tsb.volume;
                mNewTimeSignal.extVal = tsb.extVal;
                mNewTimeSignal.replay = tsb.replay;
                mNewTimeSignal.interval = tsb.interval;
                mNewTimeSignal.manner = tsb.manner;
                mNewTimeSignal.vibratorStrength = tsb.vibratorStrength;
                mNewTimeSignal.ringtone = tsb.ringtone;
                mNewTimeSignal.ringtoneVal = tsb.ringtoneVal;
                mNewTimeSignal.notificationTime = tsb.notificationTime;
                
                mVolumePref.setVolumeValue(mNewTimeSignal.volume);
                // Correction, vibrate, persistent notification and notification sound are read
                // back through the working copy's accessors after extVal is replaced.
                mCorrectionPref.setChecked(mNewTimeSignal.isCorrection());
                mVibratePref.setChecked(mNewTimeSignal.isVibrate());
                mVibrateStrengthPref.setValue(String.valueOf(mNewTimeSignal.vibratorStrength));
                // setValue does not call the change listener, so the summary is refreshed by hand.
                refreshSummary(mVibrateStrengthPref, mVibrateStrengthPref.getValue());
                mReplayPref.setValue(String.valueOf(mNewTimeSignal.replay));
                refreshSummary(mReplayPref, mReplayPref.getValue());
                mIntervalPref.setTimeValue(mNewTimeSignal.interval);
                mSilentPref.setChecked(mNewTimeSignal.manner == 1);
                mPersistentNotificationPref.setChecked(mNewTimeSignal.isFixNotification());
                mNotificationSoundPref.setChecked(mNewTimeSignal.isNotificationSound());
                mRingtonePref.setRingtone(String.valueOf(mNewTimeSignal.ringtone), mNewTimeSignal.ringtoneVal, TimeSignalSettingsPreferences.this);
                mNotificationPref.setTimeValue(mNewTimeSignal.notificationTime);
                
                // Enable states are applied again because the ringtone, vibrate and notification
                // time may all have changed.
                setRingtoneEnable();
                setVibratorEnable(mNewTimeSignal.isVibrate());
                // Unchecking fires the checkbox listener, which calls
                // updateInstancePreferences(false) and enables the widgets holding the pasted
                // values.
                if (mInstance != null) { // pasted settings replace the group settings
                    if (mUseGroupSettings.isChecked())
                        mUseGroupSettings.setChecked(false);
                }
                setNotificationEnable();

                return true;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        if (mADView != null)
            mADView.resume();
        
        // TTS init
        try {
            // The callback hands the helper to the ringtone preference; a failure is logged and
            // leaves the helper null.
            mTTSUtils = new TimeSignalTTS(getActivity(), new Runnable() {
                @Override
                public void run() {
                    mRingtonePref.setTTSUils(mTTSUtils);
                }
            });
        } catch (Exception e) {
            Log.e("Failed to new tts utils.", e);
        }
    }
    
    @Override
    public void onPause() {
        if (mADView != null)
            mADView.pause();
        
        // TTS shutdown
        try {
            // Shuts down the helper created in onResume and detaches it from the ringtone
            // preference, so that preference never keeps a shut-down helper.
            if (mTTSUtils != null)
            {
                mTTSUtils.shutdown();
                mRingtonePref.setTTSUils(null);
                mTTSUtils = null;
            }
        } catch (Exception e) {
            Log.e("Failed to shut down tts utils.", e);
        }
        
        super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
        destoryADView();
        
        // A preview still playing when the fragment goes away is stopped and its notification
        // cleared; the notification instance is rebuilt from the working copy's hour and minute.
        if (mPreviewKlaxon != null) {
            mPreviewKlaxon.stop();
            mPreviewKlaxon = null;
            TimeSignalNotifications.clearNotification(getActivity(), new TimeSignalInstance(mNewTimeSignal, 
                    mNewTimeSignal.hour, mNewTimeSignal.minutes, mUseGroupSettings.isChecked(), true));
        }
        
        // Unregisters the preview receiver and stops the detector if still active.
        releasePrewviewRes();
        
        super.onDestroy();
    }
    
    /*
     * Receives the media picked for the ringtone preference.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Only a successful result is handled; request code 300 supplies the picked Uri, any other
        // code is logged and null is passed on.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            switch (requestCode) {
            case 300:
                uri = data.getData();
                break;
            default:
                Log.w("Unhandled request code in onActivityResult: " + requestCode);
                break; 
            }
            mRingtonePref.setPickUri(uri);
        }
    }
    
    /**
     * Returns the working copy after syncing the widgets into it, or null when no copy exists yet.
     */
    public TimeSignal getTimeSignalState() {
        if (mNewTimeSignal != null)
            updateNewTimeSignal();
        return mNewTimeSignal;
    }
    
    /**
     * Reads every preference back into the working copy; the list and ringtone values are stored
     * as strings and parsed with Integer.valueOf. Time and days are not read here, because
     * onTimeSet and the day buttons write them straight into the copy.
     */
    private void updateNewTimeSignal() {
        mNewTimeSignal.label = mLabelPref.getText();
        mNewTimeSignal.volume = mVolumePref.getVolumeValue();
        mNewTimeSignal.setCorrection(mCorrectionPref.isChecked());
        mNewTimeSignal.setVibrate(mVibratePref.isChecked());
        mNewTimeSignal.replay = Integer.valueOf(mReplayPref.getValue());
        mNewTimeSignal.interval = mIntervalPref.getValue();
        // The silent checkbox maps to manner 1 when checked and 0 otherwise, matching the checks
        // done when the widgets are filled.
        mNewTimeSignal.manner = mSilentPref.isChecked() ? 1 : 0;
        mNewTimeSignal.setFixNotification(mPersistentNotificationPref.isChecked());
        mNewTimeSignal.setNotificationSound(mNotificationSoundPref.isChecked());
        
        mNewTimeSignal.vibratorStrength = Integer.valueOf(mVibrateStrengthPref.getValue());
        mNewTimeSignal.ringtone = Integer.valueOf(mRingtonePref.getRingtone());
        mNewTimeSignal.ringtoneVal = mRingtonePref.getRingtoneValue();
        mNewTimeSignal.notificationTime = mNotificationPref.getValue();
        
        mNewTimeSignal.setAutoDelete(mAutoDelete.isChecked());
    }
    
    /**
     * Removes any earlier selector with the same tag, adds the transaction to the back stack and
     * shows a new one seeded with the current specific-day type and values; the last argument is 0
     * when the days repeat and 2 otherwise.
     */
    private void setSpecificDays(){
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("SpecificDaySelectorFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        SpecificDaySettingsFragment timePickerFragment = SpecificDaySettingsFragment.newInstance(mNewTimeSignal.daysOfWeek.getSPDType(),
        		mNewTimeSignal.daysOfWeek.getSPDValue(),
        		mNewTimeSignal.daysOfWeek.isRepeat() ? 0 : 2 );
        timePickerFragment.show(ft, "SpecificDaySelectorFragment");
    }

    /**
     * Updates the days of week buttons according to the set days
     * of the time signal.
     *
     * @param dayOrder calendar day of each button, as in the {@code Calendar} constants
     */
    private void updateDaysOfWeekButtons(int[] dayOrder) {
        final HashSet<Integer> oldDaysOfWeek = mNewTimeSignal.daysOfWeek.getSetDays();

        for (int i = 0; i < 7; i++) {
            if (oldDaysOfWeek.contains(dayOrder[i]))
                turnOnDayOfWeek(i);
            else
                turnOffDayOfWeek(i);
        }
    }

    /**
     * Dim color and normal face mark a day that is off.
     */
    private void turnOffDayOfWeek(int dayIndex) {
        dayButtons[dayIndex].setChecked(false);
        dayButtons[dayIndex].setTextColor(mColorDim);
        dayButtons[dayIndex].setTypeface(mRobotoNormal);
    }

    /**
     * Theme color and bold face mark a day that is on.
     */
    private void turnOnDayOfWeek(int dayIndex) {
        dayButtons[dayIndex].setChecked(true);          
        dayButtons[dayIndex].setTextColor(mColorLit);
        dayButtons[dayIndex].setTypeface(mRobotoBold);
    }

    /**
     * Only the time row is handled here; it opens a themed picker seeded from the working copy and
     * using the app's 24-hour setting, and the result arrives in onTimeSet.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        
        if (mTimePref != null && preference == mTimePref) {
            // show a dialog
            ThemeTimePickerDialog timeDlg = new ThemeTimePickerDialog(getActivity(), this, mNewTimeSignal.hour, mNewTimeSignal.minutes, GeneralPreferences.is24HourFormat(getActivity()));
            timeDlg.show();
            return true;
        }
        
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    /**
     * Looks up every preference and fills it from the working copy, then wires the listeners. It
     * needs the XML loaded in onCreate and the copy from sureNewTimeSignal; mTimePref stays null
     * when the time row was not loaded.
     */
    private void initPreferences() {
        mTimePref = (Preference)findPreference(KEY_TIME);
        mLabelPref = (EditTextPreference)findPreference(KEY_LABEL);
        mVolumePref = (VolumePreference)findPreference(KEY_VOLUME);
        mCorrectionPref = (CheckBoxPreference)findPreference(KEY_CORRECTION);
        mVibratePref = (CheckBoxPreference)findPreference(KEY_VIBRATE);
        mVibrateStrengthPref = (ListPreference)findPreference(KEY_VIBRATE_STRENGTH);
        mVibrateStrengthPref.setOnPreferenceChangeListener(this);
        mReplayPref = (ListPreference)findPreference(KEY_REPLAY);
        mReplayPref.setOnPreferenceChangeListener(this);
        mIntervalPref = (TSIntervalSelectedPreference)findPreference(KEY_INTERVAL);
        mSilentPref = (CheckBoxPreference)findPreference(KEY_SILENT);
        mPersistentNotificationPref = (CheckBoxPreference)findPreference(KEY_PERSISTENT_NOTIFICATION);
        mNotificationSoundPref = (CheckBoxPreference)findPreference(KEY_NOTIFICATION_SOUND);
        mRingtonePref = (TimeSignalRingtonePreference)findPreference(KEY_RINGTONE);
        mNotificationPref = (TimeSelectedPreference)findPreference(KEY_NOTIFICATION_TIME);
        
        mLabelPref.setText(mNewTimeSignal.label);
        mLabelPref.setSummary(mNewTimeSignal.getLabelOrDefault(getActivity()));
        
        mVolumePref.setVolumeValue(mNewTimeSignal.volume);
        mCorrectionPref.setChecked(mNewTimeSignal.isCorrection());
        mVibratePref.setChecked(mNewTimeSignal.isVibrate());
        mVibrateStrengthPref.setValue(String.valueOf(mNewTimeSignal.vibratorStrength));
        mReplayPref.setValue(String.valueOf(mNewTimeSignal.replay));
        mIntervalPref.setTimeValue(mNewTimeSignal.interval);
        mSilentPref.setChecked(mNewTimeSignal.manner == 1);
        mPersistentNotificationPref.setChecked(mNewTimeSignal.isFixNotification());
        mNotificationSoundPref.setChecked(mNewTimeSignal.isNotificationSound());
        mRingtonePref.setRingtone(String.valueOf(mNewTimeSignal.ringtone), mNewTimeSignal.ringtoneVal, TimeSignalSettingsPreferences.this);
        
        // The notification time picker is capped at 23 hours.
        mNotificationPref.setMaxHour(23);
        mNotificationPref.setTimeValue(mNewTimeSignal.notificationTime);
        
        // Changing the notification time re-evaluates whether the persistent and sound options
        // apply.
        mNotificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setNotificationEnable();
                return true;
            }
        });
        
        // The vibrate listener is registered only on devices with a vibrator; without one
        // setVibratorEnable keeps the checkbox disabled.
        if (mHasVibrator) {
            mVibratePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    setVibratorEnable((Boolean)newValue);
                    return true;
                }
            });
        }
        
        // Runs when the ringtone dialog is confirmed: re-applies the ringtone enable rules, then
        // shows a tip for text-to-speech text containing TIME or for music.
        mRingtonePref.setPositiveCallBack(new Runnable() {
            @Override
            public void run() {
                setRingtoneEnable();
                if (mRingtonePref.getRingtone().equals(TimeSignalRingtonePreference.RINGTONE_TTS) && 
                        mRingtonePref.getRingtoneValue() != null &&
                        mRingtonePref.getRingtoneValue().length() > 0 &&
                        mRingtonePref.getRingtoneValue().indexOf("TIME") >= 0) {
                    
                    InfoDialogFragment.showTip(getActivity(), getFragmentManager(), "tts_time", null);
                } else if (mRingtonePref.getRingtone().equals(TimeSignalRingtonePreference.RINGTONE_MUSIC)) {
                    InfoDialogFragment.showTip(getActivity(), getFragmentManager(), "ts_music", null);
                }
            }
        });
        
        // The label is written straight into the working copy and the summary shows
        // getLabelOrDefault, so an empty label still gives a readable summary.
        mLabelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mNewTimeSignal.label = (String)newValue;
                preference.setSummary(mNewTimeSignal.getLabelOrDefault(getActivity()));
                return true;
            }
        });
        
        // The setters above do not fire any listener, so the initial enable states and list
        // summaries are applied here.
        setRingtoneEnable();
        setVibratorEnable(mNewTimeSignal.isVibrate());
        setNotificationEnable();
        updateTime();
        refreshSummary(mReplayPref, mReplayPref.getValue());
        refreshSummary(mVibrateStrengthPref, mVibrateStrengthPref.getValue());
    }
    
    /**
     * When true, disables the setting widgets and shows the group values from mTimeSignal, not the
     * working copy; when false, re-enables them and leaves correction, vibrate strength and the
     * notification options to the rule methods. The widgets keep the group values after
     * unchecking, and updateNewTimeSignal saves whatever they show.
     */
    private void updateInstancePreferences(boolean userTsSetting) {
        if (userTsSetting) {
            mVolumePref.setEnabled(false);
            mVolumePref.setVolumeValue(mTimeSignal.volume);
            mCorrectionPref.setEnabled(false);
            mCorrectionPref.setChecked(mTimeSignal.isCorrection());
            mVibratePref.setEnabled(false);
            mVibratePref.setChecked(mTimeSignal.isVibrate());
            mVibrateStrengthPref.setEnabled(false);
            mVibrateStrengthPref.setValue(String.valueOf(mTimeSignal.vibratorStrength));
            refreshSummary(mVibrateStrengthPref, mVibrateStrengthPref.getValue());
            mReplayPref.setEnabled(false);
            mReplayPref.setValue(String.valueOf(mTimeSignal.replay));
            refreshSummary(mReplayPref, mReplayPref.getValue());
            mIntervalPref.setEnabled(false);
            mIntervalPref.setTimeValue(mTimeSignal.interval);
            mSilentPref.setEnabled(false);
            mSilentPref.setChecked(mTimeSignal.manner == 1);
            mPersistentNotificationPref.setEnabled(false);
            mPersistentNotificationPref.setChecked(mTimeSignal.isFixNotification());
            mNotificationSoundPref.setEnabled(false);
            mNotificationSoundPref.setChecked(mTimeSignal.isNotificationSound());
            mRingtonePref.setEnabled(false);
            mRingtonePref.setRingtone(String.valueOf(mTimeSignal.ringtone), mTimeSignal.ringtoneVal, TimeSignalSettingsPreferences.this);
            mNotificationPref.setEnabled(false);
            mNotificationPref.setTimeValue(mTimeSignal.notificationTime);
        } else {
            mVolumePref.setEnabled(true);
            mVibratePref.setEnabled(true);
            mReplayPref.setEnabled(true);
            mIntervalPref.setEnabled(true);
            mSilentPref.setEnabled(true);
            mRingtonePref.setEnabled(true);
            mNotificationPref.setEnabled(true);
            setRingtoneEnable();
            setVibratorEnable(mVibratePref.isChecked());
            setNotificationEnable();
        }
    }
    
    /**
     * Text-to-speech disables correction and interval, music disables only correction, and any
     * other ringtone enables both.
     */
    private void setRingtoneEnable() {
        if (mRingtonePref.getRingtone().equals(TimeSignalRingtonePreference.RINGTONE_TTS)) {
            mCorrectionPref.setEnabled(false);
            mIntervalPref.setEnabled(false);
        } else if (mRingtonePref.getRingtone().equals(TimeSignalRingtonePreference.RINGTONE_MUSIC)) {
            mCorrectionPref.setEnabled(false);
            mIntervalPref.setEnabled(true);
        } else {
            mCorrectionPref.setEnabled(true);
            mIntervalPref.setEnabled(true);
        }
    }
    
    /**
     * Vibrate strength is enabled only when vibration is on; without a vibrator the summary
     * explains why and both widgets stay disabled.
     */
    private void setVibratorEnable(boolean enable) {
        if (mHasVibrator) {
            mVibratePref.setEnabled(true);
            mVibrateStrengthPref.setEnabled(enable);
        } else {
            mVibratePref.setSummary(R.string.summary_no_vibrator);
            mVibratePref.setEnabled(false);
            mVibrateStrengthPref.setEnabled(false);
        }
    }
    
    /**
     * A notification time of 0 disables the persistent-notification and notification-sound
     * options; any other value enables them.
     */
    private void setNotificationEnable() {
        if (mNotificationPref.getValue() == 0L) {
            mPersistentNotificationPref.setEnabled(false);
            mNotificationSoundPref.setEnabled(false);
        } else {
            mPersistentNotificationPref.setEnabled(true);
            mNotificationSoundPref.setEnabled(true);
        }
    }
    
    /**
     * Formats only the hour and minute of today's calendar, so the date part of the calendar has
     * no effect on the summary.
     */
    private void updateTime() {
        if (mTimePref != null) {
            String time24 = M24;
            String time12 = M12;
            String format = GeneralPreferences.is24HourFormat(getActivity()) ? time24 : time12;
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, mNewTimeSignal.hour);
            calendar.set(Calendar.MINUTE, mNewTimeSignal.minutes);
            CharSequence cs = DateFormat.format(format, calendar);
            mTimePref.setSummary(cs);
        }
    }
    
    /**
     * findIndexOfValue returns -1 for a value not among the entries, and the summary is then left
     * unchanged.
     */
    private void refreshSummary(ListPreference listPref, String selectValue) {
        int index = listPref.findIndexOfValue(selectValue);
        if (index >= 0)
            listPref.setSummary(listPref.getEntries()[index]);
    }
    
    /**
     * Shows the days summary and keeps auto delete and specific days consistent. Repeating or
     * specific-day-group signals disable auto delete and clear it; one-off signals enable it,
     * reset the specific-day type to 0 and clear its values.
     */
    private void updateDaysOfWeek() {
    	mDaysOfWeekView.setText(mNewTimeSignal.daysOfWeek.getSummary(getActivity()));
        
        if (mNewTimeSignal.daysOfWeek.isRepeat() || mNewTimeSignal.daysOfWeek.isSPDGroup()) {
            mSpecificDaySettings.setEnabled(true);
            // The listener is removed before setChecked(false) so the change does not re-enable
            // the specific-day row through it.
            mAutoDelete.setOnCheckedChangeListener(null);
            mAutoDelete.setChecked(false);
            mAutoDelete.setEnabled(false);
            // A repeating signal with specific-day type 0 drops any leftover specific-day values.
            if (mNewTimeSignal.daysOfWeek.isRepeat() && mNewTimeSignal.daysOfWeek.getSPDType() == 0) {
                mNewTimeSignal.daysOfWeek.setSPDValue(null);
            }
        } else {
            mAutoDelete.setOnCheckedChangeListener(null);
            mAutoDelete.setEnabled(true); 
            
            mNewTimeSignal.daysOfWeek.setSPDType(0);
            mNewTimeSignal.daysOfWeek.setSPDValue(null);
            // Attached only after the state is set, and replaced on each call so only one listener
            // is active; the specific-day row is usable only while auto delete is off.
            mAutoDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton arg0,
                        boolean arg1) {
                    mSpecificDaySettings.setEnabled(!arg1);
                }
            });
            
            mSpecificDaySettings.setEnabled(!mAutoDelete.isChecked());
        }
    }
    
    /**
     * Syncs the widgets and picks the save path: a new signal (id -1) is added, as an item when
     * mInstance exists; an unsaved item is added under the group; a saved item updates the signal
     * when it is a normal item, or else updates the instance with the same id; with no item the
     * signal itself is updated.
     */
    private void saveTimeSignal() {
        updateNewTimeSignal();
        
        if (mTimeSignal.id == -1L) {
            // new time signal
            asyncAddTimeSignal(mNewTimeSignal, mInstance != null);
        } else if (mInstance != null) { // from group
            if (mInstance.id == -1L) {
            	TimeSignalInstance newInstance = new TimeSignalInstance(mNewTimeSignal, 
            			mNewTimeSignal.hour, mNewTimeSignal.minutes, mUseGroupSettings.isChecked(), true);
                asyncAddInstance(mTimeSignal, newInstance);
            } else {
                if (mTimeSignal.isNormalItem()) {
                    asyncUpdateTimeSignal(mNewTimeSignal, true);
                } else {
                	TimeSignalInstance newInstance = new TimeSignalInstance(mNewTimeSignal, 
                			mNewTimeSignal.hour, mNewTimeSignal.minutes, mUseGroupSettings.isChecked(), true);
                	newInstance.id = mInstance.id;
                    asyncUpdateInstance(mTimeSignal, newInstance);
                }
            }
        } else { // from detail
            asyncUpdateTimeSignal(mNewTimeSignal, false);
        }
    }
    
    /**
     * Adds the signal in the background behind a non-cancelable dialog and registers the returned
     * instance; the toast shows only for an enabled signal whose instance is enabled with a time
     * above 0, and the activity finishes in every case.
     */
    private void asyncAddTimeSignal(final TimeSignal newTimeSignal, final boolean asItem) {

        new AsyncTask<Void, Void, TimeSignalInstance>() {
            @Override
            protected void onPreExecute() {
            	showProgressDialog(false);
            }
            
            @Override
            protected TimeSignalInstance doInBackground(Void... params) {
                TimeSignalInstance instance = TimeSignal.addTimeSignal(getActivity(), newTimeSignal, asItem);
                if (instance != null) {
                    registerInstance(newTimeSignal, instance);
                }
                return instance;
            }
            
            @Override
            protected void onPostExecute(TimeSignalInstance result) {
            	dismissProgressDialog();
                if (result != null && newTimeSignal.enabled && result.enabled && result.time > 0L)
                    Utils.showTimeSignalToast(getActivity(), newTimeSignal, result);
                
                getActivity().finish();
            }
        }.execute();
    }
    
    /**
     * Adds the item to the group, takes its id from the result, and registers it against the
     * parent; the toast appears only when parent and item are enabled and a next time was found.
     */
    private void asyncAddInstance(final TimeSignal parentTimeSignal, final TimeSignalInstance newInstance) {
        
        new AsyncTask<Void, Void, TimeSignalInstance>() {
            @Override
            protected void onPreExecute() {
            	showProgressDialog(false);
            }
            
            @Override
            protected TimeSignalInstance doInBackground(Void... params) {
            	newInstance.id = TimeSignalInstance.getId(TimeSignalInstance.addInstance(getActivity(), newInstance, true));
                registerInstance(parentTimeSignal, newInstance);
                return newInstance;
            }
            
            @Override
            protected void onPostExecute(TimeSignalInstance result) {
            	dismissProgressDialog();
                if (parentTimeSignal.enabled && result.enabled && result.time > 0L)
                    Utils.showTimeSignalToast(getActivity(), parentTimeSignal, result);
                
                getActivity().finish();
            }
        }.execute();
    }
    
    /**
     * Saving marks the signal enabled, writes it and rebuilds its time instances; any exception is
     * rethrown unchecked, so onPostExecute does not run and the activity is not finished.
     */
    private void asyncUpdateTimeSignal(final TimeSignal timeSignal, final boolean asItem) {
        new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected void onPreExecute() {
            	showProgressDialog(false);
            }
            
            @Override
            protected Void doInBackground(Void... params) {
            	try {
                    // saving enables the time signal
                    timeSignal.enabled = true;
            		TimeSignal.updateTimeSignal(getActivity(), timeSignal, asItem);
                    TimeSignalStateMgr.fixTimeInstances(getActivity(), timeSignal, true);
                    return null;
            	} catch (Exception e) {
            		throw new RuntimeException("Update time signal error!", e);
            	}
            }
            
            @Override
            protected void onPostExecute(Void params) {
            	dismissProgressDialog();
                // The toast gets no instance here, unlike the other save paths.
                Utils.showTimeSignalToast(getActivity(), timeSignal, null);
                getActivity().finish();
            }
        }.execute();
    }
    
    /**
     * Writes the changed item and registers it against the parent, then shows the same conditional
     * toast as the add paths.
     */
    private void asyncUpdateInstance(final TimeSignal parentTimeSignal, final TimeSignalInstance instance) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            	showProgressDialog(false);
            }
            
            @Override
            protected Void doInBackground(Void... params) {
                TimeSignalInstance.updateInstance(getActivity(), instance);
                registerInstance(parentTimeSignal, instance);
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
            	dismissProgressDialog();
                if (parentTimeSignal.enabled && instance.enabled && instance.time > 0L)
                    Utils.showTimeSignalToast(getActivity(), parentTimeSignal, instance);
                
                getActivity().finish();
            }
        }.execute();
    }

    /**
     * For an enabled signal and enabled item, sets state 1 and the next trigger time computed from
     * the days of week; no next day gives time 0, which the callers' time checks use to skip the
     * toast. Disabled pairs are registered with their state and time unchanged.
     */
    private void registerInstance(TimeSignal ts, TimeSignalInstance instance) {
        if (ts.enabled && instance.enabled) {
            instance.state = 1;
            Calendar c = ts.daysOfWeek.caculateNextItem(getActivity(), null, instance.hour, instance.minutes);
            instance.time = c == null ? 0L : c.getTimeInMillis();
        }
        TimeSignalStateMgr.registerInstance(getActivity(), ts, instance, true);
    }
    
    /**
     * A group without an item hides the group-settings checkbox and shows the repeat days; a group
     * item shows the checkbox and hides the days, since they belong to the group; other signals
     * behave like the group case.
     */
    private void updateHeader() {
        if (mTimeSignal.isGroup()) {
            if (mInstance == null) {
                mUseGroupSettingsLayout.setVisibility(View.GONE);
                mRepeatLayout.setVisibility(View.VISIBLE);
            } else {
                mUseGroupSettingsLayout.setVisibility(View.VISIBLE);
                mRepeatLayout.setVisibility(View.GONE);
                mUseGroupSettings.setChecked(mInstance.useTsSetting);
                // Applied once explicitly, because the listener is attached only after setChecked
                // and so misses this first value.
                updateInstancePreferences(mInstance.useTsSetting);
                mUseGroupSettings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updateInstancePreferences(isChecked);
                    }
                });
            }
        }
        else
        {
            mUseGroupSettingsLayout.setVisibility(View.GONE);
            mRepeatLayout.setVisibility(View.VISIBLE);
        }
    }

    /*****
     * On time set from TimePickerDialog
     *****/
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        mNewTimeSignal.hour = hourOfDay;
        mNewTimeSignal.minutes = minute;
        updateTime();
    }
    
    /****
     * On preference change from ListPreference
     */
    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        if (KEY_REPLAY.equals(p.getKey()) || KEY_VIBRATE_STRENGTH.equals(p.getKey())) {
            refreshSummary((ListPreference)p, (String)newValue);
        }
        
        return true;
    }
    
    /**
     * Stores a specific-day type and values in the working copy and refreshes the days summary and
     * the auto delete state.
     */
    public void onSpecificDaySet(int type, Set<Long> values) {
        mNewTimeSignal.daysOfWeek.setSPDType(type);
        mNewTimeSignal.daysOfWeek.setSPDValue(values);
        
        updateDaysOfWeek();
    }
    
    /**
     * Only the first shake acts, because the detector field is nulled at once; it then stops the
     * preview, releases the receiver, clears the notification and closes the dialog.
     */
    private ShakeDetector.ShakeListener mShakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            if (mShakeDetector != null) {
                mShakeDetector.stop();
                mShakeDetector = null;
                
                if (mPreviewKlaxon != null) {
                    mPreviewKlaxon.stop();
                    mPreviewKlaxon = null;
                }
                releasePrewviewRes();
                TimeSignalNotifications.clearNotification(getActivity(), new TimeSignalInstance(mNewTimeSignal, 
                        mNewTimeSignal.hour, mNewTimeSignal.minutes, mUseGroupSettings.isChecked(), true));
                dismissProgressDialog();
            }
        }
    };
    
    /**
     * A failure while destroying the ad is logged, and the field is cleared either way.
     */
    private void destoryADView() {
        if (mADView != null) {
            try{
                mADView.destroy();
            } catch (Exception e) {
                Log.e("Failed to destory AD view.", e);
            }
            mADView = null;
        }
    }
    
    /**
     * Replaces the stored dialog with a new spinner; only the preview passes true, so a running
     * save cannot be dismissed by the user.
     */
    private void showProgressDialog(boolean cancelable) {
    	mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getString(R.string.progress_wait));
        mProgressDialog.show();
    }
    
    /**
     * Any exception from dismiss is logged and not thrown to the caller.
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
    
    /**
     * Both steps null their fields, so repeated calls do nothing.
     */
    private void releasePrewviewRes() {
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mShakeDetector != null) {
            mShakeDetector.stop();
            mShakeDetector = null;
        }
    }
    
    /**
     * Ends the preview on any registered action, then unregisters itself through
     * releasePrewviewRes, clears the notification and closes the dialog.
     */
    private class PreviewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mPreviewKlaxon != null) {
                if (!TIMESIGNAL_KILLED.equals(intent.getAction()))
                    mPreviewKlaxon.stop();
                mPreviewKlaxon = null;
            }
            
            releasePrewviewRes();
            TimeSignalNotifications.clearNotification(context, new TimeSignalInstance(mNewTimeSignal, 
                    mNewTimeSignal.hour, mNewTimeSignal.minutes, mUseGroupSettings.isChecked(), true));
            dismissProgressDialog();
        }
    }
}
