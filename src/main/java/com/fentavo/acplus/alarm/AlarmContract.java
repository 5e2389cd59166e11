package com.fentavo.acplus.alarm;

import android.net.Uri;
import android.provider.BaseColumns;

@SuppressWarnings("unused")
public interface AlarmContract {

    /**
     * Host part of every content URI below, so all tables resolve to the provider registered under
     * this authority.
     */
    public static final String AUTHORITY = "com.fentavo.acplus.alarm";
    /**
     * Columns for the alarm settings table.
     */
    public interface SettingsColumns {
        /**
         * These are column name strings only; the types and meanings of the stored values are
         * decided by the code that reads and writes them.
         */
        static final String NOTIFICATION_TIME  = "notification_time";
        static final String MANNER  = "manner";
        static final String INSTANCE_ID  = "instance_id";
        static final String ALARM_ID  = "alarm_id";
        static final String VOLUME  = "volume";
        static final String MAX_VOLUME_TIME  = "max_volume_time";
        static final String RINGTONE  = "ringtone";
        static final String RINGTONE_VALUE  = "ringtone_value";
        static final String SHOW = "show";
        static final String ALERT_TYPE = "alert_type";
        static final String ALERT_TYPE_EXTENSION = "alert_type_ext";
        static final String AUTO_SILENT_TIME = "auto_silent_time";
        static final String AUTO_SILENT_BEHAVIOR = "auto_silent_behavior";
        static final String VIBRATOR_STRENGTH  = "vibrator_strength";

        static final String SNOOZE_INTERVAL = "snooze_interval";
        static final String MAX_SNOOZE_COUNT = "max_snooze_count";

        /**
         * Kept apart from SNOOZE_INTERVAL and MAX_SNOOZE_COUNT; it pairs by name with
         * SNOOZE_OFFSET_STATE in InstancesColumns.
         */
        static final String SNOOZE_OFFSET = "snooze_offset";

        /**
         * The only member of this interface declared public explicitly, though members of an
         * interface are implicitly public anyway.
         */
        public static final String EXTENSION_VALUE = "ext_value";

        /**
         * Not declared final, unlike LOADER_CONTENT_URI below, so code can reassign it; every
         * other member here is a constant.
         */
        public static Uri CONTENT_URI =
                Uri.parse("content://" +
                        AUTHORITY + "/alarmsettings");
    }

    /**
     * Columns for the table that contains the alarms.
     */
    public interface AlarmsColumns extends BaseColumns {
        /**
         * HOUR and MINUTES hold the time of day, while the CALENDAR_* columns link an alarm to a
         * calendar entry.
         */
        static final String HOUR  = "hour";
        static final String MINUTES  = "minutes";
        static final String CALENDAR_TIME  = "calendar_time";
        static final String CALENDAR_OFFSET_TIME  = "calendar_offset_time";
        static final String LAST_UPDATE_TIME  = "last_update_time";
        static final String CALENDAR_ID = "calendar_id";
        static final String CALENDAR_ACCOUNT = "calendar_account";
        static final String LABEL  = "label";
        static final String COLOR  = "color";
        static final String TYPE  = "type";

        static final String ENABLED = "enabled";

        public static Uri CONTENT_URI =
                Uri.parse("content://" +
                        AUTHORITY + "/alarms");

        /**
         * A second path on the same authority, separate from CONTENT_URI, for the alarm loader.
         */
        public final static Uri LOADER_CONTENT_URI =
                Uri.parse("content://" +
                        AUTHORITY + "/alarmloader");
    }

    /**
     * Columns for the alarm instances table.
     */
    public interface InstancesColumns extends BaseColumns {

        /**
         * Instance state codes. The values are not contiguous: 1 and 9 are unused, so a new state
         * must pick a value distinct from all of these.
         */
        public static final int DISABLE_STATE = 0;
        public static final int SILENT_STATE = 2;
        public static final int NOTIFICATION_STATE = 3;
        public static final int HIDE_NOTIFICATION_STATE = 4;
        public static final int FIRED_STATE = 5;
        public static final int SNOOZE_STATE = 6;
        public static final int MISSED_STATE = 7;
        public static final int AUTO_SILENT_STATE = 8;
        public static final int DISMISSED_STATE = 10;
        public static final int SNOOZE_OFFSET_STATE = 11;

        /**
         * HOUR, MINUTES, LABEL and ALARM_ID repeat names used in AlarmsColumns, so the same column
         * name strings appear in both tables.
         */
        static final String HOUR  = "hour";
        static final String MINUTES  = "minutes";
        static final String TIME = "time";
        static final String LABEL  = "label";
        static final String ALARM_ID  = "alarm_id";
        static final String STATE  = "state";

        static final String SNOOZE_COUNT  = "snooze_count";
        static final String LAST_UPDATE_TIME  = "last_update_time";

        public static Uri CONTENT_URI =
                Uri.parse("content://" +
                        AUTHORITY + "/alarminstances");

        /**
         * Instance-level columns listed after the URI; USE_PARENT_SETTING names a per-instance
         * choice between its own settings and those of the parent alarm.
         */
        static final String USE_PARENT_SETTING = "use_parent_setting";
        static final String EVENT_RRULE_RDATE = "event_rrule_rdate";
        static final String EVENT_ID = "event_id";
        static final String ALARM_TYPE = "alarm_type";
        static final String ENABLED = "enabled";

    }

    /**
     * Columns for the filter settings table.
     */
    public interface FilterSettingsColumns extends BaseColumns {

        /**
         * A filter row keeps its value in either INT_VALUE or TEXT_VALUE, keyed by ALARM_ID and
         * TYPE.
         */
        public static final String INT_VALUE = "int_value";
        public static final String ALARM_ID = "alarm_id";
        public static final String TEXT_VALUE = "text_value";
        public static final String TYPE = "type";

        public static Uri CONTENT_URI =
                Uri.parse("content://" +
                        AUTHORITY + "/filtersettings");
    }


    /**
     * Columns for the repeat settings table.
     */
    public interface RepeatSettingsColumns {

        public static final String ALARM_ID = "alarm_id";
        public static final String TYPE = "type";
        public static final String VALUE = "value";
        public static final String AUTO_DELETE = "auto_delete";

        /**
         * The SPD_ pair sits next to TYPE and VALUE as a second type and value pair for the same
         * repeat row.
         */
        public static final String SPD_TYPE = "spd_type";
        public static final String SPD_VALUE = "spd_value";

        /**
         * BEGIN and END bound the period a repeat setting covers.
         */
        public static final String BEGIN = "begin";
        public static final String END = "end";

        public static Uri CONTENT_URI =
                Uri.parse("content://" +
                        AUTHORITY + "/repeatsettings");
    }


    /**
     * Columns for the alarm history table.
     */
    public interface HistoryColumns extends BaseColumns {

        /**
         * A history row refers to both the instance and the alarm it came from, plus a time, a
         * label and a typed text value.
         */
        public static final String INSTANCE_ID = "instance_id";
        public static final String ALARM_ID = "alarm_id";
        public static final String TIME = "time";
        public static final String LABEL = "label";
        public static final String TEXT_VALUE = "text_value";
        public static final String TYPE = "type";

        public static Uri CONTENT_URI =
                Uri.parse("content://" +
                        AUTHORITY + "/historys");
    }


}
