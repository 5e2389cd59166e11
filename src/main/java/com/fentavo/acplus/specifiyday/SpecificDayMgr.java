/*
 * Keeps a content provider's tables of day groups and their dated days in step with calendar
 * instances, all-day holiday events, API holidays and manual edits, and holds a static per-group
 * cache of days keyed by date string for fast lookups. Write methods build
 * ContentProviderOperation batches, apply them through one authority, then refresh the affected
 * group's cache entry and send a change notification. The cache is rebuilt in full the first time
 * it is touched after each local midnight, and that rebuild first rolls past repeating days
 * forward by whole years. Every date filter compares date strings, so ordering holds only while
 * the Utils.getDateFormat format sorts as text in date order.
 */
package com.fentavo.acplus.specifiyday;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.fentavo.acplus.R;
import com.fentavo.acplus.calendar.CalendarInfo;
import com.fentavo.acplus.calendar.CalendarInstance;
import com.fentavo.acplus.calendar.HolidayEvent;
import com.fentavo.acplus.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SpecificDayMgr {
    /**
     * Guards all cache rebuilds and edits; synchronized is reentrant, so cache methods reached
     * again from inside a rebuild on the same thread do not block.
     */
    private static final Object LOCK_OBJECT = new Object();
    /**
     * Group id to (date string to day) for days from 364 days ago onward. It is swapped as a whole
     * after a full rebuild and edited in place for a single group.
     */
    private static volatile Map<Long, Map<String, SpecificDay>> specificDayCache;
    /**
     * Ids of groups whose show flag is set; only these groups count in isShowSpecificDay and
     * getSpecificDaySummary.
     */
    private static volatile Set<Long> showSpecificDayGroupCache;
    /**
     * Instant after which the next cache access does a full rebuild. It starts at 0, so the first
     * access always rebuilds, and setting it to 0 forces a rebuild on the next access.
     */
    private static volatile long refreshTime;
    /**
     * Set while refreshRepeatSpecificDays runs, under LOCK_OBJECT.
     */
    private static boolean repeatRefreshing;
    private Context mContext;

    /**
     * The context only supplies the ContentResolver and string resources; every instance shares
     * the same static cache.
     */
    public SpecificDayMgr(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Clears both tables in one batch, days first and groups second. Zeroing refreshTime makes the
     * next cache access rebuild from the now empty tables.
     */
    public void deleteSPDInfo() throws RemoteException, OperationApplicationException{
        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> ops =
                new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.
                newDelete(SpecificDaysColumns.CONTENT_URI).build());
        ops.add(ContentProviderOperation.
                newDelete(SpecificDayGroupsColumns.CONTENT_URI).build());
        resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);

        refreshTime = 0;
    }

    /**
     * Re-inserts groups with their stored updatedate and their days, each group's rows right after
     * the group row, in one batch. Groups with no entry in dates get no days, and day lists keyed
     * by ids missing from groups are ignored. No cache refresh or notification is sent here.
     */
    public void restoreSPDInfo(List<SpecificDayGroup> groups,
            Map<Long, List<SpecificDay>> dates) throws RemoteException, OperationApplicationException{
        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (SpecificDayGroup specificDayGroup : groups) {
            ops.add(ContentProviderOperation.
                    newInsert(SpecificDayGroupsColumns.CONTENT_URI).withValues(
                    getSpecificDayGroupValues(specificDayGroup,specificDayGroup.getUpdateDate()))
                    .build());
            if (dates.containsKey(specificDayGroup.getId())) {
                for (SpecificDay specificDay : dates.get(specificDayGroup.getId())) {
                    ops.add(ContentProviderOperation.
                            newInsert(SpecificDaysColumns.CONTENT_URI).withValues(
                            getSpecificDayValues(specificDay)).build());
                }
            }
        }
        resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider",ops);
    }

    /**
     * Brings a group's days dated on or after fromDate in line with calendar instances by matching
     * each stored externalid to an instance id. Example: stored ids 10 and 11, instances 11 and
     * 12, so 10 is deleted, 11 is updated only if its date or title changed, and 12 is inserted.
     * Rows before fromDate are never touched. Returns true when anything changed.
     */
    @SuppressLint("UseSparseArrays")
    public boolean refreshAlldayGroup(long groupId,List<CalendarInstance> instances,
            String fromDate, boolean autoDelete) throws RemoteException, OperationApplicationException {
        ContentResolver cr = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri uri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, groupId);
        boolean bNeedUpdate = false;
        // Null or empty instances take the else branch, which deletes every row of the group from
        // fromDate on.
        if (instances != null && instances.size() > 0) {
            Map<Long, CalendarInstance> instancesMap = new HashMap<Long, CalendarInstance>();
            for (CalendarInstance instance : instances) {
                // Keyed by instance id so each stored row can claim and remove its match. Whatever
                // is left afterwards has no row yet and gets inserted.
                instancesMap.put(instance.getInstanceID(), instance);
            }
            List<SpecificDay> deletes = new ArrayList<SpecificDay>();
            List<SpecificDay> updates = new ArrayList<SpecificDay>();
            Cursor cursor = getRefreshCursor(groupId,fromDate,cr);
            if (cursor != null) {
                SimpleDateFormat sdf = Utils.getDateFormat();
                while (cursor.moveToNext()) {
                    SpecificDay day = new SpecificDay(cursor);
                    // The stored externalid was written as the decimal instance id by
                    // getSpecificDayValues, so it parses back to the map key.
                    long instanceId = Long.parseLong(day.getExternalId());
                    CalendarInstance instance = instancesMap.remove(instanceId);

                    if (instance == null) { // Need to delete from db
                        deletes.add(day);
                    } else {// Need to update the db
                        // Local-time format, the same one used when the row was inserted, so an
                        // unchanged instance gives an identical string and no update.
                        String dateStr = sdf.format(new Date(instance.getBegin()));
                        if (!day.getDateStr().equals(dateStr) || !day.getName().equals(instance.getTitle())) {
                            day.setDateStr(dateStr);
                            day.setName(instance.getTitle());
                            updates.add(day);
                        }
                    }
                }
                cursor.close();
            }
            // Deletes and updates by row id are queued before the inserts, and the group's
            // updatedate bump is appended last.
            setRefreshOperation(deletes, updates, ops);
            for (CalendarInstance instance : instancesMap.values()) {
                ops.add(ContentProviderOperation.newInsert(SpecificDaysColumns.CONTENT_URI)
                        .withValues(getSpecificDayValues(groupId, instance)).build());
            }
            bNeedUpdate = (deletes.size() > 0 || updates.size() > 0 || instancesMap.size() > 0);
        } else {
            String where = "groupid=" + groupId + " AND "
                    + "date>='" + fromDate + "'";
            ops.add(ContentProviderOperation.newDelete(SpecificDaysColumns.CONTENT_URI)
                    .withSelection(where, null).build());
            bNeedUpdate = true;
        }
        // autoDelete makes the batch run even with no changes so updatedate still moves forward.
        // The cache refresh and notification happen only when something really changed.
        if (bNeedUpdate || autoDelete) {
            ops.add(ContentProviderOperation.newUpdate(uri).withValue(
                    "updatedate", System.currentTimeMillis()).build());
            cr.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);

            if (bNeedUpdate) {
                refreshGroupCache(getSpecificDayGroup(groupId));
                cr.notifyChange(uri, null);
            }
        }
        return bNeedUpdate;
    }

    /**
     * Same diff as refreshAlldayGroup, but for holiday events keyed by event id. Matched entries
     * are removed from the caller's events map, so afterwards that map holds only the events that
     * were inserted.
     */
    public boolean refreshCalendarSpecificDayGroup(long groupId,
            Map<Long, HolidayEvent> events, String fromDate,
            boolean autoDelete) throws RemoteException,
            OperationApplicationException {
        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Uri groupUri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, groupId);
        boolean updateFlag = false;
        if (events != null && events.size() > 0) {
            List<SpecificDay> deletes = new ArrayList<SpecificDay>();
            List<SpecificDay> updates = new ArrayList<SpecificDay>();
            Cursor cursor = getRefreshCursor(groupId, fromDate, resolver);
            if (cursor != null) {
                SimpleDateFormat sdf = Utils.getUTCDateFormat();// 全天事件用的是UTC时间,注意时区问题
                while (cursor.moveToNext()) {
                    SpecificDay day = new SpecificDay(cursor);
                    long instanceId = Long.parseLong(day.getExternalId());
                    HolidayEvent event = events.remove(instanceId);
                    if (event == null) {
                        deletes.add(day);
                    } else {
                        // Formatted with the UTC format so the string matches what
                        // getSpecificDayValues(groupId, HolidayEvent) stored at insert time.
                        String dateStr = sdf.format(new Date(event.getStartUTC()));
                        if (!day.getDateStr().equals(dateStr)
                                || !day.getName().equals(event.getTitle())) {
                            day.setDateStr(dateStr);
                            day.setName(event.getTitle());
                            updates.add(day);
                        }
                    }
                }
                cursor.close();
            }
            setRefreshOperation(deletes, updates, operations);
            for (HolidayEvent event : events.values()) {
                operations.add(ContentProviderOperation
                        .newInsert(SpecificDaysColumns.CONTENT_URI)
                        .withValues(getSpecificDayValues(groupId, event))
                        .build());
            }
            updateFlag = (deletes.size() > 0 || updates.size() > 0 || events
                    .size() > 0);
        } else {
            // With no events, every row of the group dated fromDate or later is deleted and the
            // result counts as a change.
            String where = "groupid=" + groupId
                    + " AND " + "date>='" + fromDate
                    + "'";
            operations.add(ContentProviderOperation
                    .newDelete(SpecificDaysColumns.CONTENT_URI)
                    .withSelection(where, null).build());
            updateFlag = true;
        }
        if (updateFlag || autoDelete) {
            operations.add(ContentProviderOperation
                    .newUpdate(groupUri)
                    .withValue("updatedate",
                            System.currentTimeMillis()).build());
            resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", operations);

            if (updateFlag) {
                refreshGroupCache(getSpecificDayGroup(groupId));
                resolver.notifyChange(groupUri, null);
            }
        }
        return updateFlag;
    }

    /**
     * Diffs a group's rows from fromDate on against API holidays keyed by their item id string.
     * Null holidays returns false with no write. An empty map deletes each such row one by one.
     * Unlike the two calendar variants, the batch always runs and always bumps updatedate. Matched
     * keys are removed from the caller's map.
     */
    public boolean refreshApiSpecificDayGroup(long groupId, Map<String, GoogleApiHoliday> holidays,
            String fromDate) throws RemoteException, OperationApplicationException {
        if (holidays == null) {
            return false;
        }
        List<SpecificDay> deletes = new ArrayList<SpecificDay>();
        List<SpecificDay> updates = new ArrayList<SpecificDay>();

        ContentResolver resolver = mContext.getContentResolver();

        Cursor cursor = getRefreshCursor(groupId, fromDate, resolver);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SpecificDay day = new SpecificDay(cursor);
                GoogleApiHoliday holiday = holidays.remove(day.getExternalId());
                if (holiday == null) { // Need to delete from db
                    deletes.add(day);
                } else {// Need to update the db
                    // The holiday's date string is compared and stored as given, with no
                    // reformatting.
                    if (!day.getDateStr().equals(holiday.getDate()) || !day.getName().equals(holiday.getName())) {
                        day.setDateStr(holiday.getDate());
                        day.setName(holiday.getName());
                        updates.add(day);
                    }
                }
            }
            cursor.close();
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri uri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, groupId);
        // Here the updatedate bump goes first in the batch, before the deletes, updates and
        // inserts.
        ops.add(ContentProviderOperation.newUpdate(uri)
                .withValue("updatedate", System.currentTimeMillis()).build());
        setRefreshOperation(deletes, updates, ops);
        for (GoogleApiHoliday holiday : holidays.values()) {
            ops.add(ContentProviderOperation.newInsert(SpecificDaysColumns.CONTENT_URI)
                    .withValues(getSpecificDayValues(groupId, holiday)).build());
        }

        // Computed before the batch runs. After the diff loop, holidays holds only unmatched
        // entries, so its size counts the inserts.
        boolean bNeedUpdate = (deletes.size() > 0 || updates.size() > 0 || holidays.size() > 0);
        resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);
        if (bNeedUpdate) {
            refreshGroupCache(getSpecificDayGroup(groupId));
            resolver.notifyChange(uri, null);
        }
        return bNeedUpdate;
    }

    /**
     * Appends one delete per row id, then one update per row id that rewrites only date and name.
     * enabled, repeat and externalid stay as they are.
     */
    private void setRefreshOperation(List<SpecificDay> deletes,
            List<SpecificDay> updates, ArrayList<ContentProviderOperation> ops) {
        for (SpecificDay day : deletes) {
            ops.add(ContentProviderOperation.newDelete(
                    ContentUris.withAppendedId(SpecificDaysColumns.CONTENT_URI,
                            day.getId())).build());
        }
        for (SpecificDay day : updates) {
            ops.add(ContentProviderOperation
                    .newUpdate(
                            ContentUris.withAppendedId(
                                    SpecificDaysColumns.CONTENT_URI,
                                    day.getId()))
                    .withValue("date", day.getDateStr())
                    .withValue("name", day.getName()).build());
        }
    }

    /**
     * Rows of one group on or after fromDate. This is the set each refresh method diffs against,
     * so older rows are left alone.
     */
    private Cursor getRefreshCursor(long groupId, String fromDate, ContentResolver resolver) {
        String where = "groupid = " + groupId + " AND "
                + "date >= '" + fromDate + "'";
        return resolver.query(SpecificDaysColumns.CONTENT_URI, SpecificDaysColumns.QUERY_COLUMNS, where, null, null);
    }

    /**
     * Creates a type 3 group from calendar details, with the calendar id as externalid, then
     * inserts one day per instance. The group id is read from the URI the insert returned. With no
     * instances the cache is not refreshed, but the new group URI is still notified.
     */
    public void addSpecificDayGroup(CalendarInfo calendar, List<CalendarInstance> instances)
            throws RemoteException, OperationApplicationException{
        ContentResolver resolver = mContext.getContentResolver();

        ContentValues values = getSpecificDayGroupValues(
                calendar.getDisplayName(), calendar.getAccountName(),
                calendar.getOwnerAccount(),
                3, calendar.getId());

        Uri uri = resolver.insert(SpecificDayGroupsColumns.CONTENT_URI, values);
        if (instances != null && instances.size() > 0) {
            long groupId = ContentUris.parseId(uri);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (CalendarInstance instance : instances) {
                ops.add(ContentProviderOperation
                        .newInsert(SpecificDaysColumns.CONTENT_URI)
                        .withValues(getSpecificDayValues(groupId, instance))
                        .build());
            }
            resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);
            refreshGroupCache(getSpecificDayGroup(groupId));
        }
        resolver.notifyChange(uri, null);
    }

    /**
     * Same flow as the CalendarInstance overload, but the group gets type 0 and each day's date
     * comes from the event's UTC start.
     */
    public void addSpecificDayGroup(CalendarInfo calendar, Collection<HolidayEvent> extras)
            throws RemoteException, OperationApplicationException{
        ContentResolver resolver = mContext.getContentResolver();

        ContentValues values = getSpecificDayGroupValues(
                calendar.getDisplayName(), calendar.getAccountName(),
                calendar.getOwnerAccount(),
                0, calendar.getId());

        Uri uri = resolver.insert(SpecificDayGroupsColumns.CONTENT_URI, values);
        if (extras != null && extras.size() > 0) {
            long groupId = ContentUris.parseId(uri);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (HolidayEvent event : extras) {
                ops.add(ContentProviderOperation
                        .newInsert(SpecificDaysColumns.CONTENT_URI)
                        .withValues(getSpecificDayValues(groupId, event))
                        .build());
            }
            resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);
            refreshGroupCache(getSpecificDayGroup(groupId));
        }
        resolver.notifyChange(uri, null);
    }

    /**
     * Creates a type 1 group with externalid -1 and key1/key2 set from key and account, then
     * inserts every holiday in one batch. The cache is refreshed and the group notified even when
     * the collection is empty.
     */
    public void addSpecificDayGroup(String label, String key, String account,
            Collection<GoogleApiHoliday> googleApiHolidays) throws RemoteException,
            OperationApplicationException {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = getSpecificDayGroupValues(label, key, account,
                    1, -1);
        Uri uri = resolver.insert(SpecificDayGroupsColumns.CONTENT_URI, values);

        long groupId = ContentUris.parseId(uri);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (GoogleApiHoliday holiday : googleApiHolidays) {
            ops.add(ContentProviderOperation.newInsert(SpecificDaysColumns.CONTENT_URI)
                    .withValues(getSpecificDayValues(groupId, holiday)).build());
        }
        resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);
        refreshGroupCache(getSpecificDayGroup(groupId));
        resolver.notifyChange(uri, null);
    }

    /**
     * Inserts the group with its own updatedate, and its _id when that is not -1, together with
     * its days in one batch. The passed group object, not a re-read row, feeds the cache, so its
     * id must match the stored row for the cache and the notification to line up.
     */
    public void addSpecificDayGroup(SpecificDayGroup group, List<SpecificDay> days) throws RemoteException, OperationApplicationException {
        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(SpecificDayGroupsColumns.CONTENT_URI)
                .withValues(getSpecificDayGroupValues(group,group.getUpdateDate()))
                .build());
        if (days != null) {
            for (SpecificDay day : days) {
                ops.add(ContentProviderOperation.newInsert(SpecificDaysColumns.CONTENT_URI)
                        .withValues(getSpecificDayValues(day)).build());
            }
        }
        resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);
        refreshGroupCache(group);
        Uri uri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, group.getId());
        resolver.notifyChange(uri, null);
}

    /**
     * Inserts an empty type 2 group, the same type getPersionalSpecificDayGroups filters on, with
     * no keys. No cache refresh is needed because the group has no days yet.
     */
    public Uri addSpecificDayGroup(String label) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = resolver.insert(SpecificDayGroupsColumns.CONTENT_URI,
                getSpecificDayGroupValues(label, null, null, 2, -1));
        resolver.notifyChange(uri, null);

        return uri;
    }

    /**
     * The group is re-read after the insert so the cache uses its current show flag. doNotify lets
     * a batch of calls, such as the repeat pass, skip one notification per day.
     */
    public Uri addSpecificDay(SpecificDay specificDay, boolean doNotify) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = resolver.insert(SpecificDaysColumns.CONTENT_URI,
                getSpecificDayValues(specificDay));
        refreshGroupCache(getSpecificDayGroup(specificDay.getGroupId()));
        if (doNotify) {
            Uri groupUri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI,
                    specificDay.getGroupId());
            resolver.notifyChange(groupUri, null);
        }

        return uri;
    }

    /**
     * Writes every group column and keeps the group's own updatedate instead of stamping the
     * current time.
     */
    public int updateSpecificDayGroup(SpecificDayGroup group) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, group.getId());
        int result = resolver.update(uri,
                getSpecificDayGroupValues(group, group.getUpdateDate()), null, null);
        refreshGroupCache(group);
        resolver.notifyChange(uri, null);

        return result;
    }

    /**
     * Rewrites enabled, date and name of each day that has a row id. Days with id -1 are skipped,
     * and if none remain an empty batch runs. The return value sums the counts the provider
     * reports for the updates, and the cache and notification are touched only when that sum is
     * above 0.
     */
    public int updateSpecificDay(long groupId, boolean doNotify, SpecificDay... specificDays)
            throws RemoteException, OperationApplicationException {
        int result = 0;
        if (specificDays != null && specificDays.length != 0) {
            ContentResolver cr = mContext.getContentResolver();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (SpecificDay specificDay : specificDays) {
                if (specificDay.getId() != -1) {
                    ContentValues values = new ContentValues();
                    values.put("enabled", specificDay.isEnabled());
                    values.put("date", specificDay.getDateStr());
                    values.put("name", specificDay.getName());
                    ops.add(ContentProviderOperation.newUpdate(
                            ContentUris.withAppendedId(SpecificDaysColumns.CONTENT_URI, specificDay.getId()))
                            .withValues(values).build());
                }
            }
            ContentProviderResult[] results = cr.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);
            for (ContentProviderResult resultItem : results) {
                result += resultItem.count.intValue();
            }
            if (result > 0) {
                refreshGroupCache(getSpecificDayGroup(groupId));
                if (doNotify) {
                    Uri uri = ContentUris.withAppendedId(SpecificDaysColumns.CONTENT_URI,
                            groupId);
                    cr.notifyChange(uri, null);
                }
            }
        }
        return result;
    }

    /**
     * All groups, highest ordernum first and then by ascending id. A null cursor gives null rather
     * than an empty list, so callers must handle both.
     */
    public List<SpecificDayGroup> getSpecificDayGroups() {
        List<SpecificDayGroup> result = null;
        Cursor cursor = mContext.getContentResolver().query(
                SpecificDayGroupsColumns.CONTENT_URI,
                SpecificDayGroupsColumns.QUERY_COLUMNS, null, null,
                "ordernum DESC, _id ASC");

        if (cursor != null) {
            result = new ArrayList<SpecificDayGroup>();
            while (cursor.moveToNext()) {
                SpecificDayGroup group = new SpecificDayGroup(cursor);
                result.add(group);
            }
            cursor.close();
        }

        return result;
    }

    public List<SpecificDayGroup> getPersionalSpecificDayGroups() {
        List<SpecificDayGroup> result = null;
        Cursor cursor = mContext.getContentResolver().query(
                SpecificDayGroupsColumns.CONTENT_URI,
                SpecificDayGroupsColumns.QUERY_COLUMNS, "type=2", null,
                "ordernum DESC, _id ASC");

        if (cursor != null) {
            result = new ArrayList<SpecificDayGroup>();
            while (cursor.moveToNext()) {
                SpecificDayGroup group = new SpecificDayGroup(cursor);
                result.add(group);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Returns null when no row has that id; refreshGroupCache then does nothing.
     */
    public SpecificDayGroup getSpecificDayGroup(long groupId) {
        SpecificDayGroup result = null;

        String selection = "_id=" + groupId;
        Cursor cursor = mContext.getContentResolver().query(
                SpecificDayGroupsColumns.CONTENT_URI,
                SpecificDayGroupsColumns.QUERY_COLUMNS, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new SpecificDayGroup(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Every day of the group with no date filter, so it includes past rows.
     */
    public List<SpecificDay> getSpecificDays(long groupId) {
        List<SpecificDay> result = null;

        String selection = "groupid=" + groupId;
        Cursor cursor = mContext.getContentResolver().query(
                SpecificDaysColumns.CONTENT_URI,
                SpecificDaysColumns.QUERY_COLUMNS, selection, null, null);

        if (cursor != null) {
            result = new ArrayList<SpecificDay>();
            while (cursor.moveToNext()) {
                SpecificDay group = new SpecificDay(cursor);
                result.add(group);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Counts the group's days from today on through the same filter that deleteSpecificDays(long)
     * and enableSpecificDays use.
     */
    public int getAvailableSpecificDaysCount(long groupId) {
        int result = 0;

        String selection = getAvailableSpecificDaysWhereStr(groupId);
        Cursor cursor = mContext.getContentResolver().query(
                SpecificDaysColumns.CONTENT_URI,
                new String[] { "count(*)" }, selection, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * For each id, queues deletion of the group's days before the group row itself, all in one
     * batch. The cache entries are removed directly instead of re-queried, and the notification
     * goes to the base groups URI because several groups may change.
     */
    public void deleteSpecificDayGroup(Long[] groupIds) throws RemoteException, OperationApplicationException {
        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (long groupId : groupIds) {
            ops.add(ContentProviderOperation
                    .newDelete(SpecificDaysColumns.CONTENT_URI)
                    .withSelection("groupid=" + groupId, null)
                    .build());

            ops.add(ContentProviderOperation
                    .newDelete(SpecificDayGroupsColumns.CONTENT_URI)
                    .withSelection("_id=" + groupId, null)
                    .build());
        }
        resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);
        removeGroupCache(groupIds);
        resolver.notifyChange(SpecificDayGroupsColumns.CONTENT_URI, null);
    }

    /**
     * With no ids nothing is written and no notification is sent.
     */
    public void deleteSpecificDays(long groupId, Long... specificDayIds) throws RemoteException, OperationApplicationException{
        if (specificDayIds == null || specificDayIds.length == 0) {
            return ;
        }

        ContentResolver resolver = mContext.getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (long specificDayId : specificDayIds) {
            ops.add(ContentProviderOperation
                    .newDelete(
                            ContentUris.withAppendedId(SpecificDaysColumns.CONTENT_URI,
                                    specificDayId)).build());
        }

        resolver.applyBatch("com.fentavo.acplus.SpecificDayProvider", ops);
        refreshGroupCache(getSpecificDayGroup(groupId));
        Uri uri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, groupId);
        resolver.notifyChange(uri, null);
    }

    /**
     * Deletes the group's rows whose date string equals date exactly; the cache and notification
     * follow only if a row was removed.
     */
    public int deleteSpecificDays(long groupId, String date, boolean doNotify) {
        ContentResolver resolver = mContext.getContentResolver();

        String where = "groupid = " + groupId
                + " AND " + "date = '" + date + "'";
        int result = resolver.delete(SpecificDaysColumns.CONTENT_URI, where, null);

        if (result > 0) {
            refreshGroupCache(getSpecificDayGroup(groupId));
            if (doNotify) {
                Uri uri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, groupId);
                resolver.notifyChange(uri, null);
            }
        }

        return result;
    }

    /**
     * Only days from today on are removed; past rows stay for the cache window and
     * deleteExpiredSpecificDays.
     */
    public int deleteSpecificDays(long groupId) {
        ContentResolver resolver = mContext.getContentResolver();

        String where = getAvailableSpecificDaysWhereStr(groupId);
        int result = resolver.delete(SpecificDaysColumns.CONTENT_URI,where, null);
        if (result > 0) {
            refreshGroupCache(getSpecificDayGroup(groupId));
            Uri uri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, groupId);
            resolver.notifyChange(uri, null);
        }
        return result;
    }

    /**
     * Sets enabled on the group's days from today on only; past days keep their flag.
     */
    public void enableSpecificDays(long groupId, boolean enable) {
        ContentValues values = new ContentValues();
        values.put("enabled", enable);

        ContentResolver resolver = mContext.getContentResolver();
        int result = resolver.update(SpecificDaysColumns.CONTENT_URI, values,
                getAvailableSpecificDaysWhereStr(groupId), null);

        if (result > 0) {
            refreshGroupCache(getSpecificDayGroup(groupId));
            Uri uri = ContentUris.withAppendedId(SpecificDayGroupsColumns.CONTENT_URI, groupId);
            resolver.notifyChange(uri, null);
        }
    }

    /**
     * Today is formatted at call time, so the same groupId gives a different filter after
     * midnight.
     */
    public String getAvailableSpecificDaysWhereStr(long groupId) {
        return "groupid = " + groupId + " AND "
                + "date >= '"
                + Utils.getDateFormat().format(new Date()) + "'";
    }

    /**
     * Rows from holiday events start enabled and non-repeating, and store the event id as a
     * decimal string so refreshCalendarSpecificDayGroup can parse it back with Long.parseLong.
     */
    private ContentValues getSpecificDayValues(long groupId,
            HolidayEvent extra) {
        ContentValues values = new ContentValues();

        String dateStr = Utils.getUTCDateFormat().format(new Date(extra.getStartUTC()));// 全天事件都是UTC
        values.put("enabled", 1);
        values.put("date", dateStr);
        values.put("repeat", 0);
        values.put("name", extra.getTitle());
        values.put("groupid", groupId);
        values.put("externalid", Long.toString(extra.getID()));

        return values;
    }

    private ContentValues getSpecificDayValues(long groupId,
            CalendarInstance instance) {
        ContentValues values = new ContentValues();

        // Local format, in contrast to the UTC format used for holiday events.
        SimpleDateFormat sdf = Utils.getDateFormat();
        String dateStr = sdf.format(new Date(instance.getBegin()));
        values.put("enabled", 1);
        values.put("date", dateStr);
        values.put("repeat", 0);
        values.put("name", instance.getTitle());
        values.put("groupid", groupId);
        values.put("externalid", Long.toString(instance.getInstanceID()));

        return values;
    }

    /**
     * Id -1 leaves out _id so the provider assigns one; any other id is written explicitly, as
     * restore and group import need. Booleans are stored as 1 or 0.
     */
    private ContentValues getSpecificDayValues(SpecificDay specificDay) {
        ContentValues result = new ContentValues();
        if (specificDay.getId() != -1) {
            result.put("_id", specificDay.getId());
        }
        result.put("enabled", specificDay.isEnabled() ? 1
                : 0);
        result.put("date", specificDay.getDateStr());
        result.put("repeat", specificDay.isRepeat() ? 1 : 0);
        result.put("name", specificDay.getName());
        result.put("groupid", specificDay.getGroupId());
        result.put("externalid", specificDay.getExternalId());

        return result;
    }

    /**
     * externalid is the holiday's item id, the key refreshApiSpecificDayGroup later looks rows up
     * by.
     */
    private ContentValues getSpecificDayValues(long groupId, GoogleApiHoliday holiday) {
        ContentValues values = new ContentValues();
        values.put("enabled", 1);
        values.put("date", holiday.getDate());
        values.put("repeat", 0);
        values.put("name", holiday.getName());
        values.put("groupid", groupId);
        values.put("externalid", holiday.getItemid());

        return values;
    }

    /**
     * New groups start with ordernum 0, enabled and shown, stamped with the current time. Null
     * keys are left out of the values rather than written.
     */
    private ContentValues getSpecificDayGroupValues(String label, String key1, String key2, int type,
            long externalId) {
        ContentValues values = new ContentValues();
        if (key1 != null) {
            values.put("key1", key1);
        }
        if (key2 != null) {
            values.put("key2", key2);
        }

        values.put("type", type);
        values.put("label", label);
        values.put("ordernum", 0);
        values.put("enabled", 1);
        values.put("show", 1);
        values.put("updatedate", System.currentTimeMillis());
        values.put("externalid", externalId);

        return values;
    }

    /**
     * The caller chooses updateDate, which lets restore and update paths keep a stored timestamp
     * instead of the current time.
     */
    private ContentValues getSpecificDayGroupValues(SpecificDayGroup group,long updateDate) {
        ContentValues values = new ContentValues();
        if (group.getId() != -1) {
            values.put("_id", group.getId());
        }
        values.put("type", group.getType());
        values.put("label", group.getLabel());
        values.put("ordernum", group.getOrderNum());
        values.put("enabled", group.isEnabled() ? 1 : 0);
        values.put("show", group.isShow() ? 1 : 0);
        values.put("updatedate", updateDate);
        values.put("externalid", group.getExternalId());
        values.put("key1", group.getKey1());
        values.put("key2", group.getKey2());

        return values;
    }

    /**
     * A null group, as from a failed getSpecificDayGroup lookup, leaves the cache untouched.
     */
    private void refreshGroupCache(SpecificDayGroup group) {
        if (group == null) {
            return;
        }
        refreshGroupCache(new SpecificDayGroup[] { group });
    }

    /**
     * When the daily refresh is due, one full pass replaces the per-group update. Otherwise only
     * the given groups are reloaded into the live maps, which is safe because this branch runs
     * only after a full rebuild has set refreshTime and so both cache fields exist.
     */
    private void refreshGroupCache(SpecificDayGroup[] groups) {
        if (groups == null || groups.length == 0) {
            return;
        }

        synchronized (LOCK_OBJECT) {
            // The repeat pass is followed by a full rebuild, so calls made from it skip the cache.
            if (repeatRefreshing) {
                // Without this guard, the updateSpecificDay and addSpecificDay calls made by
                // refreshRepeatSpecificDays would land here again before refreshTime moves forward
                // and start the repeat pass again on the same thread.
                return;
            }
            long currentTime = System.currentTimeMillis();
            if (currentTime >= refreshTime) {
                refreshRepeatSpecificDays();
                refreshSpecificDayCacheImpl();
                refreshTime = calculateNextRefreshTime(currentTime);
            } else {
                for (SpecificDayGroup group : groups) {
                    refreshSpecificDayCacheImpl(group, specificDayCache,
                            showSpecificDayGroupCache);
                }
            }
        }
    }

    /**
     * Reads both volatile fields once into locals, and tolerates caches that have never been
     * built.
     */
    private void removeGroupCache(Long[] groupIds) {
        synchronized (LOCK_OBJECT) {
            Map<Long, Map<String, SpecificDay>> sdCache = specificDayCache;
            Set<Long> sdShowCache = showSpecificDayGroupCache;
            for (long groupId : groupIds) {
                if (sdCache != null) {
                    sdCache.remove(groupId);
                }
                if (sdShowCache != null) {
                    sdShowCache.remove(groupId);
                }
            }
        }
    }

    /**
     * Builds fresh concurrent maps off to the side and publishes them with two volatile writes. A
     * reader outside the lock then sees either the old or the new map for each field, never one
     * that is half filled.
     */
    private void refreshSpecificDayCacheImpl() {
        ConcurrentHashMap<Long, Map<String, SpecificDay>> sd = new ConcurrentHashMap<Long, Map<String, SpecificDay>>();
        Set<Long> sdg = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        for (SpecificDayGroup group : getSpecificDayGroups()) {
            refreshSpecificDayCacheImpl(group, sd, sdg);
        }

        specificDayCache = sd;
        showSpecificDayGroupCache = sdg;
    }

    /**
     * Days are keyed by date string, so two rows of one group on the same date leave only the one
     * the cursor returned last. A group whose show flag is cleared is removed from the shown set.
     */
    private void refreshSpecificDayCacheImpl(SpecificDayGroup group,
            Map<Long, Map<String, SpecificDay>> sd, Set<Long> sdg) {
        Map<String, SpecificDay> specificDays = new HashMap<String, SpecificDay>();

        List<SpecificDay> sds = getCacheSpecificDays(group.getId());
        if (sds != null) {
            for (SpecificDay s : sds) {
                specificDays.put(s.getDateStr(), s);
            }
        }

        if (group.isShow()) {
            sdg.add(group.getId());
        } else {
            sdg.remove(group.getId());
        }

        sd.put(group.getId(), specificDays);
    }

    /**
     * Loads only rows dated within the last 364 days or later, which bounds the cache size.
     */
    private List<SpecificDay> getCacheSpecificDays(long groupId) {
        List<SpecificDay> result = null;

        ContentResolver resolver = mContext.getContentResolver();

        // 364 days ago.
        String startDate = Utils.getDateFormat().format(
                new Date(System.currentTimeMillis() - 364L * 24L * 60L * 60L
                        * 1000L));

        String selection = "groupid = " + groupId
                + " AND " + "date >= '" + startDate
                + "'";
        Cursor cursor = resolver.query(SpecificDaysColumns.CONTENT_URI,
                SpecificDaysColumns.QUERY_COLUMNS, selection, null, null);

        if (cursor != null) {
            result = new ArrayList<SpecificDay>();
            while (cursor.moveToNext()) {
                result.add(new SpecificDay(cursor));
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Each enabled repeating day dated before today is disabled and replaced by a copy with the
     * same name, moved forward by whole years. Each affected group is then broadcast once.
     */
    private void refreshRepeatSpecificDays() {
        SimpleDateFormat sdf = Utils.getDateFormat();
        Calendar today = Utils.getToday();

        ContentResolver resolver = mContext.getContentResolver();

        String todayStr = sdf.format(today.getTime());
        String selection = "repeat = 1 AND "
                + "date < '" + todayStr + "' AND "
                + "enabled = 1";

        Cursor cursor = resolver.query(SpecificDaysColumns.CONTENT_URI,
                SpecificDaysColumns.QUERY_COLUMNS, selection, null, null);
        if (cursor != null) {
            try {
                repeatRefreshing = true;
                long todayInMillis = today.getTimeInMillis();
                Set<Long> needUpdateGroupIds = new HashSet<Long>();
                while (cursor.moveToNext()) {
                    SpecificDay specificDay = new SpecificDay(cursor);
                    Date sdDate = null;
                    try {
                        Calendar cal = Calendar.getInstance();
                        sdDate = sdf.parse(specificDay.getDateStr());
                        cal.setTimeInMillis(sdDate.getTime());

                        // Example: a day dated two years and one month before today moves forward
                        // a year three times and ends up eleven months ahead.
                        if (cal.getTimeInMillis() < todayInMillis) {
                            do {
                                cal.add(Calendar.YEAR, 1);
                            } while (cal.getTimeInMillis() < todayInMillis);
                        }
                        // The old row is kept but disabled, so the query above will not pick it up
                        // again on the next pass.
                        specificDay.setEnabled(false);
                        updateSpecificDay(specificDay.getGroupId(), false,
                                specificDay);

                        specificDay = new SpecificDay(specificDay.getName(),
                                sdf.format(cal.getTime()), true,
                                specificDay.getGroupId());
                        addSpecificDay(specificDay, false);

                        needUpdateGroupIds.add(specificDay.getGroupId());
                    } catch (Exception e) {

                    }
                }
                // The set gives each group id once, so a group with several rolled days is
                // broadcast a single time.
                if (needUpdateGroupIds.size() > 0) {
                    int i = 0;
                    long[] ids = new long[needUpdateGroupIds.size()];
                    for (Long groupId : needUpdateGroupIds) {
                        ids[i++] = groupId;
                    }
                    new SpecificDayUtils(mContext).broadcastRefreshIntent(ids);
                }
            } finally {
                // Cleared in finally so a failure does not leave later cache refreshes blocked by
                // the guard in refreshGroupCache.
                repeatRefreshing = false;
                cursor.close();
            }
        }
    }

    /**
     * Returns the next local midnight. Example: 15:30 on one day gives 00:00:00.000 of the
     * following day, so the cache expires once per calendar day.
     */
    private long calculateNextRefreshTime(long currentTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        cal.add(Calendar.DATE, 1);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTimeInMillis();
    }

    /**
     * forceRefresh reloads the cache without the repeat pass unless the daily refresh is also due,
     * and either path resets the next-midnight deadline.
     */
    void refreshCache(boolean forceRefresh) {
        synchronized (LOCK_OBJECT) {
            long currentTime = System.currentTimeMillis();
            if (currentTime >= refreshTime || forceRefresh) {
                if (currentTime >= refreshTime) {
                    refreshRepeatSpecificDays();
                }
                refreshSpecificDayCacheImpl();
                refreshTime = calculateNextRefreshTime(currentTime);
            }
        }
    }

    /**
     * The refreshCache call guarantees the cache has been built before it is read. A date with no
     * cached row, or one outside the 364-day window, counts as not enabled.
     */
    boolean isEnableSpecificDay(long groupId, String dateStr) {
        refreshCache(false);

        Map<String, SpecificDay> map = specificDayCache.get(groupId);
        return (map != null && map.containsKey(dateStr) && map.get(dateStr)
                .isEnabled());
    }

    /**
     * True when any shown group has an enabled day on dateStr; hidden groups are ignored even if
     * their days are enabled.
     */
    boolean isShowSpecificDay(String dateStr) {
        refreshCache(false);

        for (Long groupId : showSpecificDayGroupCache) {
            Map<String, SpecificDay> temp = specificDayCache.get(groupId);
            if (temp != null && temp.containsKey(dateStr)
                    && temp.get(dateStr).isEnabled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Queries the database directly, not the cache, for the earliest enabled day on or after base.
     * Null or empty groupIds searches all groups; otherwise groupIds {3, 7} gives "groupid IN (3,
     * 7) AND date>='…' AND enabled=1". Returns null when nothing matches.
     */
    SpecificDay getNextSpecificDay(Calendar base, Set<Long> groupIds) {
        StringBuilder sb = new StringBuilder();
        if (groupIds != null && groupIds.size() > 0) {
            sb.append("groupid");
            sb.append(" IN (");
            boolean first = true;
            for (Long id : groupIds) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
                sb.append(id.longValue());
            }
            sb.append(")");

            sb.append(" AND ");
        }
        sb.append("date");
        sb.append(">='");
        sb.append(Utils.getDateFormat().format(base.getTime()));
        sb.append("'");
        sb.append(" AND ");
        sb.append("enabled");
        sb.append("=1");

        SpecificDay result = null;

        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(SpecificDaysColumns.CONTENT_URI,
                SpecificDaysColumns.QUERY_COLUMNS, sb.toString(), null,
                "date ASC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new SpecificDay(cursor);
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Deletes rows dated more than a year before now. The cache window starts 364 days back, so
     * the removed rows are already outside the cache, which is why no refresh or notification
     * follows.
     */
    void deleteExpiredSpecificDays() {
        ContentResolver resolver = mContext.getContentResolver();

        Calendar temp = Calendar.getInstance();
        temp.add(Calendar.YEAR, -1);

        String date = Utils.getDateFormat().format(temp.getTime());

        String where = "date < '" + date + "'";
        resolver.delete(SpecificDaysColumns.CONTENT_URI, where, null);
    }

    /**
     * Joins the names of enabled days on dateStr across shown groups, separated by the
     * R.string.concat resource, with blank names shown as "?". The order follows the iteration of
     * the shown-group set, which is backed by a ConcurrentHashMap and not sorted. No match gives
     * an empty string.
     */
    String getSpecificDaySummary(String dateStr) {
        refreshCache(false);

        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (Long groupId : showSpecificDayGroupCache) {
            Map<String, SpecificDay> sds = specificDayCache.get(groupId);
            if (sds == null) {
                continue;
            }

            SpecificDay sd = sds.get(dateStr);
            if (sd == null || !sd.isEnabled()) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                String cat = mContext.getString(R.string.concat);
                sb.append(cat);
            }

            String name = sd.getName();
            if (name == null || name.trim().length() == 0) {
                name = "?";
            }
            sb.append(name);
        }

        return sb.toString();
    }
}
