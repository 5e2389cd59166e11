/*
 * Serializes the app's settings and stored data into one JSON document, and restores part of that
 * document later. JsonBuilder starts a fresh root object in init. Each add method then reads one
 * source and stores it under its own root key: a preference file, the alarm and time-signal tables
 * reached through the content resolver, the default preferences holding timers, or the
 * specific-day manager. build turns the root into a string. JsonParser takes that string in parse
 * and writes back two sections, the general preferences and the specific-day groups. Both sides
 * share the KEY_ constants and the section names, so renaming one stops older backups from being
 * read.
 */
package com.fentavo.acplus.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.alarm.Alarm;
import com.fentavo.acplus.alarm.AlarmInstance;
import com.fentavo.acplus.alarm.AlarmPreferences;
import com.fentavo.acplus.alarm.AlarmSettings;
import com.fentavo.acplus.alarm.FilterSettings;
import com.fentavo.acplus.alarm.RepeatSettings;
import com.fentavo.acplus.specifiyday.SpecificDay;
import com.fentavo.acplus.specifiyday.SpecificDayGroup;
import com.fentavo.acplus.specifiyday.SpecificDayMgr;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;
import com.fentavo.acplus.timer.TimerObj;
import com.fentavo.acplus.timer.TimerPreferences;
import com.fentavo.acplus.timesignal.TimeSignal;
import com.fentavo.acplus.timesignal.TimeSignalInstance;
import com.fentavo.acplus.timesignal.TimeSignalPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the nested builder and parser types plus the key names they share; it keeps no state
 * of its own.
 */
public class BackupUtils {
	
	/**
	 * Root keys written by init; KEY_DATE is also the key getBackupDate reads back.
	 */
	private static final String KEY_VERSION_NAME="VersionName";
	private static final String KEY_VERSION_CODE="VersionCode";
	private static final String KEY_DATE="Date";
	
	/**
	 * KEY_SPECIFIC_DAY serves twice: as the root array of groups and, inside each group object, as
	 * that group's array of days. KEY_INSTANCE and KEY_ALARM_SETTING likewise appear at more than
	 * one nesting level.
	 */
	private static final String KEY_ALARM="Alarm";
	private static final String KEY_TIME_SIGNAL="TimeSignal";
	private static final String KEY_ALARM_SETTING="AlarmSetting";
	private static final String KEY_REPEAT_SETTING="RepeatSetting";
	private static final String KEY_Filter_SETTING="FilterSetting";
	private static final String KEY_INSTANCE="Instance";
	private static final String KEY_SPECIFIC_DAY="SpecificDay";
	private static final String KEY_TIMER="Timer";
	
	/**
	 * Accumulates the backup in mRootObject. init must run first, or setRootObject must supply a
	 * root, because every add method and build dereference it. Each add method returns this for
	 * chaining, and calling one twice replaces the key it wrote before.
	 */
	public static class JsonBuilder {
		
		private Context mContext;
		private ContentResolver mContentResolver;
		
		private JSONObject mRootObject;
		public JSONObject getRootObject(){
			return mRootObject;
		}
		public void setRootObject(JSONObject rootObject){
			mRootObject=rootObject;
		}
		
		/**
		 * Keeps the resolver so all alarm and time-signal lookups share it; no root exists until
		 * init or setRootObject.
		 */
		public JsonBuilder(Context context) throws JSONException{
			mContext=context;
			mContentResolver=mContext.getContentResolver();			
		}
		
		/**
		 * Serializes the whole tree as compact JSON. It throws a NullPointerException if neither
		 * init nor setRootObject has run.
		 */
		public String build() {
			return mRootObject.toString();
		}
		
		/**
		 * Discards anything added earlier and starts a new root. The version keys are written only
		 * when Utils.getVersionInfo returns package info. The date string is stored as given, and
		 * getBackupDate returns it unchanged.
		 */
		public JsonBuilder init(String date) throws JSONException {
			mRootObject=new JSONObject();
						
			PackageInfo packageInfo=Utils.getVersionInfo(mContext);
			if(packageInfo!=null){
				mRootObject.put(KEY_VERSION_NAME, packageInfo.versionName);
				mRootObject.put(KEY_VERSION_CODE, packageInfo.versionCode);
			}
			
			mRootObject.put(KEY_DATE, date);
			
			return this;
		}
		
