/*
 * Shows time signals as a swipeable list at two levels. With no parent item it lists top-level
 * signals, each either a single item or a group; with a parent it lists the instances of that one
 * signal. The parent check picks the cursor loader, adapter, timeline URI and the delete, copy and
 * paste paths. Content observers and preference listeners feed one reload path, which waits for
 * onResume while the fragment is paused. Edits open TimeSignalSettingsActivity or
 * InstanceListActivity, while switches, deletes and restores write rows and update schedules
 * through TimeSignalStateMgr at once.
 */
package com.fentavo.acplus.timesignal;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.InstanceListActivity;
import com.fentavo.acplus.ItemBase;
import com.fentavo.acplus.R;
import com.fentavo.acplus.SwipeableListFragment;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.specifiyday.SpecificDayGroupsColumns;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.TextTime;
import com.fentavo.acplus.widget.TimelineView;
import com.fentavo.acplus.widget.swipeablelistview.SwipeableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class TimeSignalFragment extends SwipeableListFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Starts true, so a change reported before the first onResume is deferred instead of reloading
     * a list that isn't showing yet. It is cleared at the end of onResume and set again in
     * onPause.
     */
    private boolean mPaused = true;
    /**
     * Set when a change arrives while paused. onResume then calls forceReload once with mRestart
     * and clears both flags, so several changes during one pause lead to one reload.
     */
    private boolean mUpdateOnResume = false;
    /**
     * Restart flag for the deferred reload. Only the list order, priority and week-start
     * preference changes set it to true, and only onResume sets it back to false.
     */
    private boolean mRestart = false;

    /**
     * Created with the fragment, so it is bound to the looper of the thread that builds the
     * fragment. Both observers deliver onChange on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Watches time signal rows, or the parent's row and the URIs below it at the instance level.
     * While the fragment is active it reloads without the restart flag.
     */
    private final ContentObserver mTSObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (mPaused) {
                mUpdateOnResume = true;
                mRestart = mRestart;
            } else {
                forceReload(false);
            }
        }
    };

    /**
     * Watches the specific-day group rows and reacts the same way as mTSObserver: it defers while
     * paused and otherwise reloads without the restart flag.
     */
    private final ContentObserver mSPDObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (mPaused) {
                mUpdateOnResume = true;
                mRestart = mRestart;
            } else {
                forceReload(false);
            }
        }
    };

    //---------- Lifecycle callbacks------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both preference listeners and both observers are registered here and removed again in
        // onDestroy, so each registration has one matching removal at the end of the fragment's
        // life.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        TimeSignalPreferences.getSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        Uri u = TimeSignal.CONTENT_URI;
        // At the instance level the parent id is appended to the URI. For parent id 5, the
        // observed URI is CONTENT_URI with 5 appended, so changes to other signals don't notify
        // this list.
        if (getParentItem() != null) {
            u = ContentUris.withAppendedId(u, getParentItem().id);
        }
        GeneralPreferences.getSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);

        // Passing true also delivers notifications for URIs below u to mTSObserver, not just u
        // itself.
        getActivity().getContentResolver().registerContentObserver(u, true, mTSObserver);
        getActivity().getContentResolver().registerContentObserver(SpecificDayGroupsColumns.CONTENT_URI,
                true, mSPDObserver);
    }

    @Override
    public void onResume() {
        // The deferred reload runs before mPaused is cleared. The flags are reset after
        // forceReload, so a reload requested while paused happens exactly once.
        super.onResume();
        if (mUpdateOnResume) {
            forceReload(mRestart);
            mUpdateOnResume = false;
            mRestart = false;
        }

        mPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, observers and preference changes only set flags instead of reloading.
        mPaused = true;

        // When the activity is finishing, the preference listeners are detached already here.
        // onDestroy detaches them again along with the content observers.
        if (getActivity().isFinishing()) {
            TimeSignalPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
            GeneralPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes every registration made in onCreate, using the same resolver and observer
        // objects.
        getActivity().getContentResolver().unregisterContentObserver(mTSObserver);
        getActivity().getContentResolver().unregisterContentObserver(mSPDObserver);
        TimeSignalPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        GeneralPreferences.getSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    //------------ Shared Preference Change -------------
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Both preference files report here, so a matching key from either one triggers a reload.
        // showItems reloads without restart, while listOrder, listPriority and week_start request
        // forceReload(true). While paused, mRestart is only ever raised: a pause that sees
        // showItems and then listOrder still restarts on resume. Any other key is ignored.
        if (key.equals("showItems")) {
            if (mPaused) {
                mUpdateOnResume = true;
                mRestart = mRestart;
            } else {
                forceReload(false);
            }
        } else if (key.equals("listOrder")
                || key.equals("listPriority")
                || key.equals("week_start")) {
            if (mPaused) {
                mUpdateOnResume = true;
                mRestart = true;
            } else {
                forceReload(true);
            }
        }
    }

    //-------------------Options Menu: Start-------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds one add button, always shown in the action bar. At the top level it gets an action
        // provider whose submenu offers an item or a group. At the instance level it has no
        // provider, so a tap reaches onOptionsItemSelected.
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem mi = menu.add(0, R.id.add_timesignal, 0, R.string.menu_add_timesignal);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi.setIcon(mActivityTheme.getResTheme().getActionAddTimeSignalDrawableId());
        if (getParentItem() == null) {
            mi.setActionProvider(new AddTimeSIgnalActionProvider(getActivity()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the instance level is handled here. At the top level the provider's submenu handles
        // the choices, and this method falls through to super.
        if (item.getItemId() == R.id.add_timesignal) {
            if (getParentItem() != null) {
                Context context = getActivity();
                int max = VersionUtils.getAppFeatures(context).getMaxInstanceNum();
                // A limit of zero or below means no limit. With max 3 and getItemCount 3, the info
                // dialog is shown, nothing is created and the tap counts as handled.
                if (max > 0 && getItemCount() >= max) {
                    InfoDialogFragment.showInfo(context, getFragmentManager(), "max_timesignal_instance",
                            context.getString(R.string.title_info), 0, null);
                    return true;
                }
                TimeSignal parent = (TimeSignal) getParentItem();
                // The new instance takes its hour and minutes from the default signal read through
                // the resolver. It is not stored here; it is only handed to the settings screen
                // with the parent.
                TimeSignal dts = TimeSignal.getDefaultTimeSignal(getActivity().getContentResolver(), 0);
                TimeSignalInstance instance = new TimeSignalInstance(parent, dts.hour, dts.minutes, true, true);

                startSettingsActivity(parent, instance);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Supplies the submenu for the top-level add button. No action view is created, so the menu
     * item keeps its icon and opens the submenu, because hasSubMenu returns true.
     */
    public class AddTimeSIgnalActionProvider extends ActionProvider
            implements MenuItem.OnMenuItemClickListener {
        private Context mContext;

        public AddTimeSIgnalActionProvider(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public View onCreateActionView() {
            return null;
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {
            // The submenu is cleared and inflated again each time it is prepared, so entries don't
            // pile up across openings. Each child gets this provider as its click listener and an
            // icon from the current theme.
            subMenu.clear();
            MenuInflater inflater = new MenuInflater(mContext);
            inflater.inflate(R.menu.add_timesignal, subMenu);

            for (int i = 0; i < subMenu.size(); i++) {
                MenuItem subMenuItem = subMenu.getItem(i);
                subMenuItem.setOnMenuItemClickListener(this);

                if (subMenuItem.getItemId() == R.id.add_timesiganl_item) {
                    subMenuItem.setIcon(mActivityTheme.getResTheme().getActionTimeSignalDrawableId());
                } else if (subMenuItem.getItemId() == R.id.add_timesiganl_group) {
                    subMenuItem.setIcon(mActivityTheme.getResTheme().getActionTimeSignalGroupDrawableId());
                }
            }
        }

        @Override
        public boolean hasSubMenu() {
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Both branches follow one pattern. The feature limit is checked against the count of
            // existing signals with the same type code that the new signal gets. When the limit is
            // reached, an info dialog is shown. Otherwise an unsaved default signal is built and
            // settings are opened. With max 5 and 5 existing signals of that type, only the dialog
            // appears.
            if (item.getItemId() == R.id.add_timesiganl_item) { //add item
                int max = VersionUtils.getAppFeatures(mContext).getMaxItemNum();
                if (max > 0 && TimeSignal.getTimeSignalCount(
                        mContext.getContentResolver(),
                        11) >= max) {
                    InfoDialogFragment.showInfo(
                            mContext, getFragmentManager(),
                            "max_timesignal_item", mContext.getString(R.string.title_info),
                            0, null);
                    return true;
                }
                TimeSignal item2 = TimeSignal.getDefaultTimeSignal(
                        getActivity().getContentResolver(), 0);
                // The default signal is reused as a new one with id -1L, type 11 and enabled. An
                // item is opened together with a matching instance at the same hour and minutes.
                item2.id = -1L;
                item2.type = 11;
                item2.enabled = true;
                startSettingsActivity(item2, new TimeSignalInstance(
                        item2, item2.hour, item2.minutes, true, true));
            } else if (item.getItemId() == R.id.add_timesiganl_group) { //add group
                int max = VersionUtils.getAppFeatures(mContext).getMaxGroupNum();
                if (max > 0 && TimeSignal.getTimeSignalCount(
                        mContext.getContentResolver(),
                        10) >= max) {
                    InfoDialogFragment.showInfo(
                            mContext, getFragmentManager(),
                            "max_timesignal_group", mContext.getString(R.string.title_info),
                            0, null);
                    return true;
                }
                TimeSignal item2 = TimeSignal.getDefaultTimeSignal(
                        getActivity().getContentResolver(), 0);
                // Same preparation as the item branch with type 10, but settings open with no
                // instance passed.
                item2.id = -1L;
                item2.type = 10;
                item2.enabled = true;
                startSettingsActivity(item2, null);
            }
            // Any other submenu id is also reported as handled.
            return true;
        }
    }
    //---------Options Menu: End------------------

    //---------Refresh: Start----------------------------
    @Override
    protected TreeMap<Date, TimelineView.TimeNode> refreshTimeline() {
        // Builds timeline nodes for the next seven days, keyed and sorted by Date in the TreeMap.
        // At the top level it uses every enabled signal. At the instance level it uses only the
        // parent, and only while the parent is enabled, so a disabled parent yields an empty map.
        TreeMap<Date, TimelineView.TimeNode> timeNodes = new TreeMap<Date, TimelineView.TimeNode>();
        List<TimeSignal> timeSignals = new ArrayList<TimeSignal>();
        ContentResolver cr = getActivity().getContentResolver();
        if (getParentItem() == null) {
            timeSignals = TimeSignal.getTimeSignals(cr, "enabled=1");
        } else {
            TimeSignal timeSignal = (TimeSignal) getParentItem();
            if (timeSignal.enabled) {
                timeSignals.add(timeSignal);
            }
        }

        Calendar now = Calendar.getInstance();
        Calendar stopLoopDate = (Calendar) now.clone();
        // The window ends seven days from now. At 10:00 on the 3rd, for example, any computed time
        // after 10:00 on the 10th is dropped.
        stopLoopDate.add(Calendar.DAY_OF_MONTH, 7);
        for (TimeSignal timeSignal : timeSignals) {
            // Only enabled instances of each signal count, and a signal without any adds nothing.
            List<TimeSignalInstance> intances = TimeSignalInstance.getInstances(
                    cr, "ts_id=" + timeSignal.id + " AND enabled=1");
            if (intances.size() == 0) {
                continue;
            }
            for(TimeSignalInstance instance : intances) {
                Calendar loopDate = Calendar.getInstance();
                Calendar alarmTime = null;
                // alarmTime is set only when the instance's stored time is still in the future. It
                // then acts as a floor: computed times earlier than it are skipped in the
                // repeating case and replaced in the one-shot case.
                if (now.getTimeInMillis() < instance.time) {
                    alarmTime = Calendar.getInstance();
                    alarmTime.setTimeInMillis(instance.time);
                }
                int hour = instance.hour;
                int minutes = instance.minutes;
                // Repeating signals get up to seven passes. Each pass asks caculateNextItem for a
                // time from loopDate, which moves forward one day per pass. A null result, or a
                // time past the window, ends the loop. If two passes yield the same Date, the
                // existing node is only flagged repeating, so each time appears once.
                if (timeSignal.daysOfWeek.isRepeat()) {
                    for (int c = 0; c < 7; c++) {
                        Calendar nextAlarmTime = timeSignal.daysOfWeek.caculateNextItem(
                                getActivity(), loopDate, hour, minutes);
                        if (nextAlarmTime == null
                                || nextAlarmTime.after(stopLoopDate)) {
                            break;
                        } else {
                            // loopDate advances before the floor check below, so a pass skipped by
                            // continue still moves the date forward a day.
                            loopDate.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        if (alarmTime != null
                                && nextAlarmTime.before(alarmTime)) {
                            continue;
                        }
                        Date date = nextAlarmTime.getTime();
                        if (timeNodes.containsKey(date)) {
                            timeNodes.get(date).isRepeating = true;
                        } else {
                            TimelineView.TimeNode node = new TimelineView.TimeNode(date, true);
                            timeNodes.put(date, node);
                        }
                    }
                } else {
                    // One-shot signals get at most one node: the computed time, lifted to
                    // alarmTime when it is earlier. The window check uses the computed time before
                    // that lift. A node already at that Date is left unchanged, so a repeating
                    // flag set by another signal survives.
                    Calendar nextAlarmTime = timeSignal.daysOfWeek
                                .caculateNextItem(
                                        getActivity(), loopDate, hour, minutes);
                    if (nextAlarmTime != null && !nextAlarmTime.after(stopLoopDate)) {
                        if (alarmTime != null &&
                                nextAlarmTime.before(alarmTime)) {
                            nextAlarmTime = alarmTime;
                        }
                        Date date = nextAlarmTime.getTime();
                        if (!timeNodes.containsKey(date)) {
                            timeNodes.put(date, new TimelineView.TimeNode(date, false));
                        }
                    }
                }
            }
        }
        return timeNodes;
    }
    //---------Refresh: End------------------------------

    //---------SwipeList: Start--------------------------
    /*
     * Text shown after an item has been swiped away
     */
    @Override
    protected CharSequence getDeleteString(ItemBase item) {
        // Groups get their own deleted message. Single items and any item that isn't a TimeSignal,
        // which here means instances, share the plain one.
        return getResources().getString((item instanceof TimeSignal)
                ? ((TimeSignal) item).isGroup() ? R.string.timesignal_group_deleted
                        : R.string.timesignal_deleted
                : R.string.timesignal_deleted);
    }

    @Override
    protected Uri getTimeLineUri() {
        // Uses the same parent-based URI that onCreate gives the time signal observer.
        return getParentItem() == null
                ? TimeSignal.CONTENT_URI
                : ContentUris.withAppendedId(TimeSignal.CONTENT_URI,
                        getParentItem().id);
    }

    @Override
    protected CursorLoader getItemCursorLoader() {
        // The top level loads signals, and the instance level loads only the instances under the
        // parent id.
        return getParentItem() == null ?
                TimeSignal.getTimeSignalsCursorLoader(getActivity()) :
                    TimeSignalInstance.getInstancesCursorLoader(getActivity(),
                            getParentItem().id);
    }

    @Override
    protected ItemBase deleteItemWithUndo(ItemBase deletedItem)
            throws RemoteException, OperationApplicationException {
        // Before a signal's rows go, its instances are read into ts.instances and each is
        // unregistered from TimeSignalStateMgr, so the returned object still carries them after
        // deletion. Deleting an instance unregisters only that instance. In both cases
        // updateNextTimeSignal runs last, once the rows are gone.
        Context context = getActivity();
        if (deletedItem instanceof TimeSignal) {
            TimeSignal ts = (TimeSignal) deletedItem;
            ts.instances.addAll(TimeSignalInstance.getInstancesByTimeSignalId(
                    context.getContentResolver(), deletedItem.id));
            for (TimeSignalInstance tsi : ts.instances) {
                TimeSignalStateMgr.unregisterInstance(context, tsi);
            }
            TimeSignal.deleteTimeSignal(context, ts);
        } else {
            TimeSignalInstance tsi = (TimeSignalInstance) deletedItem;
            TimeSignalStateMgr.unregisterInstance(context, tsi);
            TimeSignalInstance.deleteInstance(context, tsi);
        }
        TimeSignalStateMgr.updateNextTimeSignal(context);
        return deletedItem;
    }

    @Override
    protected void restoreDeletedItem(final ItemBase deletedItem) {
        // The restore runs off the main thread. A progress dialog is shown in onPreExecute and
        // dismissed in onPostExecute, both of which run on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog();
            }

            @Override
            protected Void doInBackground(Void... paras) {
                try {
                    // A signal is written back with restoreTimeSignal, and then its instance times
                    // are refreshed through fixTimeInstances. An instance is added back under the
                    // current parent item.
                    if (deletedItem instanceof TimeSignal) {
                        TimeSignal ts = (TimeSignal) deletedItem;
                        TimeSignal.restoreTimeSignal(getActivity(), ts);
                        TimeSignalStateMgr.fixTimeInstances(getActivity(), ts, true);
                    } else {
                        TimeSignal ts = (TimeSignal) getParentItem();
                        TimeSignalInstance tsi = (TimeSignalInstance) deletedItem;
                        // The instance row is added first. Its next time and state 1 are set
                        // afterwards, and only when both the parent and the instance are enabled;
                        // time becomes 0 if no next time is found. The result is then passed to
                        // registerInstance.
                        TimeSignalInstance.addInstance(getActivity(), tsi, true);
                        if (ts.enabled && tsi.enabled) {
                            Calendar cal = ts.daysOfWeek.caculateNextItem(
                                    getActivity(), null, tsi.hour, tsi.minutes);
                            tsi.time = cal == null ? 0 : cal.getTimeInMillis();
                            tsi.state = 1;
                        }
                        TimeSignalStateMgr.registerInstance(getActivity(), ts, tsi, true);
                    }
                } catch (Exception e) {
                    // Any failure is rethrown unchecked on the background thread, so onPostExecute
                    // doesn't run for that task.
                    throw new RuntimeException("Restore deleted item error!", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                dismissProgressDialog();

            }
        }.execute();
    }

    /**
     * Holds the views of one top-level row. The same holder serves both the single-item layout and
     * the group layout, and bindView hides whichever one doesn't apply.
     */
    public class TimeSignalItemHolder implements ItemHolder {

        LinearLayout listItem;
        View itemLayout;
        View groupLayout;
        TextTime clock;
        TableLayout groupClocks;
        TextView itemLabel;
        TextView groupLabel;
        TextView groupCount;
        Switch onoff;
        View settingsLayout;
        /**
         * The signal bound last. Selection checks and touch handling read its id.
         */
        TimeSignal timeSignal;

        // days-of-week summaries for items and groups
        TextView itemDaysOfWeek;
        TextView groupDaysOfWeek;

        @Override
        public long getItemId() {
            // Returns -1L until bindView assigns a signal.
            return timeSignal == null ? -1L : timeSignal.id;
        }

        @Override
        public ItemBase getItemObject() {
            return timeSignal;
        }

    };

    /**
     * Holds the views of one instance row at the instance level.
     */
    public class InstanceItemHolder implements ItemHolder {
        LinearLayout listItem;
        TextTime clock;
        TextView itemLabel;
        Switch onoff;
        TimeSignalInstance instance;
        /**
         * Visible only when the instance doesn't use the signal's settings, as set in bindView.
         */
        ImageView useSelfSetting;

        @Override
        public long getItemId() {
            // Returns -1L until bindView assigns an instance.
            return instance == null ? -1L : instance.id;
        }

        @Override
        public ItemBase getItemObject() {
            return instance;
        }

    }

    public class TimeSignalAdapter extends ItemAdapter{
        /**
         * One layout object shared by every row of group clocks: full width, with the height of
         * its content.
         */
        private final TableRow.LayoutParams mRowLayoutParams =
                new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        /**
         * Loaded once from the theme. It is set as the background only on clocks of enabled
         * instances.
         */
        private final Drawable mEnabledClockBG;

        public TimeSignalAdapter(Context context, long[] selectedItems, SwipeableListView list) {
            super(context, selectedItems, list);
            Resources resources = context.getResources();
            mEnabledClockBG =
                    resources.getDrawable(mActivityTheme.getResTheme().getGroupClockBackgroundResId());
        }

        @Override
        protected int getLayoutId() {
            return R.layout.timesignal_item;
        }

        @Override
        protected void setNewHolder(View view) {
            // Looks up each view once and stores the holder as the view's tag; bindView calls this
            // for any view that has no tag yet. The group days-of-week view is looked up inside
            // settingsLayout.
            TimeSignalItemHolder holder = new TimeSignalItemHolder();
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

            holder.itemDaysOfWeek = (TextView) view.findViewById(R.id.item_daysOfWeek);
            holder.groupDaysOfWeek = (TextView) holder.settingsLayout.findViewById(
                    R.id.group_daysOfWeek);
            view.setTag(holder);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A fresh TimeSignal is built from the cursor on every bind. The listeners below
            // capture it, so a recycled view always acts on the row it currently shows.
            final TimeSignal timeSignal = new TimeSignal(cursor);
            Object tag = view.getTag();
            if (tag == null) {
                setNewHolder(view);
                tag = view.getTag();
            }

            final TimeSignalItemHolder itemHolder = (TimeSignalItemHolder) tag;
            itemHolder.timeSignal = timeSignal;
            // The old listener is removed before setChecked. Otherwise the programmatic check on a
            // recycled view would run the previous row's listener and call enableTimeSignal on the
            // previous signal.
            itemHolder.onoff.setOnCheckedChangeListener(null);
            itemHolder.onoff.setChecked(timeSignal.enabled);
            itemHolder.onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableTimeSignal(timeSignal, isChecked);
                }
            });

            // Clock views are cleared on every bind, because a recycled group row still holds the
            // previous group's clocks.
            itemHolder.groupClocks.removeAllViews();
            // Group rows show the label, day summary, clock table and settings area. A tap on the
            // settings area opens that group's settings, and a tap on the row opens its instance
            // list. In both cases, a true result from doLongClick consumes the tap.
            if (timeSignal.isGroup()) {
                itemHolder.itemLayout.setVisibility(View.GONE);
                itemHolder.itemDaysOfWeek.setVisibility(View.GONE);
                itemHolder.groupLayout.setVisibility(View.VISIBLE);
                itemHolder.settingsLayout.setVisibility(View.VISIBLE);
                itemHolder.groupDaysOfWeek.setText(timeSignal.daysOfWeek.getSummary(mContext));
                itemHolder.groupLabel.setText(timeSignal.getLabelOrDefault(context));
                setGroupClocks(timeSignal.id, itemHolder.groupClocks, itemHolder.groupCount);
                itemHolder.settingsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        if (doLongClick(clickedView)) return;
                        doItemClick(timeSignal, null);
                    }
                });

                itemHolder.settingsLayout.setOnLongClickListener(mLongClickListener);

                itemHolder.listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (doLongClick(v)) return;
                        startInstanceListActivity(timeSignal);
                    }
                });
                ImageView iv = (ImageView) itemHolder.settingsLayout.findViewById(R.id.settings_img);
                iv.setImageResource(mActivityTheme.getResTheme().getActionSettingsDrawableId());
            } else {
                itemHolder.itemLayout.setVisibility(View.VISIBLE);
                itemHolder.itemDaysOfWeek.setVisibility(View.VISIBLE);
                itemHolder.groupLayout.setVisibility(View.GONE);
                itemHolder.settingsLayout.setVisibility(View.GONE);
                itemHolder.clock.setTime(timeSignal.hour, timeSignal.minutes);
                itemHolder.itemDaysOfWeek.setText(timeSignal.daysOfWeek.getSummary(mContext));
                itemHolder.itemLabel.setText(timeSignal.getLabelOrDefault(context));
                // Single items query their instances on every bind and use the first one, so a tap
                // opens settings with that instance. With no instance, the row's click listener is
                // removed and a tap does nothing.
                List<TimeSignalInstance> tsis =
                        TimeSignalInstance.getInstancesByTimeSignalId(
                                mContext.getContentResolver(), timeSignal.id);
                final TimeSignalInstance instance =
                        tsis == null || tsis.size() == 0 ? null : tsis.get(0);
                if (instance != null) {
                    itemHolder.listItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (doLongClick(v)) return;
                            doItemClick(timeSignal, instance);
                        }
                    });
                } else {
                    itemHolder.listItem.setOnClickListener(null);
                }
            }
            // Background and alpha are set from mSelectedItems on every bind, since a recycled
            // view may keep the previous row's look.
            setNormalItem(itemHolder);
            itemHolder.listItem.setOnLongClickListener(mLongClickListener);

            // Gives pressed feedback. Any event other than up or cancel shows the pressed
            // background unless the row is selected, and up or cancel restores the normal look.
            // Returning false leaves the event to the click and long-click listeners.
            itemHolder.listItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    int event = action & MotionEvent.ACTION_MASK;
                    if (event == MotionEvent.ACTION_UP
                            || event == MotionEvent.ACTION_CANCEL) {
                        setNormalItem(itemHolder);
                        return false;
                    }
                    if (!mSelectedItems.contains(itemHolder.timeSignal.id)) {
                        itemHolder.listItem.setBackgroundResource(
                                mActivityTheme.getItemPressedBackgroundResId());
                    }

                    return false;
                }

            });
        }

        /**
         * Selected rows get the selected background and half alpha; all other rows get the normal
         * background and full alpha.
         */
        private void setNormalItem(TimeSignalItemHolder itemHolder) {
            if (mSelectedItems.contains(itemHolder.timeSignal.id)) {
                itemHolder.listItem.setBackgroundResource(
                        mActivityTheme.getItemSelectedBackgroundResId());
                setItemAlpha(itemHolder, true);
            } else {
                itemHolder.listItem.setBackgroundResource(
                        mActivityTheme.getItemBackgroundResId());
                setItemAlpha(itemHolder, false);
            }
        }

        private void setItemAlpha(TimeSignalItemHolder holder, boolean selected) {
            // Alpha is 0.5 for selected rows and 1.0 otherwise. It is applied to the views of both
            // layouts, whether they are visible or not.
            float alpha = selected ? 0.5f : 1.0f;
            holder.clock.setAlpha(alpha);
            holder.itemLabel.setAlpha(alpha);
            holder.groupLabel.setAlpha(alpha);
            holder.groupCount.setAlpha(alpha);
            holder.itemDaysOfWeek.setAlpha(alpha);
            holder.groupDaysOfWeek.setAlpha(alpha);
        }

        private void doItemClick(TimeSignal timeSignal, TimeSignalInstance instance) {
            startSettingsActivity(timeSignal, instance);
        }

        /**
         * Fills groupClocks with rows of mGroupClockCount clocks. With mGroupClockCount 4 and 6
         * instances, rows start at counts 0 and 4; after the loop 6 % 4 is 2, so 2 placeholders
         * complete the second row. Clocks are drawn only when isShowItems is true, but the count
         * text is always set.
         */
        private void setGroupClocks(long groupId, LinearLayout groupClocks, TextView groupCount) {
            // For -1L the method returns with no clocks drawn and the count text unchanged.
            if (groupId == -1L) return;

            List<TimeSignalInstance> instances =
                    TimeSignalInstance.getInstancesByTimeSignalId(
                            mContext.getContentResolver(), groupId);
            if (instances != null && TimeSignalPreferences.isShowItems(mContext)) {
                int count = 0;
                TableRow row = null;
                for (TimeSignalInstance instance : instances) {
                    // A new row starts at the first instance and after every mGroupClockCount
                    // clocks.
                    if (row == null || count % mGroupClockCount == 0) {
                        row = new TableRow(mContext);
                        row.setLayoutParams(mRowLayoutParams);
                        groupClocks.addView(row);
                    }

                    count++;
                    LinearLayout clockView = (LinearLayout) mFactory.inflate(R.layout.group_clock_item,
                            row, false);
                    TextTime clock =
                            (TextTime) clockView.findViewById(R.id.group_clock);
                    if (instance.enabled) {
                        clock.setBackground(mEnabledClockBG);
                    }
                    row.addView(clockView);
                    clock.setTime(instance.hour, instance.minutes);
                }

                // pad the last row with placeholders
                if (count % mGroupClockCount != 0 && row != null) {
                    int remains = mGroupClockCount - (count % mGroupClockCount);
                    for (int i = 0; i < remains; i++) {
                        View vDummy = mFactory.inflate(R.layout.group_clock_dummy_item, row, false);
                        row.addView(vDummy);
                    }
                }
            }

            // Counts all instances, enabled or not. Exactly one uses the singular string, while
            // any other count, such as 0 or 3, uses the formatted string.
            int count = instances == null ? 0 : instances.size();
            if (count == 1) {
                groupCount.setText(mContext.getString(R.string.timesignal_count_one));
            } else {
                groupCount.setText(mContext.getString(R.string.timesignal_count, count));
            }
        }

    }

    public class InstanceAdapter extends ItemAdapter {
        /**
         * The signal whose instances this adapter shows. Every row tap opens settings with it.
         */
        private final TimeSignal mParent;

        public InstanceAdapter(Context context, long[] selectedItems,
                SwipeableListView list, TimeSignal parent) {
            super(context, selectedItems, list);
            mParent = parent;
        }

        @Override
        protected void setNewHolder(View view) {
            InstanceItemHolder holder = new InstanceItemHolder();
            holder.listItem = (LinearLayout) view.findViewById(R.id.list_item);
            holder.clock = (TextTime) view.findViewById(R.id.digital_clock);
            holder.itemLabel = (TextView) view.findViewById(R.id.item_label);
            holder.onoff = (Switch) view.findViewById(R.id.onoff);
            holder.useSelfSetting = (ImageView) view.findViewById(R.id.self_settings);
            view.setTag(holder);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Follows the same binding order as the top-level adapter: a fresh object from the
            // cursor, the holder created on first use, then the switch updated with its listener
            // detached.
            final TimeSignalInstance instance = new TimeSignalInstance(cursor);
            Object tag = view.getTag();
            if (tag == null) {
                setNewHolder(view);
                tag = view.getTag();
            }
            final InstanceItemHolder itemHolder = (InstanceItemHolder) tag;
            itemHolder.instance = instance;
            // Detached first, so setChecked on a recycled view doesn't call enableInstance on the
            // previous instance.
            itemHolder.onoff.setOnCheckedChangeListener(null);
            itemHolder.onoff.setChecked(instance.enabled);
            itemHolder.onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableInstance(instance, isChecked);
                }
            });
            itemHolder.clock.setTime(instance.hour, instance.minutes);
            itemHolder.itemLabel.setText(instance.getLabelOrDefault(context));
            // The self-settings icon appears only when useTsSetting is false.
            if (instance.useTsSetting) {
                itemHolder.useSelfSetting.setVisibility(View.GONE);
            } else {
                itemHolder.useSelfSetting.setVisibility(View.VISIBLE);
            }

            itemHolder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (doLongClick(v)) return;
                    doItemClick(mParent, instance);
                }
            });
            setNormalItem(itemHolder);
            itemHolder.listItem.setOnLongClickListener(mLongClickListener);

            // Applies the same pressed-feedback rule as the top-level rows, keyed by the instance
            // id instead of the signal id.
            itemHolder.listItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    int event = action & MotionEvent.ACTION_MASK;
                    if (event == MotionEvent.ACTION_UP
                            || event == MotionEvent.ACTION_CANCEL) {
                        setNormalItem(itemHolder);
                        return false;
                    }
                    if (!mSelectedItems.contains(itemHolder.instance.id)) {
                        itemHolder.listItem.setBackgroundResource(
                                mActivityTheme.getItemPressedBackgroundResId());
                    }

                    return false;
                }
            });
        }

        /**
         * Selected instances get the selected background and half alpha; others get the normal
         * background and full alpha.
         */
        private void setNormalItem(InstanceItemHolder itemHolder) {
            if (mSelectedItems.contains(itemHolder.instance.id)) {
                itemHolder.listItem.setBackgroundResource(
                        mActivityTheme.getItemSelectedBackgroundResId());
                setItemAlpha(itemHolder, true);
            } else {
                itemHolder.listItem.setBackgroundResource(
                        mActivityTheme.getItemBackgroundResId());
                setItemAlpha(itemHolder, false);
            }
        }

        private void setItemAlpha(InstanceItemHolder holder, boolean selected) {
            float alpha = selected ? 0.5f : 1.0f;
            holder.clock.setAlpha(alpha);
            holder.itemLabel.setAlpha(alpha);
            holder.useSelfSetting.setAlpha(alpha);
        }

        private void doItemClick(TimeSignal timeSignal, TimeSignalInstance instance) {
            startSettingsActivity(timeSignal, instance);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.timesignal_instance_item;
        }

    }

    @Override
    protected ItemAdapter newItemAdapter(long[] selectedItems, SwipeableListView list) {
        // Picks the adapter by level. At the instance level the parent is cast to TimeSignal and
        // kept by the adapter.
        return getParentItem() == null ?
                new TimeSignalAdapter(getActivity(), selectedItems, list) :
                    new InstanceAdapter(getActivity(), selectedItems, list, (TimeSignal) getParentItem());
    }

    @Override
    protected void deleteSelectedItems(final ItemBase parent, final long[] selectedItems) {
        // Runs off the main thread without a progress dialog, and schedules are removed before
        // rows. At the top level, every instance of each selected signal is unregistered, and then
        // the signals are deleted in one call. At the instance level, each selected instance is
        // read back and unregistered, and then all are deleted under parent.id.
        // updateNextTimeSignal runs once at the end.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Context context = getActivity();
                try {
                    if (parent == null) {
                        for (long tsId : selectedItems) {
                            TimeSignalStateMgr.unregisterAllInstance(context, tsId);
                        }
                        TimeSignal.deleteTimeSignals(context, selectedItems);
                    } else {
                        ContentResolver cr = context.getContentResolver();
                        for (long tsiId : selectedItems) {
                            TimeSignalInstance tsi =
                                    TimeSignalInstance.getInstance(cr, tsiId);
                            TimeSignalStateMgr.unregisterInstance(context, tsi);
                        }
                        TimeSignalInstance.deleteInstances(context, parent.id, selectedItems);
                    }

                    TimeSignalStateMgr.updateNextTimeSignal(context);
                } catch (Exception e) {
                    // Failures are rethrown unchecked on the background thread.
                    throw new RuntimeException("Delete selected item error!", e);
                }
                return null;
            }
        }.execute();
    }

    @Override
    protected boolean hasCopiedSettings() {
        // Delegates to the same TimeSignalUtils class that copyItemSettings and pasteItemSettings
        // use.
        return TimeSignalUtils.hasCopiedSettings();
    }

    @Override
    protected void copyItemSettings(ItemBase parent, long itemId) {
        // The source is read fresh from the resolver by id: a signal at the top level, or an
        // instance under a parent.
        if (parent == null) {
            TimeSignalUtils.copyTimeSignalSettings(getActivity(),
                    TimeSignal.getTimeSignal(getActivity().getContentResolver(), itemId));
        } else {
            TimeSignalUtils.copyTimeSignalSettings(getActivity(),
                    TimeSignalInstance.getInstance(getActivity().getContentResolver(), itemId));
        }
    }

    @Override
    protected void pasteItemSettings(final ItemBase item, final long[] selectedItems) {
        // Does nothing without a selection or copied settings. Otherwise a cancelable confirmation
        // dialog is shown, with one callback shared by both buttons. Only OK pastes into the
        // selected ids and ends action mode, and either button dismisses the dialog.
        if (selectedItems == null || selectedItems.length == 0
                || !TimeSignalUtils.hasCopiedSettings())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Resources r = getActivity().getResources();
        String content = r.getString(R.string.timesignal_paste_confirmation);
        DialogInterface.OnClickListener confirmationCallback =  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    TimeSignalUtils.pasteTimeSignalSettings(getActivity(),
                            (TimeSignal) item, selectedItems);
                    finishActionMode();
                }

                dialog.dismiss();
            }
        };

        AlertDialog mAlertDialog = builder.setCancelable(true)
                .setTitle(R.string.title_paste)
                .setMessage(content)
                .setNegativeButton(
                        r.getString(android.R.string.cancel),
                        confirmationCallback)
                .setPositiveButton(
                        r.getString(android.R.string.ok),
                        confirmationCallback)
                .show();
        // The dialog is styled only after show() has created it.
        WidgetUtils.brandAlertDialog(mAlertDialog);
    }

    /**
     * The object and its row are updated first. When enabling, the next time from the parent's
     * days of week is stored with state 1, or 0 if none is found. registerInstance runs for
     * enabling and disabling alike. The toast appears only when the parent is enabled, the
     * instance is being enabled and a time was found.
     */
    private void enableInstance(TimeSignalInstance instance, boolean enable) {
        instance.enabled = enable;
        TimeSignalInstance.enableInstance(getActivity(), instance, enable);

        TimeSignal ts = (TimeSignal) getParentItem();
        if (enable) {
            Calendar calendar = ts.daysOfWeek.caculateNextItem(
                    getActivity(), null, instance.hour, instance.minutes);
            instance.time = calendar == null ? 0 : calendar.getTimeInMillis();
            instance.state = 1;
        }
        TimeSignalStateMgr.registerInstance(getActivity(), ts, instance, true);
        if (ts.enabled && enable && instance.time > 0) {
            Utils.showTimeSignalToast(getActivity(), ts, instance);
        }
    }

    private void enableTimeSignal(TimeSignal ts, boolean enable) {
        // The row is written first, and then instance times are refreshed with fixTimeInstances
        // for both states. A toast follows only when enabling, and any failure is rethrown
        // unchecked.
        ts.enabled = enable;
        try {
            TimeSignal.enableTimeSignal(getActivity(), ts, enable);
            TimeSignalStateMgr.fixTimeInstances(getActivity(), ts, true);
            if (enable) {
                Utils.showTimeSignalToast(getActivity(), ts, null);
            }
        } catch (Exception e) {
            throw new RuntimeException("Enable time signal error!", e);
        }
    }

    /**
     * The signal is always passed under "timesignal.extras". The instance key is added only when
     * an instance is given, which new groups don't have. SINGLE_TOP together with REORDER_TO_FRONT
     * brings an existing settings activity forward instead of stacking a second one.
     */
    private void startSettingsActivity(TimeSignal timeSignal, TimeSignalInstance instance) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), TimeSignalSettingsActivity.class);
        intent.putExtra("timesignal.extras", timeSignal);
        if (instance != null) {
            intent.putExtra("timesignal.instance.extras", instance);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Opens the instance list for a group, passing the group under "parent.extras" with the same
     * flags as the settings screen.
     */
    private void startInstanceListActivity(TimeSignal timeSignal) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), InstanceListActivity.class);
        intent.putExtra("parent.extras", timeSignal);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    protected int getEmptyStringRes() {
        // Message resource for an empty list at either level.
        return R.string.no_timesignals;
    }

    @Override
    protected int getMissedStringRes() {
        return R.string.missed_timesignal_has_been_deleted;
    }
}
