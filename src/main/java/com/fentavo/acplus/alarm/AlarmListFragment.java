/*
 * Shows alarms in a swipeable list: either every top-level alarm, or the instances of one alarm
 * when a parent item is set, with separate adapters and view holders for each case. Preference
 * listeners and two content observers ask for a reload; while the fragment is paused they only set
 * flags, and onResume performs one reload that restarts the view if any pending change asked for
 * that. Swipe deletion first copies the alarm's instances, settings and repeat or filter rows into
 * fields that also survive state saving, and restoreDeletedItem writes them back on a background
 * task. refreshTimeline turns enabled instances, repeat rules and calendar events into time nodes
 * for the coming seven days.
 */
package com.fentavo.acplus.alarm;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.InstanceListActivity;
import com.fentavo.acplus.ItemBase;
import com.fentavo.acplus.R;
import com.fentavo.acplus.SwipeableListFragment;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.calendar.CalendarInstance;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.calendar.ReminderInfo;
import com.fentavo.acplus.specifiyday.SpecificDayGroupsColumns;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.TextTime;
import com.fentavo.acplus.widget.TimelineView;
import com.fentavo.acplus.widget.swipeablelistview.SwipeableListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Fragment that shows a list of alarms.
 * Also used to show a list of alarm instances when a parent alarm is set.
 */