		/**
		 * Copies the general preference file into the section that restoreGeneralPreferences
		 * reads. Each value falls back to the same default the parser uses, so an unset key is
		 * written as that default rather than left out.
		 */
		public JsonBuilder addGeneralPreferences() throws JSONException{
			String key=null;
			
			JSONObject jsonObject=new JSONObject();
			
			SharedPreferences prefs=GeneralPreferences.getSharedPreferences(mContext);
			
			key="app_hour24";
			// The default follows the device's 24-hour setting, so an unset value is backed up as
			// whatever the device uses now.
			jsonObject.put(key, prefs.getBoolean(key, DateFormat.is24HourFormat(mContext)));
			
			key="theme_color";
			jsonObject.put(key, prefs.getString(key, "1"));
			
			key="app_background";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="widget_background";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			// The reference volume is stored as a fraction of the alarm stream's maximum volume
			key="reference_volume";
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int mStreamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			// Worked numbers: with a maximum of 7 and a stored 5, the value is 5/7 ≈ 0.714. When
			// the preference is unset, the -1 default gives a negative fraction such as -1/7 ≈
			// -0.143, which the parser treats as missing and replaces with a fallback.
			double volumeValue=(double)prefs.getInt(key, -1)/mStreamMaxVolume;
			jsonObject.put(key, volumeValue);
			
			key="week_start";
			jsonObject.put(key, prefs.getString(key, "2"));
			
			key="shake_sensitivity";
			jsonObject.put(key, prefs.getString(key, "15"));
			
			key="tts_hour24";
			jsonObject.put(key, prefs.getBoolean(key, true));
			
			key="pref_tts_speech_rate";
			jsonObject.put(key, prefs.getString(key, "1"));
			
			key="pref_tts_speech_pitch";
			jsonObject.put(key, prefs.getString(key, "1"));
			
			key="pref_tts_speech_interval";
			jsonObject.put(key, prefs.getString(key, "500"));
			
			// This name is the same literal restoreGeneralPreferences checks for, so the two must
			// stay in step.
			mRootObject.put("com.fentavo.acplus_general", jsonObject);
			
			return this;
		}
		
		/**
		 * Backs up the timer preference file with the same default-filled pattern; JsonParser has
		 * no method that reads this section back.
		 */
		public JsonBuilder addTimerPreferences() throws JSONException{
			String key=null;
			
			JSONObject jsonObject=new JSONObject();
			
			SharedPreferences prefs=TimerPreferences.getSharedPreferences(mContext);
			
			key="volume";
			jsonObject.put(key, prefs.getInt(key, 70));
			
			key="silent";
			jsonObject.put(key, prefs.getBoolean(key, true));
			
			key="vibrate";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			key="vibrateStrength";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="shakeTimer";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			key="sideButton";
			jsonObject.put(key, prefs.getBoolean(key, true));
			
			key="commercial";
			jsonObject.put(key, prefs.getBoolean(key, true));
			
			mRootObject.put("com.fentavo.acplus_timer", jsonObject);
			
			return this;
		}
		
		/**
		 * Timers are read from the default shared preferences, not from TimerPreferences' file.
		 * getTimersFromSharedPrefs fills the list passed in, and one object per timer is appended
		 * in that list's order. With no timers, the result is an empty array rather than a missing
		 * key.
		 */
		public JsonBuilder addTimers() throws JSONException{
		    // Put each timer in the json array
		    JSONArray jsonTimers = new JSONArray();
		    ArrayList<TimerObj> timers = new ArrayList<TimerObj>();
		    TimerObj.getTimersFromSharedPrefs(PreferenceManager.getDefaultSharedPreferences(mContext), timers);
		    for (TimerObj timer : timers) {
		    	JSONObject jsonTimer = new JSONObject();
		    	// These key strings, trailing underscores included, are the exact names any
		    	// restore would have to match.
		    	jsonTimer.put("timer_id_", timer.mTimerId);
		    	jsonTimer.put("timer_start_time_", timer.mStartTime);
		    	jsonTimer.put("timer_time_left_", timer.mTimeLeft);
		    	jsonTimer.put("timer_original_timet_", timer.mOriginalLength);
		    	jsonTimer.put("timer_setup_timet_", timer.mSetupLength);
		    	jsonTimer.put("timer_state_", timer.mState);
		    	jsonTimer.put("timer_label_", timer.mLabel);
		    	jsonTimer.put("delete_after_use_", timer.mDeleteAfterUse);
		    	
		    	jsonTimers.put(jsonTimer);
		    }
		    mRootObject.put(KEY_TIMER, jsonTimers);
		    
		    return this;
		}
		
