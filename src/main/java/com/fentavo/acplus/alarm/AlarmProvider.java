/*
 * Stores alarm data in a local SQLite database and serves it through a content provider. Each
 * request is first run through the static URL_MATCHER, and the integer code it returns picks the
 * table and decides whether a trailing numeric id narrows the rows. Insert, update and delete use
 * the inherited mDb handle, while query opens the helper's readable database. The nested helper
 * creates six tables on first open and seeds five alarms with their instance, settings and repeat
 * rows. onUpgrade brings older databases forward one version at a time, and any path an operation
 * does not handle throws UnsupportedOperationException.
 */
package com.fentavo.acplus.alarm;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.fentavo.acplus.R;
import com.fentavo.acplus.SQLiteContentProvider;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.widget.AlarmRingtonePreference;

/**
 * Content provider for authority com.fentavo.acplus.alarm, backed by alarm.db. Each URI path maps to
 * one table, except alarmloader, a query-only join of Alarms with each alarm's earliest scheduled
 * instance time; insert, update and delete reject it.
 */
public class AlarmProvider extends SQLiteContentProvider implements AlarmContract,
		AlarmContract.AlarmsColumns, AlarmContract.InstancesColumns, AlarmContract.SettingsColumns,
		AlarmContract.RepeatSettingsColumns, AlarmContract.FilterSettingsColumns {
	// Names that more than one of the column interfaces declares, redeclared once here.
	private static final String TYPE = "type", HOUR = "hour", MINUTES = "minutes", LABEL = "label",
			ENABLED = "enabled", ALARM_ID = "alarm_id", LAST_UPDATE_TIME = "last_update_time",
			ALERT_TYPE_EXT = ALERT_TYPE_EXTENSION;

	/**
	 * Public, unlike the other table names, so code outside this class can refer to the instance
	 * table by name.
	 */
	public static final String TABLE_ALARM_INSTANCES = "AlarmInstances";
	private static final String TABLE_ALARMS = "Alarms";
	private static final String TABLE_ALARM_SETTINGS = "AlarmSettings";
	private static final String TABLE_REPEAT_SETTINGS = "RepeatSettings";
	private static final String TABLE_FILTER_SETTINGS = "FilterSettings";
	/**
	 * This is the table name stored in the schema, so changing the value would leave existing
	 * databases with a table that no longer matches, because onCreate never runs again for them.
	 */
	private static final String TABLE_ALARM_HISTORYS = "AlarmHitorys";

	/**
	 * Match code for the alarmloader path. It follows the ten table codes so that every registered
	 * path maps to its own code.
	 */
	private static final int ALARM_LOADER_ID = 11;

	/**
	 * Each collection path and its "/#" item path get separate codes, which lets every switch
	 * below decide whether to filter by the URI's id.
	 */
	private static final int ALARMS = 1;
	private static final int ALARMS_ID = 2;
	private static final int INSTANCES = 3;
	private static final int INSTANCES_ID = 4;
	private static final int SETTINGS = 5;
	private static final int REPEATSETTINGS = 6;
	private static final int FILTERSETTINGS = 7;
	private static final int FILTERSETTINGS_ID = 8;
	private static final int HISTORYS = 9;
	private static final int HISTORYS_ID = 10;

	/**
	 * With NO_MATCH, match() returns -1 for any unregistered URI. That code falls into each
	 * switch's default branch, or past the switch in getType.
	 */
	private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Creates and migrates alarm.db. It keeps the context so that seeded rows can take localized
	 * labels from string resources.
	 */
	private static class AlarmDatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "alarm.db";
		/**
		 * Raising this makes onUpgrade run on installs that hold a lower number. A new schema step
		 * therefore needs an "oldVersion <" block there and the same change in the matching create
		 * method, because fresh installs only go through onCreate.
		 */
		private static final int DATABASE_VERSION = 5;
		/**
		 * Filled on first use by getDefaultRingtone and reused for every seeded settings row after
		 * that.
		 */
		private String mDefaultRingtone;
		/**
		 * -1 marks the value as not yet computed, and getDefaultExtensionValue fills it on the
		 * first call.
		 */
		private int DefaultExtensionValue = -1;
		private Context mContext;

		public AlarmDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// All tables are created before any seed runs, because each seed inserts into Alarms
			// first and then into child tables keyed by the new alarm's row id.
			createAlarmTable(db);
			createInstanceTable(db);
			createAlarmSettingsTable(db);
			createRepeatSettingsTable(db);
			createFilterSettingsTable(db);
			createHistorysTable(db);
			// In an empty table the five seeded alarms get _id 1 to 5 in this call order.
			createDefaultAlarm(db);
			createReminderAlarm(db);
			createPreviewAlarm(db);
			createWorkdayGroup(db);
			createTemporaryAlarm(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v("Update alarm db. oldVersion:" + oldVersion + ", newVersion:" + newVersion);
			// The checks are separate ifs, not else-if, so they add up: a version 1 database runs
			// all four blocks in order, a version 3 database runs only the last two, and so on.
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE " + TABLE_ALARM_SETTINGS
						+ " ADD COLUMN max_snooze_count INTEGER DEFAULT -1 NOT NULL;");
			}

			if (oldVersion < 3) {
				db.execSQL("ALTER TABLE " + TABLE_ALARMS
						+ " ADD COLUMN calendar_offset_time INTEGER DEFAULT 0 NOT NULL;");
			}

			if (oldVersion < 4) {
				// This step adds rows rather than a column. Databases created before version 4
				// receive the reminder alarm, its instance and its settings row, which onCreate
				// seeds for new databases.
				createReminderAlarm(db);
			}

			if (oldVersion < 5) {
				db.execSQL("ALTER TABLE " + TABLE_ALARM_SETTINGS
						+ " ADD COLUMN alert_type_ext TEXT;");
			}
		}

		private void createAlarmTable(SQLiteDatabase db) {
			// _ID is INTEGER PRIMARY KEY, so it is an alias for SQLite's rowid, and db.insert
			// returns it. The seed methods use that return value as alarmId.
			db.execSQL("CREATE TABLE " + TABLE_ALARMS + " (" + _ID + " INTEGER PRIMARY KEY,"
					+ TYPE + " INTEGER NOT NULL, " + HOUR + " INTEGER NOT NULL, " + MINUTES
					+ " INTEGER NOT NULL, " + LABEL + " TEXT, " + ENABLED + " INTEGER NOT NULL, "
					+ COLOR + " INTEGER NOT NULL, " + CALENDAR_ID + " INTEGER NOT NULL, "
					+ CALENDAR_TIME + " INTEGER NOT NULL, " + CALENDAR_OFFSET_TIME
					+ " INTEGER NOT NULL, " + CALENDAR_ACCOUNT + " TEXT, " + LAST_UPDATE_TIME
					+ " INTEGER NOT NULL);");
		}

		private void createInstanceTable(SQLiteDatabase db) {
			// In every seed, ALARM_TYPE receives the same number that was written as TYPE on the
			// parent alarm: 1, 2, 10 or 11.
			db.execSQL("CREATE TABLE " + TABLE_ALARM_INSTANCES + " (" + _ID
					+ " INTEGER PRIMARY KEY," + HOUR + " INTEGER NOT NULL, " + MINUTES
					+ " INTEGER NOT NULL, " + LABEL + " TEXT, " + ENABLED + " INTEGER NOT NULL, "
					+ STATE + " INTEGER NOT NULL, " + TIME + " INTEGER NOT NULL, " + SNOOZE_COUNT
					+ " INTEGER NOT NULL, " + ALARM_ID + " INTEGER NOT NULL, " + ALARM_TYPE
					+ " INTEGER NOT NULL, " + EVENT_ID + " INTEGER NOT NULL, " + EVENT_RRULE_RDATE
					+ " TEXT, " + USE_PARENT_SETTING + " INTEGER NOT NULL, " + LAST_UPDATE_TIME
					+ " INTEGER NOT NULL);");
		}

		private void createAlarmSettingsTable(SQLiteDatabase db) {
			// This table has no _id column and links to its alarm through ALARM_ID and
			// INSTANCE_ID. The id that insert returns for it is therefore SQLite's hidden rowid.
			// ext_value is written by its literal name here and in every seed.
			db.execSQL("CREATE TABLE " + TABLE_ALARM_SETTINGS + " (" + ALARM_ID
					+ " INTEGER NOT NULL, " + INSTANCE_ID + " INTEGER NOT NULL, " + VOLUME
					+ " INTEGER NOT NULL, " + MANNER + " INTEGER NOT NULL, " + MAX_SNOOZE_COUNT
					+ " INTEGER NOT NULL, " + SNOOZE_INTERVAL + " INTEGER NOT NULL, "
					+ SNOOZE_OFFSET + " INTEGER NOT NULL, " + MAX_VOLUME_TIME + " INTEGER NOT NULL, "
					+ AUTO_SILENT_TIME + " INTEGER NOT NULL, " + AUTO_SILENT_BEHAVIOR
					+ " INTEGER NOT NULL, " + ALERT_TYPE + " INTEGER NOT NULL, "
					+ VIBRATOR_STRENGTH + " INTEGER NOT NULL, ext_value INTEGER NOT NULL, "
					+ RINGTONE + " INTEGER NOT NULL, " + RINGTONE_VALUE + " TEXT, " + SHOW
					+ " INTEGER NOT NULL, " + NOTIFICATION_TIME
					+ " INTEGER NOT NULL, " + ALERT_TYPE_EXT + " TEXT);");
		}

		private void createRepeatSettingsTable(SQLiteDatabase db) {
			// Like AlarmSettings, this table has no primary key column. SPD_VALUE is its only
			// nullable column, and the seeds leave it unset.
			db.execSQL("CREATE TABLE " + TABLE_REPEAT_SETTINGS + " (" + ALARM_ID
					+ " INTEGER NOT NULL, " + TYPE + " INTEGER NOT NULL, " + VALUE
					+ " INTEGER NOT NULL, " + BEGIN + " INTEGER NOT NULL, "
					+ END + " INTEGER NOT NULL, " + SPD_TYPE + " INTEGER NOT NULL, " + SPD_VALUE
					+ " TEXT, " + AUTO_DELETE + " INTEGER NOT NULL);");

		}

		private void createFilterSettingsTable(SQLiteDatabase db) {
			// TEXT_VALUE is NOT NULL, so an insert that omits it makes db.insert return -1, and
			// insertInTransaction turns that into an SQLException.
			db.execSQL("CREATE TABLE " + TABLE_FILTER_SETTINGS + " (" + _ID
					+ " INTEGER PRIMARY KEY, " + ALARM_ID + " INTEGER NOT NULL, " + TYPE
					+ " INTEGER NOT NULL, " + INT_VALUE + " INTEGER NOT NULL, " + TEXT_VALUE
					+ " TEXT NOT NULL);");
		}

		private void createHistorysTable(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_ALARM_HISTORYS + " (" + _ID + " INTEGER PRIMARY KEY,"
					+ ALARM_ID + " INTEGER NOT NULL, " + INSTANCE_ID + " INTEGER NOT NULL, " + TYPE
					+ " INTEGER NOT NULL, " + TIME + " INTEGER NOT NULL, " + LABEL + " TEXT);");
		}

		/**
		 * Seeds the plain alarm: disabled, at 00:00, with a settings row and a repeat row. It is
		 * the only seed that creates no instance.
		 */
		private void createDefaultAlarm(SQLiteDatabase db) {
			ContentValues values = new ContentValues();
			values.put(TYPE, 0);// 普通闹钟
			values.put(HOUR, 0);
			values.put(MINUTES, 0);
			values.put(COLOR, 0);
			values.put(LABEL, mContext.getString(R.string.label));
			values.put(ENABLED, 0);
			values.put(CALENDAR_ID, -1);
			values.put(CALENDAR_TIME, -1);
			values.put(CALENDAR_OFFSET_TIME, 0);
			values.put(LAST_UPDATE_TIME, System.currentTimeMillis());

			// The returned row id ties the settings and repeat rows below to this alarm.
			long alarmId = db.insert(TABLE_ALARMS, null, values);

			// Setting
			values = new ContentValues();
			values.put(ALARM_ID, alarmId);
			// Seeded settings rows are keyed by the alarm alone, with an instance id of -1.
			values.put(INSTANCE_ID, -1L);
			values.put(VOLUME, 80);
			values.put(MANNER, 1);
			values.put(MAX_SNOOZE_COUNT, -1);
			// Durations are in milliseconds: 10 * 60 * 1000 = 600000 for ten minutes, and
			// NOTIFICATION_TIME below is 2 * 60 * 60 * 1000 = 7200000.
			values.put(SNOOZE_INTERVAL, 10 * 60 * 1000);// 10 min
			values.put(SNOOZE_OFFSET, 5 * 60 * 1000);// 5min
			values.put(MAX_VOLUME_TIME, 1 * 60 * 1000);
			values.put(AUTO_SILENT_TIME, 10 * 60 * 1000);
			values.put(AUTO_SILENT_BEHAVIOR, 0);
			values.put(ALERT_TYPE, 0);
			values.put(VIBRATOR_STRENGTH, 0);
			// Both this value and RINGTONE_VALUE come from cached getters, so every settings row
			// seeded by one helper gets the same two values.
			values.put("ext_value", getDefaultExtensionValue());
			values.put(RINGTONE, 1);
			values.put(RINGTONE_VALUE, getDefaultRingtone());
			values.put(SHOW, 1);
			values.put(NOTIFICATION_TIME, 2 * 60 * 60 * 1000);
			db.insert(TABLE_ALARM_SETTINGS, null, values);

			// Repeat
			values = new ContentValues();
			values.put(ALARM_ID, alarmId);
			// The workday group uses the same repeat type 3 and value 31, while the temporary
			// alarm uses 0 and 0.
			values.put(TYPE, 3);
			values.put(VALUE, 31);
			values.put(BEGIN, 0);
			values.put(END, 0);
			values.put(SPD_TYPE, 0);
			values.put(AUTO_DELETE, 0);
			db.insert(TABLE_REPEAT_SETTINGS, null, values);
		}

		/**
		 * onUpgrade also calls this for databases older than version 4. The reminder is enabled
		 * and gets one enabled instance at 00:00 and a settings row, but no repeat row.
		 */
		private void createReminderAlarm(SQLiteDatabase db) {
			ContentValues values = new ContentValues();
			values.put(TYPE, 1);// 日程提醒
			values.put(HOUR, 0);
			values.put(MINUTES, 0);
			values.put(COLOR, 0);
			values.put(LABEL, mContext.getString(R.string.title_reminder));
			values.put(ENABLED, 1);
			values.put(CALENDAR_ID, -1);
			values.put(CALENDAR_TIME, -1);
			values.put(CALENDAR_OFFSET_TIME, 0);
			values.put(LAST_UPDATE_TIME, System.currentTimeMillis());

			// The new id is passed to createInstances. The instance label is the reminder string
			// formatted with "?" as its argument.
			long alarmId = db.insert(TABLE_ALARMS, null, values);

			// Instance
			createInstances(db, 1, alarmId, 0, 0,
					mContext.getString(R.string.label_reminder, "?"), true);

			// Setting
			values = new ContentValues();
			values.put(ALARM_ID, alarmId);
			values.put(INSTANCE_ID, -1L);
			values.put(VOLUME, 80);
			values.put(MANNER, 1);
			values.put(MAX_SNOOZE_COUNT, -1);
			values.put(SNOOZE_INTERVAL, 10 * 60 * 1000);// 10 min
			values.put(SNOOZE_OFFSET, 5 * 60 * 1000);// 5min
			values.put(MAX_VOLUME_TIME, 1 * 60 * 1000);
			values.put(AUTO_SILENT_TIME, 10 * 60 * 1000);
			values.put(AUTO_SILENT_BEHAVIOR, 0);
			values.put(ALERT_TYPE, 0);
			values.put(VIBRATOR_STRENGTH, 0);
			values.put("ext_value", getDefaultExtensionValue());
			values.put(RINGTONE, 1);
			values.put(RINGTONE_VALUE, getDefaultRingtone());
			values.put(SHOW, 1);
			values.put(NOTIFICATION_TIME, 2 * 60 * 60 * 1000);
			db.insert(TABLE_ALARM_SETTINGS, null, values);
		}

		/**
		 * Same shape as the reminder seed: an enabled alarm with one enabled instance at 00:00, a
		 * settings row and no repeat row.
		 */
		private void createPreviewAlarm(SQLiteDatabase db) {
			ContentValues values = new ContentValues();
			values.put(TYPE, 2);// 预览闹钟
			values.put(HOUR, 0);
			values.put(MINUTES, 0);
			values.put(COLOR, 0);
			values.put(LABEL, mContext.getString(R.string.menu_preview));
			values.put(ENABLED, 1);
			values.put(CALENDAR_ID, -1);
			values.put(CALENDAR_TIME, -1);
			values.put(CALENDAR_OFFSET_TIME, 0);
			values.put(LAST_UPDATE_TIME, System.currentTimeMillis());

			long alarmId = db.insert(TABLE_ALARMS, null, values);

			// Instance
			createInstances(db, 2, alarmId, 0, 0,
					mContext.getString(R.string.menu_preview), true);

			// Setting
			values = new ContentValues();
			values.put(ALARM_ID, alarmId);
			values.put(INSTANCE_ID, -1L);
			values.put(VOLUME, 80);
			values.put(MANNER, 1);
			values.put(MAX_SNOOZE_COUNT, -1);
			values.put(SNOOZE_INTERVAL, 10 * 60 * 1000);// 10 min
			values.put(SNOOZE_OFFSET, 5 * 60 * 1000);// 5min
			values.put(MAX_VOLUME_TIME, 1 * 60 * 1000);
			values.put(AUTO_SILENT_TIME, 10 * 60 * 1000);
			values.put(AUTO_SILENT_BEHAVIOR, 0);
			values.put(ALERT_TYPE, 0);
			values.put(VIBRATOR_STRENGTH, 0);
			values.put("ext_value", getDefaultExtensionValue());
			values.put(RINGTONE, 1);
			values.put(RINGTONE_VALUE, getDefaultRingtone());
			values.put(SHOW, 1);
			values.put(NOTIFICATION_TIME, 2 * 60 * 60 * 1000);
			db.insert(TABLE_ALARM_SETTINGS, null, values);
		}

		/**
		 * One alarm holds two instances. The alarm row itself is disabled, while both of its
		 * instances are created enabled.
		 */
		private void createWorkdayGroup(SQLiteDatabase db) {
			ContentValues values = new ContentValues();
			values.put(TYPE, 10);
			values.put(HOUR, 0);
			values.put(MINUTES, 0);
			values.put(COLOR, 0);
			values.put(LABEL, mContext.getString(R.string.label_workday));
			values.put(ENABLED, 0);
			values.put(CALENDAR_ID, -1);
			values.put(CALENDAR_TIME, -1);
			values.put(CALENDAR_OFFSET_TIME, 0);
			values.put(LAST_UPDATE_TIME, System.currentTimeMillis());
			// Both instances below share this id, so the alarmloader query reports the smaller
			// positive time of the two.
			long alarmId = db.insert(TABLE_ALARMS, null, values);

			// Instance: good morning, 07:00
			createInstances(db, 10, alarmId, 7, 0,
					mContext.getString(R.string.label_goodmorning), true);
			// Instance: good evening, 22:00
			createInstances(db, 10, alarmId, 22, 0,
					mContext.getString(R.string.label_goodevening), true);

			// Setting
			values = new ContentValues();
			values.put(ALARM_ID, alarmId);
			values.put(INSTANCE_ID, -1L);
			values.put(VOLUME, 80);
			values.put(MANNER, 1);
			values.put(MAX_SNOOZE_COUNT, -1);
			values.put(SNOOZE_INTERVAL, 10 * 60 * 1000);// 10 min
			values.put(SNOOZE_OFFSET, 5 * 60 * 1000);// 5min
			values.put(MAX_VOLUME_TIME, 1 * 60 * 1000);
			values.put(AUTO_SILENT_TIME, 10 * 60 * 1000);
			values.put(AUTO_SILENT_BEHAVIOR, 0);
			values.put(ALERT_TYPE, 0);
			values.put(VIBRATOR_STRENGTH, 0);
			values.put("ext_value", getDefaultExtensionValue());
			values.put(RINGTONE, 1);
			values.put(RINGTONE_VALUE, getDefaultRingtone());
			values.put(SHOW, 1);
			values.put(NOTIFICATION_TIME, 2 * 60 * 60 * 1000);
			db.insert(TABLE_ALARM_SETTINGS, null, values);

			// Repeat
			values = new ContentValues();
			values.put(ALARM_ID, alarmId);
			values.put(TYPE, 3);
			values.put(VALUE, 31);
			values.put(BEGIN, 0);
			values.put(END, 0);
			values.put(SPD_TYPE, 0);
			values.put(AUTO_DELETE, 0);
			db.insert(TABLE_REPEAT_SETTINGS, null, values);
		}

		/**
		 * The only seed whose alarm is not at 00:00 and whose instance is created disabled. Its
		 * repeat row uses type 0 and value 0.
		 */
		private void createTemporaryAlarm(SQLiteDatabase db) {
			ContentValues values = new ContentValues();
			values.put(TYPE, 11); // 临时闹钟类型
			values.put(HOUR, 9);
			values.put(MINUTES, 0);
			values.put(COLOR, 0);
			values.put(LABEL, mContext.getString(R.string.label_temporary));
			values.put(ENABLED, 0);
			values.put(CALENDAR_ID, -1);
			values.put(CALENDAR_TIME, -1);
			values.put(CALENDAR_OFFSET_TIME, 0);
			values.put(LAST_UPDATE_TIME, System.currentTimeMillis());

			long alarmId = db.insert(TABLE_ALARMS, null, values);

			// Instance
			createInstances(db, 11, alarmId, 9, 0,
					mContext.getString(R.string.label_temporary), false);

			// Setting
			values = new ContentValues();
			values.put(ALARM_ID, alarmId);
			values.put(INSTANCE_ID, -1L);
			values.put(VOLUME, 80);
			values.put(MANNER, 1);
			values.put(MAX_SNOOZE_COUNT, -1);
			values.put(SNOOZE_INTERVAL, 10 * 60 * 1000);// 10 min
			values.put(SNOOZE_OFFSET, 5 * 60 * 1000);// 5min
			values.put(MAX_VOLUME_TIME, 1 * 60 * 1000);
			values.put(AUTO_SILENT_TIME, 10 * 60 * 1000);
			values.put(AUTO_SILENT_BEHAVIOR, 0);
			values.put(ALERT_TYPE, 0);
			values.put(VIBRATOR_STRENGTH, 0);
			values.put("ext_value", getDefaultExtensionValue());
			values.put(RINGTONE, 1);
			values.put(RINGTONE_VALUE, getDefaultRingtone());
			values.put(SHOW, 1);
			values.put(NOTIFICATION_TIME, 2 * 60 * 60 * 1000); // 2H
			db.insert(TABLE_ALARM_SETTINGS, null, values);

			values = new ContentValues();
			values.put(ALARM_ID, alarmId);
			values.put(TYPE, 0);
			values.put(VALUE, 0);
			values.put(BEGIN, 0);
			values.put(END, 0);
			values.put(SPD_TYPE, 0);
			values.put(AUTO_DELETE, 0);
			db.insert(TABLE_REPEAT_SETTINGS, null, values);
		}

		private void createInstances(SQLiteDatabase db, int type, long alarmId, int hour,
				int minutes, String label, boolean enable) {
			// TIME starts at 0, and the alarmloader join counts only time > 0, so a seeded alarm
			// shows a null instance_time until a positive time is written. EVENT_RRULE_RDATE is
			// left null.
			ContentValues values = new ContentValues();
			values.put(HOUR, hour);
			values.put(MINUTES, minutes);
			values.put(LABEL, label);
			values.put(ENABLED, enable ? 1 : 0);
			values.put(STATE, 0);
			values.put(TIME, 0);
			values.put(SNOOZE_COUNT, 0);
			values.put(ALARM_ID, alarmId);
			values.put(ALARM_TYPE, type);
			values.put(EVENT_ID, -1);
			values.put(USE_PARENT_SETTING, 1);
			values.put(LAST_UPDATE_TIME, System.currentTimeMillis());
			db.insert(TABLE_ALARM_INSTANCES, null, values);
		}

		/**
		 * Returns the default alarm ringtone uri as a string, or the
		 * no-ringtone marker if there is none. The result is cached.
		 */
		private String getDefaultRingtone() {
			if (mDefaultRingtone == null) {
				// getDefaultUri returns the system's default-alarm-sound URI rather than the URI
				// of one specific sound.
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if (uri != null) {
					mDefaultRingtone = uri.toString();
				} else {
					mDefaultRingtone = AlarmRingtonePreference.NO_RINGTONE;
				}
			}
			return mDefaultRingtone;
		}

		// Bit flags: 0 is set only when the device has a vibrator; 2, 3 and 4 are always set
		private int getDefaultExtensionValue() {
			// Bits 2, 3 and 4 are always set, so after the first call the value is at least 4 + 8
			// + 16 = 28, or 29 with a vibrator, and this check never passes again.
			if (DefaultExtensionValue <= 0) {
				// The value is reset first because the -1 sentinel has every bit set, and OR-ing
				// flags into it would still give -1.
				DefaultExtensionValue = 0;
				Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator.hasVibrator()) {
					setExtVal(0, true);
				}
				setExtVal(2, true);
				setExtVal(3, true);
				setExtVal(4, true);
			}
			return DefaultExtensionValue;
		}

		/**
		 * index is a bit position, so index 3 sets or clears the value 8. Every call in this class
		 * passes on = true.
		 */
		private void setExtVal(int index, boolean on) {
			if (on) {
				DefaultExtensionValue |= (1 << index);
			} else {
				DefaultExtensionValue &= ~(1 << index);
			}
		}
	}

	@Override
	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		// Each call builds a new helper around the given context.
		return new AlarmDatabaseHelper(context);
	}

	@Override
	protected Uri insertInTransaction(Uri uri, ContentValues values) {
		long id = 0;
		// Only collection paths can be inserted into. Item paths such as alarms/5, and
		// alarmloader, reach the default branch.
		final int match = URL_MATCHER.match(uri);
		switch (match) {
		case ALARMS:
			// values is passed through unchanged, so the caller must supply every NOT NULL column
			// of the target table.
			id = mDb.insert(TABLE_ALARMS, null, values);
			break;
		case INSTANCES:
			id = mDb.insert(TABLE_ALARM_INSTANCES, null, values);
			break;
		case SETTINGS:
			id = mDb.insert(TABLE_ALARM_SETTINGS, null, values);
			break;
		case REPEATSETTINGS:
			id = mDb.insert(TABLE_REPEAT_SETTINGS, null, values);
			break;
		case FILTERSETTINGS:
			id = mDb.insert(TABLE_FILTER_SETTINGS, null, values);
			break;
		case HISTORYS:
			id = mDb.insert(TABLE_ALARM_HISTORYS, null, values);
			break;
		default:
			throw new UnsupportedOperationException("Cannot insert into URL: " + uri);
		}
		// insert returns -1 when SQLite rejects the row, for example when a NOT NULL column is
		// missing, and that becomes an SQLException rather than a URI ending in -1.
		if (id < 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}

		// Appends the new id to the request URI, so an insert through alarms that gets id 7
		// returns alarms/7. For AlarmSettings and RepeatSettings the id is the hidden rowid, and
		// the returned URI matches no registered path.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	protected int updateInTransaction(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String where;
		int count = 0;
		// ALARMS, FILTERSETTINGS, HISTORYS, HISTORYS_ID and alarmloader are not updatable and
		// throw.
		final int match = URL_MATCHER.match(uri);
		switch (match) {
		case ALARMS_ID:
			where = _ID + "=" + uri.getLastPathSegment();
			count = mDb.update(TABLE_ALARMS, values, where, null);
			break;
		case INSTANCES_ID:
			where = _ID + "=" + uri.getLastPathSegment();
			count = mDb.update(TABLE_ALARM_INSTANCES, values, where, null);
			break;
		case INSTANCES:
			// Collection cases pass selection straight through, so a null selection updates every
			// row in the table.
			count = mDb.update(TABLE_ALARM_INSTANCES, values, selection, selectionArgs);
			break;
		case SETTINGS:
			count = mDb.update(TABLE_ALARM_SETTINGS, values, selection, selectionArgs);
			break;
		case REPEATSETTINGS:
			count = mDb.update(TABLE_REPEAT_SETTINGS, values, selection, selectionArgs);
			break;
		case FILTERSETTINGS_ID:
			where = _ID + "=" + uri.getLastPathSegment();
			count = mDb.update(TABLE_FILTER_SETTINGS, values, where, null);
			break;
		default:
			throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}

		// Returns the number of changed rows, which is 0 when the id or selection matches nothing.
		return count;
	}

	@Override
	protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
		String where;
		int count = 0;
		// AlarmSettings and RepeatSettings have no item path, so they can only be deleted by
		// selection. alarmloader throws.
		switch (URL_MATCHER.match(uri)) {
		case ALARMS:
			// No foreign keys link the tables, so this removes only Alarms rows. Rows in other
			// tables with the same alarm_id stay until they are deleted through their own paths.
			count = mDb.delete(TABLE_ALARMS, selection, selectionArgs);
			break;
		case ALARMS_ID:
			where = _ID + "=" + uri.getLastPathSegment();
			// Any caller selection is wrapped in parentheses. For example, alarms/4 with
			// "enabled=0" becomes "_id=4 AND (enabled=0)", so an OR inside the selection cannot
			// widen the match beyond row 4.
			if (!TextUtils.isEmpty(selection)) {
				where += " AND (" + selection + ")";
			}
			count = mDb.delete(TABLE_ALARMS, where, selectionArgs);
			break;
		case INSTANCES:
			count = mDb.delete(TABLE_ALARM_INSTANCES, selection, selectionArgs);
			break;
		case INSTANCES_ID:
			where = _ID + "=" + uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				where += " AND (" + selection + ")";
			}
			count = mDb.delete(TABLE_ALARM_INSTANCES, where, selectionArgs);
			break;
		case SETTINGS:
			count = mDb.delete(TABLE_ALARM_SETTINGS, selection, selectionArgs);
			break;
		case REPEATSETTINGS:
			count = mDb.delete(TABLE_REPEAT_SETTINGS, selection, selectionArgs);
			break;
		case FILTERSETTINGS:
			count = mDb.delete(TABLE_FILTER_SETTINGS, selection, selectionArgs);
			break;
		case FILTERSETTINGS_ID:
			where = _ID + "=" + uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				where += " AND (" + selection + ")";
			}
			count = mDb.delete(TABLE_FILTER_SETTINGS, where, selectionArgs);
			break;
		case HISTORYS:
			count = mDb.delete(TABLE_ALARM_HISTORYS, selection, selectionArgs);
			break;
		case HISTORYS_ID:
			where = _ID + "=" + uri.getLastPathSegment();
			if (!TextUtils.isEmpty(selection)) {
				where += " AND (" + selection + ")";
			}
			count = mDb.delete(TABLE_ALARM_HISTORYS, where, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Cannot delete from URL: " + uri);
		}
		return count;
	}

	@Override
	protected void notifyChange() {
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Unlike the write methods, reads use getDatabaseHelper().getReadableDatabase() instead of
		// mDb.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (URL_MATCHER.match(uri)) {
		case ALARMS:
			qb.setTables(TABLE_ALARMS);
			break;
		case ALARMS_ID:
			qb.setTables(TABLE_ALARMS);
			// The two appendWhere calls build a single fragment, for example "_id=12", and
			// SQLiteQueryBuilder ANDs it with the caller's selection.
			qb.appendWhere(_ID + "=");
			qb.appendWhere(uri.getLastPathSegment());
			break;
		case INSTANCES:
			qb.setTables(TABLE_ALARM_INSTANCES);
			break;
		case INSTANCES_ID:
			qb.setTables(TABLE_ALARM_INSTANCES);
			qb.appendWhere(_ID + "=");
			qb.appendWhere(uri.getLastPathSegment());
			break;
		case SETTINGS:
			qb.setTables(TABLE_ALARM_SETTINGS);
			break;
		case REPEATSETTINGS:
			qb.setTables(TABLE_REPEAT_SETTINGS);
			break;
		case FILTERSETTINGS:
			qb.setTables(TABLE_FILTER_SETTINGS);
			break;
		case FILTERSETTINGS_ID:
			qb.setTables(TABLE_FILTER_SETTINGS);
			qb.appendWhere(_ID + "=");
			qb.appendWhere(uri.getLastPathSegment());
			break;
		case HISTORYS:
			qb.setTables(TABLE_ALARM_HISTORYS);
			break;
		case HISTORYS_ID:
			qb.setTables(TABLE_ALARM_HISTORYS);
			qb.appendWhere(_ID + "=");
			qb.appendWhere(uri.getLastPathSegment());
			break;
		// The left join keeps alarms that have no counted instance and gives them a null
		// instance_time. For example, an alarm whose instances have times 0, 900 and 600 gets 600.
		// In the ON clause, _id can only mean Alarms._id, because the subquery exposes only
		// alarm_id and instance_time.
		case ALARM_LOADER_ID:
			// Alarms joined with the earliest scheduled instance time of each alarm
			qb.setTables("Alarms LEFT OUTER JOIN (SELECT alarm_id, MIN(time) AS instance_time FROM AlarmInstances WHERE time > 0 GROUP BY alarm_id) AS INSTIME ON _id = INSTIME.alarm_id");
			break;
		default:
			throw new UnsupportedOperationException("Cannot query URL: " + uri);
		}

		// groupBy and having are null, and a null sortOrder leaves the row order to SQLite.
		Cursor ret = qb.query(getDatabaseHelper().getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);

		if (ret != null) {
			// The cursor is registered to observe the request URI, so a resolver notification on
			// that URI, or on one below it, marks the cursor's data as changed.
			ret.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return ret;
	}

	@Override
	public String getType(Uri uri) {
		// Collection paths return dir types and "/#" paths return item types. alarmsettings and
		// repeatsettings have only a dir type, because they have no item path.
		switch (URL_MATCHER.match(uri)) {
		case ALARMS:
			return "vnd.android.cursor.dir/alarms";
		case ALARMS_ID:
			return "vnd.android.cursor.item/alarms";
		case INSTANCES:
			return "vnd.android.cursor.dir/alarminstances";
		case INSTANCES_ID:
			return "vnd.android.cursor.item/alarminstances";
		case SETTINGS:
			return "vnd.android.cursor.dir/alarmsettings";
		case REPEATSETTINGS:
			return "vnd.android.cursor.dir/repeatsettings";
		case FILTERSETTINGS:
			return "vnd.android.cursor.dir/filtersettings";
		case FILTERSETTINGS_ID:
			return "vnd.android.cursor.item/filtersettings";
		case HISTORYS:
			return "vnd.android.cursor.dir/historys";
		case HISTORYS_ID:
			return "vnd.android.cursor.item/historys";
		case ALARM_LOADER_ID:
			return "vnd.android.cursor.dir/alarmloader";

		}
		// Reached only when the match code is -1, since every registered code returns inside the
		// switch.
		throw new IllegalArgumentException("Unknown URL");
	}

	static {
		// Runs once when the class loads, before any match call. "#" matches only a segment made
		// of digits, so in every *_ID branch getLastPathSegment is a number such as "12".
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "alarms", ALARMS);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "alarms/#", ALARMS_ID);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "alarminstances", INSTANCES);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "alarminstances/#", INSTANCES_ID);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "alarmsettings", SETTINGS);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "repeatsettings", REPEATSETTINGS);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "filtersettings", FILTERSETTINGS);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "filtersettings/#", FILTERSETTINGS_ID);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "historys", HISTORYS);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "historys/#", HISTORYS_ID);
		URL_MATCHER.addURI("com.fentavo.acplus.alarm", "alarmloader", ALARM_LOADER_ID);
	}
}