public class AlarmListFragment extends SwipeableListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Bundle keys for the pending undo data; onSaveInstanceState writes them and onCreateView
     * reads them back, so an undo still works after the fragment is recreated.
     */
    private static final String KEY_DELETED_REPEAT_SETTINGS = "deletedRepeatSettings";
    private static final String KEY_DELETED_ALARM_SETTINGS = "deletedAlarmSettings";
    private static final String KEY_DELETED_INSTANCES = "deletedInstances";
    private static final String KEY_DELETED_FILTER_SETTINGS = "deletedFilterSettings";

    // Temp variables to help with deleting/undeleting
    private RepeatSettings mDeleteRepeatSettings;
    /**
     * Rows captured by deleteItemWithUndo for undo. A null list means nothing of that kind was
     * captured, and initDeletedItems resets all four fields before each delete and after each
     * restore.
     */
    private List<AlarmSettings> mDeleteAlarmSettings;
    private List<AlarmInstance> mDeleteInstances;
    private List<FilterSettings> mDeleteFilterSettings;

    // Whether the fragment is paused; changes are then applied on resume.
    private boolean mPaused = true;

    // Whether the list needs to be reloaded on resume.
    private boolean mUpdateOnResume = false;

    // Whether the reload on resume should restart the view.
    private boolean mRestart = false;

    /**
     * Built without a Looper argument, so it posts to the thread that creates the fragment; both
     * content observers receive it, so their onChange runs on that thread and may touch views.
     */
    private Handler mHandler = new Handler();

    /**
     * Dismissed and set to null in onPause, so no popup stays attached to a paused screen.
     */
    private ListPopupWindow mAddPopup;

    @Override
    public void onCreate(Bundle savedState) {
        // The observed URI is the whole alarm table at top level, or that one alarm's URI when a
        // parent item is set, so an instance list only reacts to changes at or under its parent.
        super.onCreate(savedState);
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        AlarmPreferences.getSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        Uri uri = Alarm.CONTENT_URI;
        if (getParentItem() != null) {
            uri = ContentUris.withAppendedId(uri, getParentItem().id);
        }

        // The fragment listens to both the alarm and the general preferences;
        // onSharedPreferenceChanged tells the keys apart.
        GeneralPreferences.getSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        // notifyForDescendants is true, so changes to any URI below the chosen one also reach
        // mAlarmObserver.
        getActivity().getContentResolver().registerContentObserver(uri, true, mAlarmObserver);
        // Changes to specific-day groups also reload the list, through mSPDObserver.
        getActivity().getContentResolver().registerContentObserver(SpecificDayGroupsColumns.CONTENT_URI, true, mSPDObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Restored here, before the superclass builds the view, so an undo offered before
        // recreation still has the rows to write back.
        if (savedState != null) {
            mDeleteRepeatSettings = savedState.getParcelable(KEY_DELETED_REPEAT_SETTINGS);
            mDeleteAlarmSettings = savedState.getParcelableArrayList(KEY_DELETED_ALARM_SETTINGS);
            mDeleteInstances = savedState.getParcelableArrayList(KEY_DELETED_INSTANCES);
            mDeleteFilterSettings = savedState.getParcelableArrayList(KEY_DELETED_FILTER_SETTINGS);
        }

        return super.onCreateView(inflater, container, savedState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies a change that arrived while the fragment was paused. Both flags are reset
        // afterwards so the next pause starts clean, and mRestart selects whether the reload
        // restarts the view.
        if (mUpdateOnResume) {
            // check is there is need to restart
            forceReload(mRestart);
            mUpdateOnResume = false;
            mRestart = false;
        }

        // Cleared only after the deferred reload, so callbacks that arrive during onResume still
        // take the deferred path.
        mPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, observers and preference changes only set mUpdateOnResume instead of
        // reloading a hidden list.
        mPaused = true;
        if (mAddPopup != null) {
            mAddPopup.dismiss();
            mAddPopup = null;
        }
        // When the activity is finishing, the preference listeners are removed already at pause;
        // onDestroy removes them as well, together with the content observers.
        if (getActivity().isFinishing()) {
            AlarmPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
            GeneralPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Only non-null fields are written, so a missing key on restore leaves the field null,
        // which means nothing captured.
        if (mDeleteRepeatSettings != null) {
            savedState.putParcelable(KEY_DELETED_REPEAT_SETTINGS, mDeleteRepeatSettings);
        }
        if (mDeleteAlarmSettings != null) {
            // Each list is copied into an ArrayList because putParcelableArrayList takes an
            // ArrayList while the fields are declared as List.
            savedState.putParcelableArrayList(KEY_DELETED_ALARM_SETTINGS,
                    new ArrayList<AlarmSettings>(mDeleteAlarmSettings));
        }
        if (mDeleteInstances != null) {
            savedState.putParcelableArrayList(KEY_DELETED_INSTANCES, new ArrayList<AlarmInstance>(mDeleteInstances));
        }
        if (mDeleteFilterSettings != null) {
            savedState.putParcelableArrayList(KEY_DELETED_FILTER_SETTINGS, new ArrayList<FilterSettings>(mDeleteFilterSettings));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the observers registered in onCreate; both stay active while the fragment is
        // paused so changes can be deferred.
        getActivity().getContentResolver().unregisterContentObserver(mAlarmObserver);
        getActivity().getContentResolver().unregisterContentObserver(mSPDObserver);
        AlarmPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        GeneralPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The calendar-view switch is offered only on the top-level list.
        if (getParentItem() == null) {
            MenuItem item = menu.add(Menu.NONE, R.id.show_as_calendar, Menu.NONE, R.string.menu_show_as_calendar);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // On Jelly Bean or later the action icon is a LayerDrawable that Utils.setTodayIcon
            // updates; any exception, such as a ClassCastException if the theme drawable is not a
            // LayerDrawable, falls back to the static calendar icon.
            if (Utils.isJellyBeanOrLater()) {
                try {
                    LayerDrawable icon = (LayerDrawable) getActivity().getResources().getDrawable(
                            mActivityTheme.getResTheme().getActionTodayDrawableId());
                    Utils.setTodayIcon(icon, getActivity());
                    item.setIcon(icon);
                } catch (Exception e) {
                    item.setIcon(mActivityTheme.getResTheme().getActionViewAsCalendarDrawableId());
                }
            } else {
                item.setIcon(mActivityTheme.getResTheme().getActionViewAsCalendarDrawableId());
            }
        }

        // Add-alarm is offered at top level and inside ordinary groups; a calendar group instead
        // gets refresh and add-event, since its instances come from calendar events.
        if (getParentItem() == null || !((Alarm) getParentItem()).isCalendarGroup()) {
            MenuItem item = menu.add(Menu.NONE, R.id.add_alarm, Menu.NONE, R.string.menu_add_alarm);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(mActivityTheme.getResTheme().getActionAddAlarmDrawableId());
            // Only at top level does the add item get an AddAlarmActionProvider, which makes
            // onOptionsItemSelected hand that case to the superclass.
            if (getParentItem() == null) {
                item.setActionProvider(new AddAlarmActionProvider(getActivity(), getFragmentManager(), mActivityTheme.getResTheme()));
            }
        } else {
            MenuItem item = menu.add(Menu.NONE, R.id.action_refresh, Menu.NONE, R.string.menu_refresh);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(mActivityTheme.getResTheme().getActionRefreshDrawableId());

            MenuItem addItem = menu.add(Menu.NONE, R.id.add_event, Menu.NONE, R.string.menu_add_event);
            addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            addItem.setIcon(mActivityTheme.getResTheme().getActionAddEventDrawableId());
        }
    }

    /**
     * Dispatches by item id. Add-alarm has two meanings: at top level it goes to the superclass,
     * and inside a group it adds an instance to the parent alarm.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection.
        if (menuItem.getItemId() == R.id.show_as_calendar) {
            ((AllInOneActivity) getActivity()).switchAlarmFragment(AllInOneActivity.ALARM_CALENDAR, System.currentTimeMillis());
            return true;
        }

        // Must come before the next check, which would otherwise cast a null parent item to Alarm.
        if (menuItem.getItemId() == R.id.add_alarm && getParentItem() == null) {
            return super.onOptionsItemSelected(menuItem);
        }

        if (menuItem.getItemId() == R.id.add_alarm) {
            Context context = getActivity();
            // A positive limit caps the number of instances in a group; zero or a negative value
            // means no cap. With a limit of 5 and 5 items listed, the info dialog is shown and
            // nothing is added.
            int maxAlarmCount = VersionUtils.getAppFeatures(context).getMaxInstanceNum();
            if (maxAlarmCount > 0 && getItemCount() >= maxAlarmCount) {
                InfoDialogFragment.showInfo(context, getFragmentManager(), "max_alarm_instance", context.getString(R.string.title_info),
                        0, null);
                return true;
            }

            AlarmUtils.addAlarm(getActivity(), (Alarm) getParentItem());
            return true;
        }

        // Refresh re-reads the calendar group's events only after the user confirms.
        if (menuItem.getItemId() == R.id.action_refresh) {
            AlarmUtils.refreshCalendarWithConfirmation(getActivity(), (Alarm) getParentItem());
            return true;
        }

        if (menuItem.getItemId() == R.id.add_event) {
            AlarmUtils.startAddEventActivity(getActivity(), (Alarm) getParentItem(), null);
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Calendar groups delete their events through AlarmUtils with a confirmation; every other case
     * uses the superclass's delete with undo.
     */
    @Override
    protected void deleteSelectedItemWithConfirmation() {
        if (getParentItem() != null && ((Alarm) getParentItem()).isCalendarGroup()) {
            long[] itemIds = getSelectIDs();
            // A null or empty selection returns before any dialog is shown.
            if (itemIds == null || itemIds.length == 0) {
                return;
            }

            // The first callback ends action mode and shows a progress dialog, the second ends
            // action mode and dismisses it; the ids are the selected instance ids.
            AlarmUtils.deleteEventWithConfirmation(getActivity(), (Alarm) getParentItem(), new Runnable() {
                @Override
                public void run() {
                    finishActionMode();
                    showProgressDialog();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    finishActionMode();
                    dismissProgressDialog();
                }
            }, itemIds);

            return;
        }

        super.deleteSelectedItemWithConfirmation();
    }

    @Override
    protected void deleteItemBySwipe(ItemBase item) {
        if (getParentItem() != null && ((Alarm) getParentItem()).isCalendarGroup()) {
            AlarmUtils.deleteEventWithConfirmation(getActivity(), (Alarm) getParentItem(), (AlarmInstance) item, new Runnable() {
                @Override
                public void run() {
                    showProgressDialog();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();

                    // The reload runs once the delete callback is done, or is deferred to onResume
                    // while paused; any pending restart request is kept.
                    if (mPaused) {
                        mUpdateOnResume = true;
                        mRestart = mRestart;
                    } else {
                        forceReload(false);
                    }
                }
            });

            return;
        }

        super.deleteItemBySwipe(item);
    }

    @Override
    protected void deleteSelectedItems(ItemBase parentItem, long[] itemIds) {
        // At top level the ids are alarm groups; inside a parent they are instance ids of that
        // parent.
        if (parentItem == null) {
            AlarmUtils.asyncDeleteAlarmGroups(getActivity(), true, itemIds);
        } else {
            AlarmUtils.asyncDeleteAlarmInstances(getActivity(), parentItem.id, itemIds);
        }
    }

    /**
     * Builds time nodes for the next seven days, keyed by Date so the same moment from several
     * alarms merges into one node. A node is marked repeating if any contributor repeats, and a
     * one-off contribution never clears that mark.
     */
    @Override
    protected TreeMap<Date, TimelineView.TimeNode> refreshTimeline() {
        TreeMap<Date, TimelineView.TimeNode> timeNodes = new TreeMap<Date, TimelineView.TimeNode>();
        ContentResolver resolver = getActivity().getContentResolver();
        List<Alarm> alarms = null;

        // At top level every enabled alarm counts; inside a parent only the parent, and only while
        // it is enabled, so a disabled parent yields an empty map.
        if (getParentItem() == null) {
            alarms = Alarm.getAlarms(resolver, "enabled=1", null, null);
        } else {
            alarms = new ArrayList<Alarm>();
            Alarm parentAlarm = (Alarm) getParentItem();
            if (parentAlarm.enabled) {
                alarms.add(parentAlarm);
            }
        }

        // startCal is now and endCal is seven days later; for example, now Monday 09:00 gives a
        // window ending the next Monday at 09:00.
        Calendar endCal = Calendar.getInstance();
        Calendar startCal = (Calendar) endCal.clone();
        endCal.add(Calendar.DAY_OF_MONTH, 7);

        for (Alarm alarm : alarms) {
            // Only enabled instances are read, so an alarm whose instances are all disabled adds
            // nothing.
            List<AlarmInstance> insts = AlarmInstance.getInstances(resolver,
                    "alarm_id=" + alarm.id + " AND enabled=1");
            if (insts.size() == 0) {
                continue;
            }

            if (alarm.isCalendarGroup()) {
                // Keyed by event id, so each event is queried once; if two instances share an
                // event id, the later one in the list wins.
                Map<Long, AlarmInstance> insMap = new HashMap<Long, AlarmInstance>();

                for (AlarmInstance inst : insts) {
                    insMap.put(inst.eventId, inst);
                }

                // The map keys are copied into a plain array because queryEventInstance takes
                // long[].
                long[] eIDs = new long[insMap.size()];
                int i = 0;
                for (Iterator<Long> itr = insMap.keySet().iterator(); itr.hasNext(); ++i) {
                    eIDs[i] = itr.next();
                }

                // Asks the calendar for occurrences of these events between startCal and endCal,
                // using the group's end-time flag and offset.
                List<CalendarInstance> cInsts = (new CalendarMgr(getActivity())).
                        queryEventInstance(eIDs, alarm.isCalendarEndTime(), alarm.calendarOffsetTime, startCal, endCal);

                if (cInsts == null || cInsts.size() == 0) {
                    continue;
                }

                for (CalendarInstance cInst : cInsts) {
                    // An occurrence whose event has no enabled instance in the map is skipped.
                    AlarmInstance inst = insMap.get(cInst.getEventID());
                    if (inst == null) {
                        continue;
                    }

                    // The lower bound is the later of now and the instance's stored time; if
                    // inst.time is tomorrow 08:00, occurrences before that are skipped.
                    Calendar now = (Calendar) startCal.clone();
                    if (now.getTimeInMillis() < inst.time) {
                        now.setTimeInMillis(inst.time);
                    }
                    Calendar timeline = cInst.getEventTime(alarm.calendarTime, alarm.calendarOffsetTime);
                    if (timeline == null) {
                        continue;
                    }

                    // The window is half-open: an occurrence at the lower bound counts, one at
                    // exactly endCal does not.
                    if (timeline.compareTo(now) < 0 || timeline.compareTo(endCal) >= 0) {
                        continue;
                    }

                    Date key = timeline.getTime();
                    // A repeating occurrence marks an existing node as repeating; a one-off one
                    // only adds a node when none exists.
                    if (cInst.isRepeat()) {
                        if (timeNodes.containsKey(key)) {
                            TimelineView.TimeNode tmp = timeNodes.get(key);
                            tmp.isRepeating = true;
                        } else {
                            timeNodes.put(key, new TimelineView.TimeNode(key, true));
                        }
                    } else {
                        if (!timeNodes.containsKey(key)) {
                            timeNodes.put(key, new TimelineView.TimeNode(key, false));
                        }
                    }
                }

                continue;
            }

            // A non-calendar alarm without repeat settings adds nothing.
            RepeatSettings repeatSettings = RepeatSettings.getRepeatSettings(resolver, alarm.id);
            if (repeatSettings == null) {
                continue;
            }

            // A positive end that lies more than one day before now excludes the alarm. If end was
            // 20 hours ago it still passes, because 20 hours plus one day is later than now.
            if (repeatSettings.end > 0
                    && repeatSettings.end + DateUtils.DAY_IN_MILLIS < startCal.getTimeInMillis()) {
                continue;
            }

            // A positive begin later than the window end excludes the alarm; zero for begin or end
            // means no limit on that side.
            if (repeatSettings.begin > 0 && repeatSettings.begin > endCal.getTimeInMillis()) {
                continue;
            }

            for (AlarmInstance inst : insts) {
                Calendar now = (Calendar) startCal.clone();
                boolean instInFuture = false;
                Calendar instTime = null;

                // When the instance's stored time is later than now, instTime holds it, and
                // occurrences before it are dropped below.
                if (startCal.getTimeInMillis() < inst.time) {
                    instInFuture = true;
                    instTime = Calendar.getInstance();
                    instTime.setTimeInMillis(inst.time);
                }

                int ahour = inst.hour;
                int aminute = inst.minutes;
                if (repeatSettings.isRepeat()) {
                    // Asks for at most seven occurrences at the instance's hour and minute, moving
                    // now one day ahead after each; the loop stops early at null, at a result
                    // after endCal, or at one on or past end plus a day.
                    for (int i = 0; i < 7; i++) {
                        Calendar next = repeatSettings.caculateNextItem(getActivity(), now, ahour, aminute);
                        if (next == null || next.after(endCal)) {
                            break;
                        }

                        // Unlike the check above, here an occurrence at exactly end plus one day
                        // already stops the loop.
                        if (repeatSettings.end > 0
                                && repeatSettings.end + DateUtils.DAY_IN_MILLIS <= next.getTimeInMillis()) {
                            break;
                        }

                        // Advanced before the skip check below, so a skipped occurrence still
                        // moves the next query forward instead of returning the same result.
                        now.add(Calendar.DAY_OF_MONTH, 1);

                        // Occurrences earlier than the instance's own future time are not
                        // recorded.
                        if (instInFuture && next.before(instTime)) {
                            continue;
                        }

                        Date key = next.getTime();
                        if (timeNodes.containsKey(key)) {
                            TimelineView.TimeNode tmp = timeNodes.get(key);
                            tmp.isRepeating = true;
                        } else {
                            timeNodes.put(key, new TimelineView.TimeNode(key, true));
                        }
                    }
                } else {
                    // A non-repeating rule gives one occurrence; if it falls before the instance's
                    // future time, that stored time is used as the node instead.
                    Calendar next = repeatSettings.caculateNextItem(getActivity(), now, ahour, aminute);
                    if (next != null && !next.after(endCal)) {
                        if (instInFuture && next.before(instTime)) {
                            next = instTime;
                        }

                        Date key = next.getTime();
                        if (!timeNodes.containsKey(key)) {
                            timeNodes.put(key, new TimelineView.TimeNode(key, false));
                        }
                    }
                }
            }
        }

        return timeNodes;
    }

    @Override
    protected ItemAdapter newItemAdapter(long[] sIDs, SwipeableListView listView) {
        // Top level binds alarm rows; inside a parent, rows are that alarm's instances.
        if (getParentItem() == null) {
            return new AlarmAdapter(getActivity(), sIDs, listView);
        } else {
            return new InstanceAdapter(getActivity(), sIDs, listView, (Alarm) getParentItem());
        }
    }

    @Override
    protected CharSequence getDeleteString(ItemBase object) {
        // Groups get the group-deleted message; single alarms and instances share the plain one.
        return object instanceof Alarm ? getResources().getString(
                ((Alarm) object).isGroup() ? (R.string.alarm_group_deleted) : (R.string.alarm_deleted))
                : getResources().getString(R.string.alarm_deleted);
    }

    @Override
    protected Uri getTimeLineUri() {
        // The same URI choice as the observer registration in onCreate.
        return getParentItem() == null ? Alarm.CONTENT_URI :
                ContentUris.withAppendedId(Alarm.CONTENT_URI, getParentItem().id);
    }

    @Override
    protected CursorLoader getItemCursorLoader() {
        // Inside a parent the loader is told whether the parent is a calendar group, which may
        // change which instances are loaded.
        if (getParentItem() == null) {
            return Alarm.getAlarmsCursorLoader(getActivity());
        } else {
            Alarm parentAlarm = (Alarm) getParentItem();
            return AlarmInstance.getInstancesCursorLoader(getActivity(), parentAlarm.id, parentAlarm.isCalendarGroup());
        }
    }

    @Override
    protected void initDeletedItems() {
        // Called at the start of each delete and after each restore, so no undo data from an
        // earlier delete leaks into a later one.
        mDeleteRepeatSettings = null;
        mDeleteAlarmSettings = null;
        mDeleteInstances = null;
        mDeleteFilterSettings = null;
    }

    @Override
    protected boolean hasCopiedSettings() {
        return AlarmUtils.hasCopiedSettings();
    }

    @Override
    protected void copyItemSettings(ItemBase object, long id) {
        AlarmUtils.copyAlarmSettings(getActivity(), (Alarm) object, id);
    }

    @Override
    protected void pasteItemSettings(final ItemBase parentItem, final long[] itemIDs) {
        // Does nothing with no selection or nothing copied, so no empty dialog appears.
        if (itemIDs == null || itemIDs.length == 0 || !AlarmUtils.hasCopiedSettings()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Resources r = getActivity().getResources();
        final CharSequence message = r.getString(R.string.alarm_settings_paste_confirmation);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only OK pastes and ends action mode; both buttons dismiss the dialog.
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    AlarmUtils.pasteAlarmSettings(getActivity(), (Alarm) parentItem, itemIDs);
                    finishActionMode();
                }

                dialog.dismiss();
            }
        };

        // Shows the dialog first, then passes it to brandAlertDialog for theming.
        WidgetUtils.brandAlertDialog(
                builder
                        .setCancelable(true)
                        .setTitle(R.string.title_paste)
                        .setMessage(message)
                        .setNegativeButton(r.getString(android.R.string.cancel), listener)
                        .setPositiveButton(r.getString(android.R.string.ok), listener)
                        .show());
    }

    /**
     * Reads every related row before deleting anything, because they are gone once the delete
     * runs. Exactly one of mDeleteFilterSettings and mDeleteRepeatSettings is filled for an alarm,
     * depending on whether it is a calendar group.
     */
    @Override
    protected ItemBase deleteItemWithUndo(ItemBase object) throws RemoteException, OperationApplicationException {
        // Save alarm for undo
        initDeletedItems();

        Context context = getActivity();
        ContentResolver contentResolver = context.getContentResolver();

        if (object instanceof Alarm) {
            Alarm alarm = (Alarm) object;

            // Unregister all instances of the alarm.
            mDeleteInstances = AlarmInstance.getInstancesByAlarmId(contentResolver, alarm.id);
            // Each instance is unregistered from AlarmStateMgr before its rows are deleted.
            for (AlarmInstance inst : mDeleteInstances) {
                AlarmStateMgr.unregisterInstance(context, inst);
            }

            if (alarm.isCalendarGroup()) {
                mDeleteFilterSettings = FilterSettings.getFilterSettingsByAlarmId(contentResolver, alarm.id);
            } else {
                mDeleteRepeatSettings = RepeatSettings.getRepeatSettings(contentResolver, alarm.id);
            }

            // Per-alarm settings are saved for all alarm kinds, so restoreAlarm can write them
            // back.
            mDeleteAlarmSettings = AlarmSettings.getAlarmSettingsList(contentResolver, alarm.id);

            // Deleted last, once the undo copies above exist.
            Alarm.deleteAlarm(context, alarm.isCalendarGroup(), alarm.id);
        } else {
            AlarmInstance selectedInstance = (AlarmInstance) object;
            AlarmStateMgr.unregisterInstance(context, selectedInstance);

            // An instance that follows its parent has no settings row of its own, so
            // mDeleteAlarmSettings stays null.
            if (!selectedInstance.useParentSetting) {
                mDeleteAlarmSettings = new ArrayList<AlarmSettings>();
                mDeleteAlarmSettings.add(AlarmSettings.getAlarmSettings(contentResolver, selectedInstance.alarmId, selectedInstance.id));
            }

            AlarmInstance.deleteInstances(context, selectedInstance.alarmId, selectedInstance.id);
        }

        // Runs for both branches, after the removed items are gone, so the next alarm is
        // recomputed from what remains.
        AlarmStateMgr.updateNextAlarm(context);

        return object;
    }

    @Override
    protected void restoreDeletedItem(final ItemBase deletedItem) {
        // Restores on an AsyncTask with a progress dialog. The background step reads the undo
        // fields, and onPostExecute clears them only after the write, so they must not be reset
        // while the task runs. Any exception is rethrown as a RuntimeException.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Calendar instCalendar;
                    // If Alarm was deleted, add this alarm back
                    if (deletedItem instanceof Alarm) {
                        Alarm alarm = (Alarm) deletedItem;
                        // Receives all four captured sets; either repeat or filter data is null
                        // depending on the alarm kind.
                        Alarm.restoreAlarm(getActivity(), alarm, mDeleteInstances, mDeleteAlarmSettings,
                                mDeleteRepeatSettings, mDeleteFilterSettings);

                        // clear pre-dismissing instances if need
                        if (alarm.enabled && alarm.isCalendarGroup()) {
                            // For an enabled calendar group, pre-dismissed instances are cleared
                            // and the calendar alarm refreshed so restored events can fire again.
                            AlarmPreferences.clearCalendarPredismissIns(getActivity(), alarm.id);
                            Alarm.refreshCalendarAlarm(getActivity(), alarm, false, false);
                        }

                        // Runs for every restored alarm, after its rows are back.
                        AlarmStateMgr.fixTimeInstances(getActivity(), alarm);
                    } else {
                        ContentResolver contentResolver = getActivity().getContentResolver();

                        // If AlarmSettings was deleted, add this back
                        if (mDeleteAlarmSettings != null) {
                            // Settings go back before the instance, restoring its own settings
                            // when it did not follow its parent.
                            AlarmSettings.addAlarmSettings(contentResolver, mDeleteAlarmSettings);
                        }

                        // Deleted instances only come from an instance list, where the parent item
                        // is the owning alarm.
                        Alarm parent = (Alarm) getParentItem();

                        AlarmInstance instance = (AlarmInstance) deletedItem;
                        AlarmInstance.addInstance(contentResolver, instance, null, true);

                        // When both parent and instance are enabled, state is set to 2 and time to
                        // the next alarm time, or 0 when none is found. These in-memory values go
                        // to registerInstance; addInstance above already ran with the earlier
                        // values.
                        if (parent.enabled && instance.enabled) {
                            instCalendar = instance.caculateNextAlarmTime(getActivity(), parent, null);
                            instance.state = 2;
                            if (instCalendar == null) {
                                instance.time = 0;
                            } else {
                                instance.time = instCalendar.getTimeInMillis();
                            }
                        }
                        AlarmStateMgr.registerInstance(getActivity(), parent, instance, true);
                    }

                    return null;
                } catch (Exception e) {
                    throw new RuntimeException("Restore deleted item error!", e);
                }
            }

            @Override
            protected void onPostExecute(Void v) {
                dismissProgressDialog();
                initDeletedItems();
            }
        }.execute();
    }

    /**
     * Stores the flag on the object, persists it, and re-registers the instance with
     * AlarmStateMgr. Enabling a calendar-event instance in a calendar group first clears its
     * pre-dismissed record; the toast appears only when parent and instance are both enabled.
     */
    private void enableInstance(final AlarmInstance instance, boolean enabled) {
        instance.enabled = enabled;
        Alarm parent = (Alarm) getParentItem();

        if (enabled && parent != null && parent.isCalendarGroup() && instance.isCalendarEvent()) {
            AlarmPreferences.clearCalendarPredismissIns(getActivity(), parent.id, instance.eventId);
        }

        AlarmInstance.enableInstance(getActivity(), instance, enabled);
        AlarmStateMgr.registerInstance(getActivity(), parent, instance, true);

        if (parent.enabled && enabled) {
            Utils.showAlarmToast(getActivity(), parent, instance);
        }
    }

    /**
     * The in-memory flag is set first. Calendar groups are enabled asynchronously by AlarmUtils;
     * other alarms are saved, their instance times fixed, and a toast shown only when enabling.
     * Any exception is rethrown as a RuntimeException.
     */
    private void enableAlarm(final Alarm alarm, boolean enabled) {
        alarm.enabled = enabled;

        try {
            if (alarm.isCalendarGroup()) {
                AlarmUtils.asyncEnableCalendarAlarm(getActivity(), alarm);
            } else {
                Alarm.enableAlarm(getActivity(), alarm, enabled);
                AlarmStateMgr.fixTimeInstances(getActivity(), alarm);

                if (enabled) {
                    Utils.showAlarmToast(getActivity(), alarm, null);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Enable alarm error!", e);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // showItems only needs a plain reload. Ordering and week-start changes need the view
        // restarted; keys not listed here are ignored.
        if (key.equals("showItems")) {
            if (mPaused) {
                mUpdateOnResume = true;
                mRestart = mRestart;
            } else {
                forceReload(false);
            }
        } else if (key.equals("listOrder")
                || key.equals("calendarListOrder")
                || key.equals("listPriority")
                || key.equals("week_start")) {
            if (mPaused) {
                mUpdateOnResume = true;
                // Set to true here and kept by the other branches, so a pending restart request
                // survives later changes until onResume clears it.
                mRestart = true;
            } else {
                // Needs to restart view.
                forceReload(true);
            }
        }
    }

    private final ContentObserver mAlarmObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Any progress dialog is dismissed on an alarm data change, whether or not the
            // fragment is paused.
            dismissProgressDialog();

            if (mPaused) {
                mUpdateOnResume = true;
                mRestart = mRestart;
            } else {
                forceReload(false);
            }
        }
    };

    private final ContentObserver mSPDObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Same deferral rule as mAlarmObserver, without touching the progress dialog.
            if (mPaused) {
                mUpdateOnResume = true;
                mRestart = mRestart;
            } else {
                forceReload(false);
            }
        }
    };

    @Override
    protected int getEmptyStringRes() {
        return R.string.no_alarms;
    }

    @Override
    protected int getMissedStringRes() {
        return R.string.missed_alarm_has_been_deleted;
    }

    /**
     * Opens the instance list for a group, passing the alarm under the extra key "parent.extras".
     * The flags reuse an instance of that activity already at the top, or bring an existing one to
     * the front.
     */
    private void startInstanceListActivity(Alarm alarm) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), InstanceListActivity.class);
        intent.putExtra("parent.extras", alarm);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Caches the row's views so bindView does not look them up again. alarm and repeatSettings are
     * replaced on each bind, and getItemId returns -1 before the first bind.
     */
    public class AlarmItemHolder implements ItemHolder {
        // views for optimization
        LinearLayout listItem;
        View groupLayout;
        View itemLayout;
        TextTime clock;
        TableLayout groupClocks;
        TextView itemLabel;
        TextView groupLabel;
        TextView groupCount;
        Switch onoff;
        View settingsLayout;
        TextView itemRepeat, groupRepeat;

        Alarm alarm;
        RepeatSettings repeatSettings;

        @Override
        public long getItemId() {
            return alarm != null ? alarm.id : -1;
        }

        @Override
        public ItemBase getItemObject() {
            return alarm;
        }
    }

    /**
     * Binds top-level alarm rows in three layouts: an ordinary group with its clock grid, a
     * calendar group with its calendar status, and a single alarm showing one clock.
     */
    public class AlarmAdapter extends ItemAdapter {
        private final TableRow.LayoutParams mRowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        private final Drawable mEnabledClockBG;

        public AlarmAdapter(Context context, long[] selectedItems, SwipeableListView listView) {
            super(context, selectedItems, listView);
            // Each clock row spans mGroupClockCount columns of the group table.
            mRowLayoutParams.span = mGroupClockCount;
            mEnabledClockBG = context.getResources().getDrawable(mActivityTheme.getResTheme().getGroupClockBackgroundResId());
        }

        @Override
        protected int getLayoutId() {
            return R.layout.alarm_item;
        }

        @Override
        protected void setNewHolder(View view) {
            AlarmItemHolder holder = new AlarmItemHolder();

            holder.listItem = (LinearLayout) view.findViewById(R.id.list_item);
            holder.itemLayout = view.findViewById(R.id.item_layout);
            holder.groupLayout = view.findViewById(R.id.group_layout);
            holder.clock = (TextTime) view.findViewById(R.id.digital_clock);
            holder.groupClocks = (TableLayout) view.findViewById(R.id.group_clocks);
            holder.itemLabel = (TextView) view.findViewById(R.id.item_label);
            holder.groupLabel = (TextView) view.findViewById(R.id.group_label);
            holder.groupCount = (TextView) view.findViewById(R.id.group_clocks_count);
            holder.onoff = (Switch) view.findViewById(R.id.onoff);
            holder.settingsLayout = view.findViewById(R.id.settings_layout);
            holder.itemRepeat = (TextView) view.findViewById(R.id.item_repeat);
            // The group repeat text is looked up inside the settings layout rather than the whole
            // row.
            holder.groupRepeat = (TextView) holder.settingsLayout.findViewById(R.id.group_repeat);

            view.setTag(holder);
        }

        /**
         * A recycled view may lack a holder, so one is created on first use. Every bind reads
         * repeat settings and, for single alarms or ordinary groups, the instances, each through a
         * content resolver query.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final Alarm alarm = new Alarm(cursor);

            Object tag = view.getTag();
            if (tag == null) {
                setNewHolder(view);
                tag = view.getTag();
            }

            final AlarmItemHolder itemHolder = (AlarmItemHolder) tag;
            itemHolder.alarm = alarm;
            itemHolder.repeatSettings = RepeatSettings.getRepeatSettings(context.getContentResolver(), alarm.id);

            // The listener is removed before setChecked so binding a recycled row does not call
            // enableAlarm with the new alarm's state.
            itemHolder.onoff.setOnCheckedChangeListener(null);
            itemHolder.onoff.setChecked(alarm.enabled);
            itemHolder.onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableAlarm(alarm, isChecked);
                }
            });
            // Clock rows from the previously bound alarm are removed before the new grid is built.
            itemHolder.groupClocks.removeAllViews();

            AlarmInstance displayedInstance = null;
            if (alarm.isNormalGroup()) {
                itemHolder.itemLayout.setVisibility(View.GONE);
                itemHolder.itemRepeat.setVisibility(View.GONE);
                itemHolder.groupLayout.setVisibility(View.VISIBLE);
                itemHolder.settingsLayout.setVisibility(View.VISIBLE);

                // Without repeat settings the previous text in groupRepeat remains.
                if (itemHolder.repeatSettings != null) {
                    itemHolder.groupRepeat.setText(itemHolder.repeatSettings.getSummary(context));
                }

                itemHolder.groupLabel.setText(alarm.getLabelOrDefault(context));
                setGroupClocks(alarm.id, itemHolder.groupClocks, itemHolder.groupCount);

                // In both group layouts the settings area opens the group's settings and the rest
                // of the row opens its instance list; doLongClick can consume either click first.
                itemHolder.settingsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (doLongClick(v)) {
                            return;
                        }

                        doItemClick(alarm, null);
                    }
                });
                itemHolder.settingsLayout.setOnLongClickListener(mLongClickListener);

                itemHolder.listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (doLongClick(v)) {
                            return;
                        }

                        // Show the group's instance list.
                        startInstanceListActivity(alarm);
                    }
                });

                ImageView settingsView = (ImageView) itemHolder.settingsLayout.findViewById(R.id.settings_img);
                settingsView.setImageResource(mActivityTheme.getResTheme().getActionSettingsDrawableId());
            } else if (alarm.isCalendarGroup()) {
                itemHolder.itemLayout.setVisibility(View.GONE);
                itemHolder.itemRepeat.setVisibility(View.GONE);
                itemHolder.groupLayout.setVisibility(View.VISIBLE);
                itemHolder.settingsLayout.setVisibility(View.VISIBLE);

                // A calendar group shows its account in the repeat field and its calendar status
                // in the count field.
                itemHolder.groupRepeat.setText(alarm.calendarAccount);
                itemHolder.groupCount.setText(getCalendarStatus(alarm));
                itemHolder.groupLabel.setText(alarm.getLabelOrDefault(context));

                itemHolder.settingsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (doLongClick(v)) {
                            return;
                        }

                        doItemClick(alarm, null);
                    }
                });
                itemHolder.settingsLayout.setOnLongClickListener(mLongClickListener);

                itemHolder.listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (doLongClick(v)) {
                            return;
                        }

                        startInstanceListActivity(alarm);
                    }
                });

                ImageView settingsView = (ImageView) itemHolder.settingsLayout.findViewById(R.id.settings_img);
                settingsView.setImageResource(mActivityTheme.getResTheme().getActionSettingsDrawableId());
            } else {
                // A single alarm shows the time of its first instance. With no instances, the
                // clock is hidden and a click opens the alarm's own settings.
                List<AlarmInstance> insts = AlarmInstance.getInstancesByAlarmId(mContext.getContentResolver(), alarm.id);
                // The first instance in the list is shown; with none, the clock is hidden and the
                // click passes a null instance.
                if (insts != null && insts.size() != 0) {
                    displayedInstance = insts.get(0);
                }

                itemHolder.itemLayout.setVisibility(View.VISIBLE);
                itemHolder.itemRepeat.setVisibility(View.VISIBLE);
                itemHolder.groupLayout.setVisibility(View.GONE);
                itemHolder.settingsLayout.setVisibility(View.GONE);
                itemHolder.itemLabel.setText(alarm.getLabelOrDefault(context));

                if (itemHolder.repeatSettings != null) {
                    itemHolder.itemRepeat.setText(itemHolder.repeatSettings.getSummary(context));
                }

                if (displayedInstance != null) {
                    itemHolder.clock.setTime(displayedInstance.hour, displayedInstance.minutes);
                }
                // INVISIBLE keeps the clock's space, so labels line up with rows that show a time.
                itemHolder.clock.setVisibility(displayedInstance != null ? View.VISIBLE : View.INVISIBLE);
                final AlarmInstance inst = displayedInstance;
                itemHolder.listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (doLongClick(v)) {
                            return;
                        }

                        doItemClick(alarm, inst);
                    }
                });
            }

            // Sets the background and alpha from the selection state after every bind.
            setNormalItem(itemHolder);
            itemHolder.listItem.setOnLongClickListener(mLongClickListener);
            // While a finger is down, an unselected row shows the pressed background; up or cancel
            // restores the normal look. Returning false lets click and long-click handling
            // continue.
            itemHolder.listItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                        if (!mSelectedItems.contains(itemHolder.alarm.id)) {
                            itemHolder.listItem.setBackgroundResource(mActivityTheme.getItemPressedBackgroundResId());
                        }
                    } else {
                        setNormalItem(itemHolder);
                    }

                    return false;
                }
            });
        }

        /**
         * Any ParseException from the calendar query shows an error string in place of the status.
         */
        private String getCalendarStatus(Alarm group) {
            try {
                return new CalendarMgr(mContext).
                        getCalendarStatus(group.calendarId, group.isCalendarEndTime(),
                                group.calendarOffsetTime,
                                false,
                                FilterSettings.getFilterSettingsByAlarmId(mContext.getContentResolver(), group.id));
            } catch (ParseException e) {
                return mContext.getString(R.string.get_status_error);
            }
        }

        private void setNormalItem(AlarmItemHolder holder) {
            // Selected rows get the selected background and half alpha on their text and clocks.
            if (mSelectedItems.contains(holder.alarm.id)) {
                // If selected, set selected background
                holder.listItem.setBackgroundResource(mActivityTheme.getItemSelectedBackgroundResId());
                setItemAlpha(holder, true);
            } else {
                // If not selected, set normal background
                holder.listItem.setBackgroundResource(mActivityTheme.getItemBackgroundResId());
                setItemAlpha(holder, false);
            }
        }

        private void setItemAlpha(AlarmItemHolder holder, boolean isSelected) {
            float alpha = isSelected ? 0.5f : 1.0f;
            holder.clock.setAlpha(alpha);
            holder.itemLabel.setAlpha(alpha);
            holder.groupLabel.setAlpha(alpha);
            holder.groupCount.setAlpha(alpha);

            holder.itemRepeat.setAlpha(alpha);
            holder.groupRepeat.setAlpha(alpha);
        }

        private void doItemClick(Alarm alarm, AlarmInstance instance) {
            AlarmUtils.startSettingsActivity(mContext, alarm, instance);
        }

        /**
         * Lays instance clocks out in rows of mGroupClockCount. For example, 5 instances with 3
         * per row give one full row and a second with 2 clocks plus 1 dummy. The grid is drawn
         * only when isShowItems is true, but the count text is always set.
         */
        private void setGroupClocks(final long alarmId, final LinearLayout groupClocks, final TextView groupCount) {
            // An id of -1 returns at once and leaves the count text unchanged.
            if (alarmId == -1) {
                return;
            }

            ContentResolver cr = mContext.getContentResolver();
            List<AlarmInstance> instances = AlarmInstance.getInstancesByAlarmId(cr, alarmId);
            if (instances != null && AlarmPreferences.isShowItems(mContext)) {
                LinearLayout itemView = null;
                int i = 0;

                Iterator<AlarmInstance> itr = instances.iterator();

                TableRow row = null;
                while (itr.hasNext()) {
                    AlarmInstance instance = itr.next();
                    // A new row starts for the first clock and after every mGroupClockCount
                    // clocks.
                    if (row == null || i % mGroupClockCount == 0) {
                        row = new TableRow(mContext);
                        row.setLayoutParams(mRowLayoutParams);
                        groupClocks.addView(row);
                    }

                    ++i;
                    itemView = (LinearLayout) mFactory.inflate(R.layout.group_clock_item, row, false);
                    TextTime clockView = (TextTime) itemView.findViewById(R.id.group_clock);

                    // Only enabled instances get the enabled background; disabled ones keep the
                    // layout's default.
                    if (instance.enabled) {
                        clockView.setBackground(mEnabledClockBG);
                    }
                    row.addView(itemView);
                    clockView.setTime(instance.hour, instance.minutes);
                }

                // add dummy item if necessary
                if (i % mGroupClockCount != 0 && row != null) {
                    // Pads the last row to full width; with 3 per row and 5 clocks, 3 - 5 % 3 = 1
                    // dummy is added.
                    for (int j = 0; j < mGroupClockCount - i % mGroupClockCount; ++j) {
                        row.addView(mFactory.inflate(R.layout.group_clock_dummy_item, row, false));
                    }
                }
            }

            // Counted from the list even when clocks are hidden; a null list counts as zero, and
            // exactly one uses the singular string.
            int alarmCount = instances == null ? 0 : instances.size();
            if (alarmCount == 1) {
                groupCount.setText(mContext.getString(R.string.alarm_count_one));
            } else {
                groupCount.setText(mContext.getString(R.string.alarm_count, alarmCount));
            }
        }
    }

    /**
     * View cache for instance rows; getItemId returns -1 until an instance is bound.
     */
    public class InstanceItemHolder implements ItemHolder {
        // views for optimization
        LinearLayout listItem;
        TextTime clock;
        TextView itemLabel;
        Switch onoff;
        ImageView useSelfSetting;
        View eventInfosLayout;
        TextView eventInfos;

        AlarmInstance instance;

        @Override
        public long getItemId() {
            return instance == null ? -1 : instance.id;
        }

        @Override
        public ItemBase getItemObject() {
            return instance;
        }
    }

    /**
     * Binds instance rows of one parent alarm, fixed at construction and used for clicks and
     * calendar details.
     */
    public class InstanceAdapter extends ItemAdapter {
        private final Alarm mParent;

        public InstanceAdapter(Context context, long[] selectedItems, SwipeableListView listView, Alarm parent) {
            super(context, selectedItems, listView);
            mParent = parent;
        }

        @Override
        protected int getLayoutId() {
            return R.layout.alarm_instance_item;
        }

        @Override
        protected void setNewHolder(View view) {
            InstanceItemHolder holder = new InstanceItemHolder();

            holder.listItem = (LinearLayout) view.findViewById(R.id.list_item);
            holder.clock = (TextTime) view.findViewById(R.id.digital_clock);
            holder.itemLabel = (TextView) view.findViewById(R.id.item_label);
            holder.onoff = (Switch) view.findViewById(R.id.onoff);
            holder.useSelfSetting = (ImageView) view.findViewById(R.id.self_settings);
            holder.eventInfosLayout = view.findViewById(R.id.event_infos_layout);
            holder.eventInfos = (TextView) view.findViewById(R.id.event_infos);

            view.setTag(holder);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final AlarmInstance instance = new AlarmInstance(cursor);

            Object tag = view.getTag();
            if (tag == null) {
                setNewHolder(view);
                tag = view.getTag();
            }

            final InstanceItemHolder itemHolder = (InstanceItemHolder) tag;
            itemHolder.instance = instance;

            // Removed before setChecked for the same reason as in AlarmAdapter: a recycled row
            // must not call enableInstance while being bound.
            itemHolder.onoff.setOnCheckedChangeListener(null);
            itemHolder.onoff.setChecked(instance.enabled);
            itemHolder.onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableInstance(instance, isChecked);
                }
            });

            itemHolder.clock.setTime(instance.hour, instance.minutes);
            itemHolder.itemLabel.setText(instance.getLabelOrDefault(context));
            // The icon is shown only for instances with their own settings instead of the
            // parent's.
            if (instance.useParentSetting) {
                itemHolder.useSelfSetting.setVisibility(View.GONE);
            } else {
                itemHolder.useSelfSetting.setVisibility(View.VISIBLE);
            }

            itemHolder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (doLongClick(v)) {
                        return;
                    }

                    doItemClick(mParent, instance);
                }
            });
            setNormalItem(itemHolder);
            // Calendar details are refreshed on every bind, so recycled rows never keep another
            // event's text.
            setEventInfos(itemHolder);

            itemHolder.listItem.setOnLongClickListener(mLongClickListener);
            itemHolder.listItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                        if (!mSelectedItems.contains(itemHolder.instance.id)) {
                            itemHolder.listItem.setBackgroundResource(mActivityTheme.getItemPressedBackgroundResId());
                        }
                    } else {
                        setNormalItem(itemHolder);
                    }

                    return false;
                }
            });
        }

        /**
         * Only calendar-event instances show details. The next occurrence is looked up from the
         * later of now and the instance's stored time, and formatted with an abbreviated weekday
         * and month, or "---" when none exists.
         */
        private void setEventInfos(InstanceItemHolder holder) {
            if (holder.instance.isCalendarEvent()) {
                holder.eventInfosLayout.setVisibility(View.VISIBLE);

                Calendar now = Calendar.getInstance();

                if (now.getTimeInMillis() < holder.instance.time) {
                    now.setTimeInMillis(holder.instance.time);
                }
                Calendar nextT = holder.instance.queryNextCalendarInsTime(mContext, mParent, now);

                Set<ReminderInfo> reminders = null;
                StringBuilder reminderStrs = new StringBuilder();
                String nextS;
                if (nextT != null) {
                    nextS = DateUtils.formatDateTime(mContext, nextT.getTimeInMillis(),
                            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);

                    // Reminder minutes are listed only when the parent has reminders on and a next
                    // occurrence exists, joined with the concat string.
                    if (mParent.reminder) {
                        reminders = ReminderInfo.queryReminders(mContext.getContentResolver(), holder.instance.eventId);
                        for (ReminderInfo rinfo : reminders) {
                            if (reminderStrs.length() != 0) {
                                reminderStrs.append(mContext.getString(R.string.concat));
                            }

                            reminderStrs.append(rinfo.getMinutes(mContext));
                        }
                    }
                } else {
                    nextS = "---";
                }

                // The reminder format is used only when at least one reminder was added.
                if (reminderStrs.length() > 0) {
                    holder.eventInfos.setText(mContext.getString(R.string.event_next_instance_with_reminder, nextS, reminderStrs.toString()));
                } else {
                    holder.eventInfos.setText(mContext.getString(R.string.event_next_instance, nextS));
                }
            } else {
                holder.eventInfosLayout.setVisibility(View.GONE);
            }
        }

        private void setNormalItem(InstanceItemHolder holder) {
            if (mSelectedItems.contains(holder.instance.id)) {
                // If selected, set selected background
                holder.listItem.setBackgroundResource(mActivityTheme.getItemSelectedBackgroundResId());
                setItemAlpha(holder, true);
            } else {
                // If not selected, set normal background
                holder.listItem.setBackgroundResource(mActivityTheme.getItemBackgroundResId());
                setItemAlpha(holder, false);
            }
        }

        private void setItemAlpha(InstanceItemHolder holder, boolean isSelected) {
            float alpha = isSelected ? 0.5f : 1.0f;
            holder.clock.setAlpha(alpha);
            holder.itemLabel.setAlpha(alpha);
            holder.useSelfSetting.setAlpha(alpha);
        }

        private void doItemClick(Alarm parent, AlarmInstance instance) {
            AlarmUtils.startSettingsActivity(mContext, parent, instance);
        }
    }

    /**
     * Popup list rows pairing each label with the drawable at the same position, so drawables
     * needs at least as many entries as labels. A new row view is inflated on each call.
     */
    public class ImageLabelAdapter extends ArrayAdapter<CharSequence> {
        private final ArrayList<CharSequence> mStrings;
        private final ArrayList<Drawable> mDrawables;

        public ImageLabelAdapter(Context context, int textViewResourceId, ArrayList<CharSequence> objects, ArrayList<Drawable> drawables) {
            super(context, textViewResourceId, objects);
            mStrings = objects;
            mDrawables = drawables;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.popup_window_item, parent, false);

            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(mStrings.get(position));

            View imageView = view.findViewById(R.id.icon);
            // The drawable becomes the icon view's background, not an image source.
            imageView.setBackground(mDrawables.get(position));
            return view;
        }
    }
}