		/**
		 * Writes the time-signal preference section. When getDefaultTimeSignal returns a time
		 * signal, its fields are nested under defaultSettings; on null that key is omitted.
		 */
		public JsonBuilder addTimeSignalPreferences() throws JSONException{
			String key=null;
			
			JSONObject jsonObject=new JSONObject();
			
			SharedPreferences prefs=TimeSignalPreferences.getSharedPreferences(mContext);
			
			key="listOrder";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="listPriority";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="showItems";
			jsonObject.put(key, prefs.getBoolean(key, true));
			
			key="nextTimeSignalNotification";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			key="callState";
			jsonObject.put(key, prefs.getBoolean(key, true));
			
			key="screenOnOff";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			key="shakeTimeSignal";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			TimeSignal timeSignal=TimeSignal.getDefaultTimeSignal(mContentResolver, 0);
			if(timeSignal!=null){
				// Passing null instances leaves out the Instance key, which is how the default
				// settings object differs from an entry in the TimeSignal array.
				jsonObject.put("defaultSettings", getTimeSignalJSONObject(timeSignal, null));
			}
			
			mRootObject.put("com.fentavo.acplus_timesignal", jsonObject);
			
			return this;
		}
		
		/**
		 * Writes every time signal that getTimeSignals returns for a null selection, each with its
		 * instances looked up by id, so this issues one instance query per time signal.
		 */
		public JsonBuilder addTimeSignals() throws JSONException{

			JSONArray jsonArray=new JSONArray();
			
			List<TimeSignal> timeSignals=TimeSignal.getTimeSignals(mContentResolver, null);
			for(TimeSignal timeSignal : timeSignals){
				List<TimeSignalInstance> instances=TimeSignalInstance.getInstancesByTimeSignalId(mContentResolver, timeSignal.id);
				jsonArray.put(getTimeSignalJSONObject(timeSignal, instances));
			}

			mRootObject.put(KEY_TIME_SIGNAL, jsonArray);
			
			return this;
		}
		
		/**
		 * Shared by the default-settings path and the list path. Strings go through safePut, so a
		 * null or empty label, ringtone value or spd value is absent from the object rather than
		 * stored as an empty string. A null instances list omits Instance; an empty list writes an
		 * empty array.
		 */
		private JSONObject getTimeSignalJSONObject(TimeSignal timeSignal,List<TimeSignalInstance> instances) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			
			jsonObject.put("type", timeSignal.type);
			jsonObject.put("hour", timeSignal.hour);
			jsonObject.put("minutes", timeSignal.minutes);
			safePut(jsonObject, "label", timeSignal.label);
			jsonObject.put("enabled", timeSignal.enabled);
			jsonObject.put("volume", timeSignal.volume);
			jsonObject.put("replay", timeSignal.replay);
			jsonObject.put("interval", timeSignal.interval);
			jsonObject.put("manner", timeSignal.manner);
			jsonObject.put("vibrate_strength", timeSignal.vibratorStrength);
			jsonObject.put("ext_value", timeSignal.extVal);
			jsonObject.put("ringtone", timeSignal.ringtone);
			safePut(jsonObject, "ringtone_value", timeSignal.ringtoneVal);
			jsonObject.put("notification_time", timeSignal.notificationTime);
			// The repeat days are stored as the code and the specific-day fields taken from
			// daysOfWeek, which is dereferenced here and so must be non-null.
			jsonObject.put("daysofweek", timeSignal.daysOfWeek.getCode());
			jsonObject.put("spd_type", timeSignal.daysOfWeek.getSPDType());
			safePut(jsonObject, "spd_value", timeSignal.daysOfWeek.getSPDValue());
			
