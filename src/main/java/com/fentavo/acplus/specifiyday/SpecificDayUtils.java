/*
 * Builds specific-day groups from a device calendar's all-day events, from its holiday events, or
 * from a public-holiday web lookup, and later refreshes them. Storage is delegated to
 * SpecificDayMgr and calendar queries to CalendarMgr. When a refresh reports a change,
 * broadcastRefreshIntent sends REFRESH_SPD_INTENT to InitReceiver with the affected group ids.
 * Calendar and millisecond values are turned into strings with Utils.getDateFormat() before
 * reaching SpecificDayMgr, so that format is the shared date key between both classes. Several
 * methods catch exceptions and return a boolean instead of throwing.
 */
package com.fentavo.acplus.specifiyday;

import android.content.Context;
import android.content.Intent;

import com.fentavo.acplus.InitReceiver;
import com.fentavo.acplus.billing.Base64;
import com.fentavo.acplus.calendar.CalendarInfo;
import com.fentavo.acplus.calendar.CalendarInstance;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.calendar.HolidayEvent;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SpecificDayUtils {
    /**
     * This extra carries a long[] of group ids and is left out when the broadcast is sent without
     * ids.
     */
    public static final String REFRESH_SPD_EXTRA = "refresh.spd.extra";
    public static final String REFRESH_SPD_INTENT = "com.fentavo.acplus.REFRESH_SPD";

    /**
     * Both keys are Base64-decoded right before each request. The system properties
     * acplus.calendar.api.key and acplus.calendar.api.refreshKey may supply them, in Base64.
     */
    public static final String API_KEY = System.getProperty("acplus.calendar.api.key", "YOUR_API_KEY_BASE64");
    public static final String REFRESH_API_KEY = System.getProperty("acplus.calendar.api.refreshKey", "YOUR_REFRESH_API_KEY_BASE64");

    private Context mContext;
    private CalendarMgr mCalendarMgr;
    private SpecificDayMgr mSpecificDayMgr;

    /**
     * Keys are exact Locale values, so only these language/country pairs match; Locale("en", "AU")
     * finds nothing. SIMPLIFIED_CHINESE equals CHINA and TRADITIONAL_CHINESE equals TAIWAN, so
     * those two puts overwrite an entry with the same value.
     */
    private static final Map<Locale, String> COUNTRY_MAP = new HashMap<Locale, String>();

    static {
        COUNTRY_MAP.put(Locale.CANADA, "canadian");
        COUNTRY_MAP.put(Locale.CANADA_FRENCH, "canadian");
        COUNTRY_MAP.put(Locale.CHINA, "china");
        COUNTRY_MAP.put(Locale.CHINESE, "china");
        COUNTRY_MAP.put(Locale.FRANCE, "french");
        COUNTRY_MAP.put(Locale.FRENCH, "french");
        COUNTRY_MAP.put(Locale.GERMAN, "german");
        COUNTRY_MAP.put(Locale.GERMANY, "german");
        COUNTRY_MAP.put(Locale.ITALIAN, "italian");
        COUNTRY_MAP.put(Locale.ITALY, "italian");
        COUNTRY_MAP.put(Locale.JAPAN, "japanese");
        COUNTRY_MAP.put(Locale.JAPANESE, "japanese");
        COUNTRY_MAP.put(Locale.KOREA, "south_korea");
        COUNTRY_MAP.put(Locale.KOREAN, "south_korea");
        COUNTRY_MAP.put(Locale.UK, "uk");
        COUNTRY_MAP.put(Locale.US, "usa");
        COUNTRY_MAP.put(Locale.TAIWAN, "taiwan");
        COUNTRY_MAP.put(Locale.SIMPLIFIED_CHINESE, "china");
        COUNTRY_MAP.put(Locale.TRADITIONAL_CHINESE, "taiwan");
    }

    /**
     * Returns null for any locale not in the map.
     */
    public static String getCountry(Locale locale) {
        return COUNTRY_MAP.get(locale);
    }

    public SpecificDayUtils(Context Context) {
        mContext = Context;
        mCalendarMgr = new CalendarMgr(mContext);
        mSpecificDayMgr = new SpecificDayMgr(mContext);
    }

    /**
     * The explicit component targets InitReceiver directly. Calling it with no ids sends the
     * action without the extra.
     */
    public void broadcastRefreshIntent(long... groupIds) {
        Intent intent = new Intent(mContext, InitReceiver.class);
        intent.setAction(REFRESH_SPD_INTENT);
        if (null != groupIds && groupIds.length > 0) {
            intent.putExtra(REFRESH_SPD_EXTRA, groupIds);
        }

        mContext.sendBroadcast(intent);
    }

    /**
     * The window runs from today to the same day one year ahead. The query sits outside the try,
     * so only an addSpecificDayGroup failure turns into false.
     */
    public boolean InitAlldayEventGroup(CalendarInfo calendarInfo) {

        Calendar start = Utils.getToday();
        Calendar end = Utils.getToday();
        end.add(Calendar.YEAR, 1);
        List<CalendarInstance> alldayEventList = mCalendarMgr.queryAlldayInstance(
                calendarInfo.getId(), start, end);
        try {
            mSpecificDayMgr.addSpecificDayGroup(calendarInfo, alldayEventList);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean InitGoogleCalendarHoliday(Collection<CalendarInfo> calendarInfos) {
        boolean ret = false;

        for (CalendarInfo calendarInfo : calendarInfos) {
            Map<Long, HolidayEvent> holidayList = null;
            if (calendarInfo.isVisible()) {
                // holidays from 364 days ago onwards
                holidayList = mCalendarMgr.queryHolidayEvents(calendarInfo.getId(), Utils
                        .getToday().getTimeInMillis()
                        - 364L * 24 * 60 * 60 * 1000,
                        Long.MAX_VALUE);
            } else {
                ret = true;
            }

            try {
                mSpecificDayMgr.addSpecificDayGroup(calendarInfo, holidayList.values());
            } catch (Exception e) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * The lookup starts one year before today. The primary key is tried first, with the refresh
     * key as fallback. Any exception, including a decode failure, yields false; true means a
     * holiday map was returned and stored.
     */
    public boolean InitGoogleAPIHoliday(String label, String country) {

        boolean ret = false;
        try {
            String appLang = GoogleApiUtil.getLanguage();

            Calendar today = Utils.getToday();
            today.add(Calendar.YEAR, -1);

            Map<String, GoogleApiHoliday> googleHolidays = getGoogleAPIHolidays(country, appLang,
                    today,
                    new String(Base64.decode(API_KEY)), new String(Base64.decode(REFRESH_API_KEY)));
            if (null != googleHolidays) {
                mSpecificDayMgr.addSpecificDayGroup(label, country, appLang,
                        googleHolidays.values());
                ret = true;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * key1 is passed as the country and key2 as the language. Only the refresh key is used, with
     * no fallback because backKey is null. It returns true whenever a map was fetched, even if
     * nothing changed, and broadcasts only when the manager reports a change and broadcastChanges
     * is set.
     */
    public boolean refreshGoogleAPIHoliday(SpecificDayGroup group, boolean broadcastChanges) {
        boolean ret = false;
        try {
            Calendar today = Utils.getToday();
            Map<String, GoogleApiHoliday> googleHolidays = getGoogleAPIHolidays(group.getKey1(),
                    group.getKey2(), today,
                    new String(Base64.decode(REFRESH_API_KEY)), null);
            if (googleHolidays != null) {
                if (mSpecificDayMgr
                        .refreshApiSpecificDayGroup(group.getId(), googleHolidays,
                                Utils.getDateFormat().format(today.getTime())) && broadcastChanges) {
                    broadcastRefreshIntent(group.getId());
                }
                ret = true;
            }
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Returns false when the group's calendar can't be found or is hidden. Holidays are queried
     * from today onward.
     */
    public boolean refreshGoogleCalendarHoliday(SpecificDayGroup group, boolean broadcastChanges) {
        CalendarInfo googleCalendar = getCalenderInfo(group);
        if (null == googleCalendar || !googleCalendar.isVisible()) {
            return false;
        }

        boolean ret = true;
        Calendar today = Utils.getToday();
        Map<Long, HolidayEvent> holidayList = mCalendarMgr
                .queryHolidayEvents(googleCalendar.getId(), today.getTimeInMillis(),
                        Long.MAX_VALUE);

        try {
            if (mSpecificDayMgr.refreshCalendarSpecificDayGroup(group.getId(), holidayList,
                    Utils.getDateFormat().format(today.getTime()), true)
                    && broadcastChanges) {
                broadcastRefreshIntent(group.getId());
            }
            ret = true;
        } catch (Exception e) {
            ret = false;
        }

        return ret;
    }

    /**
     * Uses the same one-year window as InitAlldayEventGroup. Storage errors are logged and give
     * false.
     */
    public boolean refreshAlldayGroup(SpecificDayGroup group, boolean broadcastChanges) {
        CalendarInfo googleCalendar = getCalenderInfo(group);
        if (null == googleCalendar || !googleCalendar.isVisible()) {
            return false;
        }

        boolean ret = false;

        Calendar start = Utils.getToday();
        Calendar end = Utils.getToday();
        end.add(Calendar.YEAR, 1);
        List<CalendarInstance> instanceList = mCalendarMgr
                .queryAlldayInstance(googleCalendar.getId(), start, end);

        try {
            if (mSpecificDayMgr.refreshAlldayGroup(group.getId(), instanceList,
                    Utils.getDateFormat().format(start.getTime()), true)
                    && broadcastChanges) {
                broadcastRefreshIntent(group.getId());
            }
            ret = true;
        } catch (Exception e) {
            Log.e("refresh spd group error.", e);
        }

        return ret;
    }

    /**
     * Batch refresh of every calendar-backed group. Hidden or missing calendars are skipped, and
     * one group's exception doesn't stop the others. Changed ids are collected and sent in a
     * single broadcast, and groups of other kinds are left untouched.
     */
    public boolean refreshGoogleCalendar() {
        boolean changed = false;

        List<SpecificDayGroup> groups = mSpecificDayMgr.getSpecificDayGroups();
        Calendar today = Utils.getToday();

        Set<Long> refreshedGroupIds = new HashSet<Long>();

        for (SpecificDayGroup group : groups) {
            if (group.isGoogleCalendar() || group.isAllDay()) {
                CalendarInfo googleCalendar = getCalenderInfo(group);
                if (null == googleCalendar || !googleCalendar.isVisible()) {
                    continue;
                }
                if (group.isGoogleCalendar()) {
                    Map<Long, HolidayEvent> holidayList = mCalendarMgr
                            .queryHolidayEvents(googleCalendar.getId(), today.getTimeInMillis(),
                                    Long.MAX_VALUE);
                    try {
                        if (mSpecificDayMgr.refreshCalendarSpecificDayGroup(group.getId(),
                                holidayList,
                                Utils.getDateFormat().format(today.getTime()), false)) {
                            refreshedGroupIds.add(group.getId());
                        }
                    } catch (Exception e) {
                    }

                } else if (group.isAllDay()) {
                    Calendar end = Utils.getToday();
                    end.add(Calendar.YEAR, 1);
                    List<CalendarInstance> instanceList = mCalendarMgr.queryAlldayInstance(
                            googleCalendar.getId()
                            , today, end);
                    try {
                        if (mSpecificDayMgr.refreshAlldayGroup(group.getId(), instanceList,
                                Utils.getDateFormat().format(today.getTime()), false)) {
                            refreshedGroupIds.add(group.getId());
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        if (refreshedGroupIds.size() > 0) {
            // The Set<Long> is copied into a long[] because the varargs broadcast and its extra
            // take primitive longs.
            long[] grounIds = new long[refreshedGroupIds.size()];
            int pos = 0;
            for (Long groudId : refreshedGroupIds) {
                grounIds[pos++] = groudId;
            }
            broadcastRefreshIntent(grounIds);
        }

        changed = refreshedGroupIds.size() > 0;
        return changed;
    }

    /**
     * A SecurityException from the query gives null. If the calendar found has a different id than
     * the stored external id, the group is updated and persisted. For example, a stored id of 7
     * and a found id of 12 saves 12.
     */
    public CalendarInfo getCalenderInfo(SpecificDayGroup group) {
        CalendarInfo info = null;
        try {
            info = mCalendarMgr.queryCalendar(group.getExternalId(), group.getKey1(),
                    group.getKey2());
        } catch (SecurityException e) {
            info = null;
        }
        if (null != info && info.getId() != group.getExternalId()) {
            group.setExternalId(info.getId());
            mSpecificDayMgr.updateSpecificDayGroup(group);
        }
        return info;
    }

    private Map<String, GoogleApiHoliday> getGoogleAPIHolidays(String country, String language,
            Calendar today, String key, String backKey) {

        Map<String, GoogleApiHoliday> holidays = GoogleApiUtil.getPublicHolidays(mContext, key,
                country, language, today);
        // The second request happens only when the first returned null and a backup key was
        // supplied.
        if (holidays == null && backKey != null) {
            holidays = GoogleApiUtil.getPublicHolidays(mContext, backKey, country, language, today);
        }
        return holidays;
    }

    public boolean isEnableSpecificDay(long groupId, Calendar calendar) {
        return mSpecificDayMgr.isEnableSpecificDay(groupId,
                Utils.getDateFormat().format(calendar.getTime()));
    }

    public void refreshCache(boolean fourceReload) {
        mSpecificDayMgr.refreshCache(fourceReload);
    }

    public void deleteExpiredSpecificDays() {
        mSpecificDayMgr.deleteExpiredSpecificDays();
    }

    /**
     * The date comes from the stored string, the hour and minute from afterCalendar, and seconds
     * and milliseconds are zeroed. With afterCalendar at 07:30:45, the result is the next specific
     * day at 07:30:00.000. A parse failure gives null.
     */
    public Calendar getNextSpecificDay(Calendar afterCalendar, Set<Long> groupIds) {
        SpecificDay nextSPD = mSpecificDayMgr.getNextSpecificDay(afterCalendar, groupIds);
        if (null != nextSPD) {
            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(Utils.getDateFormat().parse(nextSPD.getDateStr()));
                calendar.set(Calendar.HOUR_OF_DAY, afterCalendar.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, afterCalendar.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                return calendar;
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * The milliseconds are turned into a date string before the lookup, so any time within the
     * same formatted day gives the same summary.
     */
    public String getSpecificDaySummary(long dateLong) {
        return mSpecificDayMgr.getSpecificDaySummary(Utils.getDateFormat().format(
                new Date(dateLong)));
    }

    public boolean isShowSpecificDay(Calendar currentDay) {
        return mSpecificDayMgr.isShowSpecificDay(Utils.getDateFormat().format(currentDay.getTime()));
    }

    public void initPersonalGroup(String personalGroupLabel) {
        mSpecificDayMgr.addSpecificDayGroup(personalGroupLabel);
    }
}