			if(instances!=null){
				JSONArray jsonArray=new JSONArray();
				
				for(TimeSignalInstance instance : instances){
					jsonArray.put(getTimeSignalInstanceJSONObject(instance));
				}
				jsonObject.put(KEY_INSTANCE, jsonArray);
			}
			return jsonObject;
		}
		
		/**
		 * Writes the instance's own copy of the playback fields plus use_ts_setting, state and
		 * time. Unlike its parent, it carries no type or repeat fields.
		 */
		private JSONObject getTimeSignalInstanceJSONObject(TimeSignalInstance instance) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			
			jsonObject.put("hour", instance.hour);
			jsonObject.put("minutes", instance.minutes);
			safePut(jsonObject, "label", instance.label);
			jsonObject.put("enabled", instance.enabled);
			jsonObject.put("volume", instance.volume);
			jsonObject.put("replay", instance.replay);
			jsonObject.put("interval", instance.interval);
			jsonObject.put("manner", instance.manner);
			jsonObject.put("vibrate_strength", instance.vibratorStrength);
			jsonObject.put("ext_value", instance.extVal);
			jsonObject.put("ringtone", instance.ringtone);
			safePut(jsonObject, "ringtone_value", instance.ringtoneVal);
			jsonObject.put("notification_time", instance.notificationTime);
			jsonObject.put("use_ts_setting", instance.useTsSetting);
			jsonObject.put("state", instance.state);
			jsonObject.put("time", instance.time);
						
			return jsonObject;
		}
		
		/**
		 * Follows the time-signal section's pattern: preference values with their defaults, then
		 * the default alarm under defaultSettings, written without instances.
		 */
		public JsonBuilder addAlarmPreferences() throws JSONException{
			String key=null;
			
			JSONObject jsonObject=new JSONObject();
			
			SharedPreferences prefs=AlarmPreferences.getSharedPreferences(mContext);
			
			key="listOrder";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="calendarListOrder";
			jsonObject.put(key, prefs.getString(key, "4"));
			
			key="listPriority";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="showItems";
			jsonObject.put(key, prefs.getBoolean(key, true));
			
			key="dayCount";
			jsonObject.put(key, prefs.getString(key, "7"));
			
			key="calendarOrder";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="historyOrder";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="groupPriority";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="historyPriority";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="fixStartDay";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			key="nextAlarmNotification";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			key="lockScreenNotification";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			key="callState";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			key="sideButton";
			jsonObject.put(key, prefs.getString(key, "2"));
			
			key="commercial";
			jsonObject.put(key, prefs.getString(key, "2"));
			
			key="shakeAlarm";
			jsonObject.put(key, prefs.getString(key, "0"));
			
			key="historyPeriod";
			jsonObject.put(key, prefs.getString(key, "2"));
			
			key="historySnooze";
			jsonObject.put(key, prefs.getBoolean(key, false));
			
			// A null result from getDefaultAlarm simply leaves defaultSettings out of the section.
			Alarm alarm=Alarm.getDefaultAlarm(mContentResolver, 0);
			if(alarm!=null){
				jsonObject.put("defaultSettings", getAlarmJSONObject(alarm, null));
			}
			
			mRootObject.put("com.fentavo.acplus_alarm", jsonObject);
			
			
			return this;
		}
		
		/**
		 * Alarms are queried ordered by _id, so the array follows the table's ids. Each alarm
		 * costs one instance query here, plus the settings queries made inside getAlarmJSONObject.
		 */
		public JsonBuilder addAlarms() throws JSONException{

			JSONArray jsonArray=new JSONArray();
			
			List<Alarm> alarms=Alarm.getAlarms(mContentResolver, null, null, "_id");
			for(Alarm alarm : alarms){
				List<AlarmInstance> instances=AlarmInstance.getInstancesByAlarmId(mContentResolver, alarm.id);
				jsonArray.put(getAlarmJSONObject(alarm, instances));
			}

			mRootObject.put(KEY_ALARM, jsonArray);
			
			return this;
		}
		
		/**
		 * Builds one alarm together with its settings row, looked up by alarm id. isCalendarGroup
		 * decides which single extra key is written: FilterSetting, an array, for calendar groups,
		 * or RepeatSetting, an object, for every other alarm. A reader must branch on the same
		 * test.
		 */
		private JSONObject getAlarmJSONObject(Alarm alarm,List<AlarmInstance> instances) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("hour", alarm.hour);
			jsonObject.put("minutes", alarm.minutes);
			jsonObject.put("type", alarm.type);
			safePut(jsonObject, "label", alarm.label);
			jsonObject.put("enabled", alarm.enabled);
			jsonObject.put("color", alarm.color);
			jsonObject.put("calendar_id", alarm.calendarId);
			jsonObject.put("calendar_time", alarm.calendarTime);
			jsonObject.put("calendar_offset_time", alarm.calendarOffsetTime);
			safePut(jsonObject, "calendar_account", alarm.calendarAccount);
			jsonObject.put("last_update_time", alarm.lastUpdateTime);
			
			// getAlarmSettingJSONObject dereferences its argument, so this lookup is expected to
			// find a settings row for every alarm.
			JSONObject alarmSettingJson=getAlarmSettingJSONObject(AlarmSettings.getAlarmSettings(mContentResolver, alarm.id));
			jsonObject.put(KEY_ALARM_SETTING, alarmSettingJson);
			
			if(alarm.isCalendarGroup()){
				
				JSONArray filterSettingArray=new JSONArray();
				// Filters are written in the order getFilterSettingsByAlarmId returns them; an
				// empty result gives an empty array.
				List<FilterSettings> filterSettings=FilterSettings.getFilterSettingsByAlarmId(mContentResolver, alarm.id);
				for(FilterSettings filterSetting : filterSettings){
					filterSettingArray.put(getFilterSettingJSONObject(filterSetting));
				}
				jsonObject.put(KEY_Filter_SETTING, filterSettingArray);
				
			}else{
				
				JSONObject repeatSettingJson=getRepeatSettingJSONObject(RepeatSettings.getRepeatSettings(mContentResolver, alarm.id));
				jsonObject.put(KEY_REPEAT_SETTING, repeatSettingJson);
				
			}
						
			if(instances!=null){
				JSONArray jsonArray=new JSONArray();
				
				for(AlarmInstance instance : instances){
					jsonArray.put(getAlarmInstanceJSONObject(instance));
				}
				jsonObject.put(KEY_INSTANCE, jsonArray);
			}
			
			return jsonObject;
		}
		
		/**
		 * Flattens one settings row. Alarm-level and instance-level settings both pass through
		 * here, so they use identical keys.
		 */
		private JSONObject getAlarmSettingJSONObject(AlarmSettings alarmSetting) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("volume", alarmSetting.volume);
			jsonObject.put("manner", alarmSetting.manner);
			jsonObject.put("max_snooze_count", alarmSetting.maxSnoozeCount);
			jsonObject.put("snooze_interval", alarmSetting.snoozeInterval);
			jsonObject.put("snooze_offset", alarmSetting.snoozeOffset);
			jsonObject.put("max_volume_time", alarmSetting.maxVolumeTime);
			jsonObject.put("auto_silent_time", alarmSetting.autoSilentTime);
			jsonObject.put("auto_silent_behavior", alarmSetting.autoSilentBehavior);
			jsonObject.put("alert_type", alarmSetting.alertType);
			jsonObject.put("vibrator_strength", alarmSetting.vibratorStrength);
			jsonObject.put("ext_value", alarmSetting.extVal);
			jsonObject.put("ringtone", alarmSetting.ringtone);
			safePut(jsonObject, "ringtone_value", alarmSetting.ringtoneVal);
			jsonObject.put("show", alarmSetting.show);
			jsonObject.put("notification_time", alarmSetting.notificationTime);
			safePut(jsonObject, "alert_type_ext", alarmSetting.alertTypeExt);
			
			return jsonObject;
		}
		
		private JSONObject getFilterSettingJSONObject(FilterSettings filterSetting) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("type", filterSetting.type);
			jsonObject.put("int_value", filterSetting.intValue);
			safePut(jsonObject, "text_value", filterSetting.textValue);
			
			return jsonObject;
		}
		
		/**
		 * The begin, end and spd fields are copied exactly as stored, with no conversion applied.
		 */
		private JSONObject getRepeatSettingJSONObject(RepeatSettings repeatSetting) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("type", repeatSetting.type);
			jsonObject.put("value", repeatSetting.value);
			jsonObject.put("begin", repeatSetting.begin);
			jsonObject.put("end", repeatSetting.end);
			jsonObject.put("spd_type", repeatSetting.spdType);
			safePut(jsonObject, "spd_value", repeatSetting.spdValue);
			jsonObject.put("auto_delete", repeatSetting.autoDelete);
						
			return jsonObject;
		}
		
		/**
		 * Looks up the instance's own AlarmSettings, by both alarm id and instance id, only when
		 * useParentSetting is false. If that lookup returns null, the AlarmSetting key is left
		 * out. An absent key therefore means either that the parent's settings apply or that no
		 * row existed.
		 */
		private JSONObject getAlarmInstanceJSONObject(AlarmInstance instance) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("hour", instance.hour);
			jsonObject.put("minutes", instance.minutes);
			safePut(jsonObject, "label", instance.label);
			jsonObject.put("enabled", instance.enabled);
			jsonObject.put("state", instance.state);
			jsonObject.put("time", instance.time);
			jsonObject.put("snooze_count", instance.snoozeCount);
			jsonObject.put("alarm_type", instance.alarmType);
			jsonObject.put("event_id", instance.eventId);
			safePut(jsonObject, "event_rrule_rdate", instance.rRuleDate);
			jsonObject.put("use_parent_setting", instance.useParentSetting);
			jsonObject.put("last_update_time", instance.updateTime);
			
			if(!instance.useParentSetting){
				AlarmSettings alarmSetting=AlarmSettings.getAlarmSettings(mContentResolver, instance.alarmId, instance.id);
				if(alarmSetting!=null){
					JSONObject settingJson=getAlarmSettingJSONObject(alarmSetting);
					jsonObject.put(KEY_ALARM_SETTING, settingJson);
				}
			}	
			return jsonObject;
		}
		
		/**
		 * A null group list still writes an empty array under SpecificDay, so this step puts that
		 * key in every backup it builds.
		 */
		public JsonBuilder addSPDGroups() throws JSONException{
			
			JSONArray groupsArray=new JSONArray();

		    SpecificDayMgr mSpecificDayMgr = new SpecificDayMgr(mContext);
		    
		    List<SpecificDayGroup> specificDayGroups = mSpecificDayMgr.getSpecificDayGroups();
		    if(specificDayGroups!=null){
		    	for(SpecificDayGroup group : specificDayGroups){
		    		groupsArray.put(getSPDGroupJSONObject(mSpecificDayMgr, group));
		    	}
		    }	    
		    mRootObject.put(KEY_SPECIFIC_DAY, groupsArray);
			return this;
		}
		
		/**
		 * _id is written because the parser groups restored days by the id each restored group
		 * reports.
		 */
		private JSONObject getSPDGroupJSONObject(SpecificDayMgr mSpecificDayMgr, SpecificDayGroup group) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("_id", group.getId());
			jsonObject.put("type", group.getType());
			jsonObject.put("ordernum", group.getOrderNum());
			safePut(jsonObject, "label", group.getLabel());
			safePut(jsonObject, "key1", group.getKey1());
			safePut(jsonObject, "key2", group.getKey2());			
			jsonObject.put("enabled", group.isEnabled());
			jsonObject.put("show", group.isShow());
			jsonObject.put("updatedate", group.getUpdateDate());
			jsonObject.put("externalid", group.getExternalId());
			
			JSONArray daysArray=new JSONArray();
			// Days are looked up per group id; a null result leaves an empty days array.
			List<SpecificDay> specificDays=mSpecificDayMgr.getSpecificDays(group.getId());
			if(specificDays!=null){
				for(SpecificDay day : specificDays){
					daysArray.put(getSPDJSONObject(day));
				}
			}
			jsonObject.put(KEY_SPECIFIC_DAY, daysArray);
			return jsonObject;
		}

		/**
		 * The date is written in the string form getDateStr returns. The group id is not repeated,
		 * because the day is nested inside its group.
		 */
		private JSONObject getSPDJSONObject(SpecificDay day) throws JSONException{
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("enabled", day.isEnabled());
			jsonObject.put("date", day.getDateStr());
			jsonObject.put("repeat", day.isRepeat());
			safePut(jsonObject, "name", day.getName());
			safePut(jsonObject, "externalid", day.getExternalId());
			return jsonObject;
		}
		
		// Puts the value only when it is neither null nor empty
		private void safePut(JSONObject jsonObject,String key,String value) throws JSONException{
			// Keeps the output small, but a reader cannot then tell a null value from an empty
			// string.
			if(value!=null && value.length()>0){
				jsonObject.put(key, value);
			}
		}
	}
	
	/**
	 * Reads a backup string. parse must run before any restore method, since those dereference
	 * mRootObject; getBackupDate alone tolerates a missing root. Restore methods return this for
	 * chaining.
	 */
	public static class JsonParser{
        
        private Context mContext;
        
        private JSONObject mRootObject;
        public JSONObject getRootObject(){
            return mRootObject;
        }
        public void setRootObject(JSONObject rootObject){
            mRootObject=rootObject;
        }
        
        public JsonParser(Context context){
        	mContext=context;
        }
        
        /**
         * Returns null both when nothing has been parsed and when the backup has no Date key.
         */
        public String getBackupDate(){
            if(mRootObject!=null){
                return mRootObject.optString(KEY_DATE, null);
            }else{
                return null;
            }
        }
        
        /**
         * Replaces any earlier root. A malformed string throws JSONException before the
         * assignment, leaving the old root in place.
         */
        public JsonParser parse(String strJson) throws JSONException{
            mRootObject = new JSONObject(strJson);
            return this;
        }
        
        /**
         * Rebuilds all specific-day data in three stages: parse every group and day into memory,
         * replace the stored data, then refresh the groups that draw dates from outside sources.
         * Parsing finishes before deleteSPDInfo runs, so a JSONException from a malformed entry
         * leaves the existing data untouched.
         */
        @SuppressLint("UseSparseArrays")
		public JsonParser restoreSpecificDays() throws JSONException, RemoteException, OperationApplicationException{
            
            List<SpecificDayGroup> groups=new ArrayList<SpecificDayGroup>();
            // Days are keyed by their group's id. If two groups report the same id, their days
            // merge into one list. For example, two groups with id 3 and two days each give one
            // list of four days under 3.
            Map<Long, List<SpecificDay>> specificDaysMap=new HashMap<Long, List<SpecificDay>>();
            
            // Without this key, the group list and the map stay empty, yet the deletion and
            // restore below still run, so the stored specific days end up empty.
            if(mRootObject.has(KEY_SPECIFIC_DAY)){
                JSONArray groupsArray=mRootObject.getJSONArray(KEY_SPECIFIC_DAY);
                for(int i=0; i<groupsArray.length(); i++){
                    JSONObject groupObject=groupsArray.getJSONObject(i);
                    // The group is built straight from the backed-up object, so its fields depend
                    // on the keys getSPDGroupJSONObject wrote.
                    SpecificDayGroup group=new SpecificDayGroup(groupObject);
                    groups.add(group);
                    
                    if(groupObject.has(KEY_SPECIFIC_DAY)){
                        JSONArray daysArray=groupObject.getJSONArray(KEY_SPECIFIC_DAY);
                        for(int j=0; j<daysArray.length(); j++){
                            // Each day receives the id of the group object it was nested in, not
                            // an id read from the day's own object.
                            SpecificDay day=new SpecificDay(daysArray.getJSONObject(j), group.getId());
                            List<SpecificDay> daysList=specificDaysMap.get(group.getId());
                            if(daysList==null){
                                daysList=new ArrayList<SpecificDay>();
                                specificDaysMap.put(group.getId(), daysList);
                            }
                            daysList.add(day);               
                        }
                    }

                }
            }     

            // deleteSPDInfo runs before restoreSPDInfo so that restored rows are not mixed with
            // the old ones.
            SpecificDayMgr mSpecificDayMgr = new SpecificDayMgr(mContext);
            mSpecificDayMgr.deleteSPDInfo();
            mSpecificDayMgr.restoreSPDInfo(groups, specificDaysMap);
            
            SpecificDayUtils specificDayUtils=new SpecificDayUtils(mContext);
            // The tests are checked in the order shown, and only the first match applies. Private
            // groups, and groups matching none of the tests, stay exactly as restored.
            for(SpecificDayGroup group : groups){
                if(group.isGoogleCalendar()){
                    specificDayUtils.refreshGoogleCalendarHoliday(group, false);
                }else if(group.isGoogleApi()){
                	specificDayUtils.refreshGoogleAPIHoliday(group, false);
                }
                else if(group.isAllDay()){
                    specificDayUtils.refreshAlldayGroup(group, false);
                }else if(group.isPrivate()){
                	
                }
            }	
            // The cache refresh runs once, after every group, so it sees all restored and
            // refreshed groups.
            specificDayUtils.refreshCache(true);
            
            return this;
        }
        
        /**
         * Writes the general section back to preferences. Each key takes the backed-up value when
         * present and otherwise keeps the current preference or its default, so a partial backup
         * changes only the keys it contains.
         */
        public JsonParser restoreGeneralPreferences() throws JSONException{
			String key=null;
			
            // A backup without this section leaves every general preference untouched.
            if(!mRootObject.has("com.fentavo.acplus_general")){
                return this;
            }

			JSONObject jsonObject=mRootObject.getJSONObject("com.fentavo.acplus_general");
			SharedPreferences prefs=GeneralPreferences.getSharedPreferences(mContext);
			SharedPreferences.Editor editor=prefs.edit();
			
			key="app_hour24";
			editor.putBoolean(key, jsonObject.optBoolean(key, prefs.getBoolean(key, DateFormat.is24HourFormat(mContext))));
			
			key="theme_color";
			editor.putString(key, jsonObject.optString(key, prefs.getString(key, "1")));
			
			key="app_background";
			editor.putString(key, jsonObject.optString(key, prefs.getString(key, "0")));
			
			key="widget_background";
			editor.putString(key, jsonObject.optString(key, prefs.getString(key, "0")));
			
			// The backup holds a fraction of the maximum volume; convert it back to a stream volume
			key="reference_volume";
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int mStreamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			double volumeValue=(double)prefs.getInt(key, -1)/mStreamMaxVolume;
			// Restores the fraction as a stream volume, truncating toward zero. With a maximum of
			// 7, a backed-up 0.5 gives (int)3.5 = 3. With no backed-up value, the current fraction
			// is used, or 0.8 when the current preference is unset (negative), giving (int)5.6 =
			// 5. A negative backed-up value, written while unset, takes the same fallback.
			double fallbackValue=volumeValue>=0?volumeValue:0.8;
			// optDouble also accepts a numeric string. It returns the fallback when the key is
			// missing or its value is not numeric.
			double restoredValue=jsonObject.optDouble(key, fallbackValue);
			editor.putInt(key,(int)((restoredValue>=0?restoredValue:fallbackValue)*mStreamMaxVolume));
			
			key="week_start";
			editor.putString(key, jsonObject.optString(key, prefs.getString(key, "2")));
			
			key="shake_sensitivity";
			editor.putString(key, jsonObject.optString(key, prefs.getString(key, "15")));
			
			key="tts_hour24";
			editor.putBoolean(key, jsonObject.optBoolean(key, prefs.getBoolean(key, true)));
			
			key="pref_tts_speech_rate";
			editor.putString(key, jsonObject.optString(key, prefs.getString(key, "1")));
			
			key="pref_tts_speech_pitch";
			editor.putString(key, jsonObject.optString(key, prefs.getString(key, "1")));
			
			key="pref_tts_speech_interval";
			editor.putString(key, jsonObject.optString(key, prefs.getString(key, "500")));
			
			// commit writes synchronously, applying all keys together in one write; its boolean
			// result is not checked.
			editor.commit();
			
			return this;
		}
	}
}
