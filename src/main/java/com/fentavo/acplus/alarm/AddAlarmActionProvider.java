/*
 * Supplies the drop-down for an action-bar item that creates alarms. Each time the submenu opens,
 * it inflates R.menu.add_alarm and routes every entry's clicks back to this provider. It also
 * gives the single-alarm, alarm-group and calendar-group entries their theme icons. A click first
 * checks the app's feature limits and either shows an info dialog, or builds a default Alarm,
 * adjusts its type and fields, and opens AlarmSettingsActivity with it as an extra. The
 * calendar-group entry first goes through a list dialog of event calendars, and nothing is stored
 * by this class itself.
 */
package com.fentavo.acplus.alarm;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.calendar.CalendarInfo;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.theme.ResTheme;
import com.fentavo.acplus.utils.WidgetUtils;

import java.util.List;

public class AddAlarmActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

    private FragmentManager mFragmentManager;
    private Context mContext;
    /**
     * Theme source for the submenu icons; only its three action drawable ids are read here.
     */
    protected ResTheme mActionIcon;

    public AddAlarmActionProvider(Context context, FragmentManager manager, ResTheme actionIcon) {
        super(context);
        mContext = context;
        mFragmentManager = manager;
        mActionIcon = actionIcon;
    }

    /**
     * Returning null leaves the item without an action view, so the item's content comes from the
     * submenu that hasSubMenu announces.
     */
    @Override
    public View onCreateActionView() {
        // We don't want an action view so just return null.
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // The framework calls this before each display, so clearing first keeps repeated openings
        // from stacking duplicate entries.
        subMenu.clear();
        MenuInflater inflater = new MenuInflater(mContext);
        inflater.inflate(R.menu.add_alarm, subMenu);
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem item = subMenu.getItem(i);
            // Every inflated entry reports clicks to onMenuItemClick, including any entry that
            // matches none of the icon branches below.
            item.setOnMenuItemClickListener(this);

            if (item.getItemId() == R.id.add_alarm_item) {
                item.setIcon(mActionIcon.getActionAlarmDrawableId());
            }else if (item.getItemId() == R.id.add_alarm_group) {
                item.setIcon(mActionIcon.getActionAlarmGroupDrawableId());
            } else if (item.getItemId() == R.id.add_calendar_group) {
                item.setIcon(mActionIcon.getActionCalendarGroupDrawableId());
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.add_alarm_item) {
            // A limit of zero or less disables the check. With a limit of 5 and a type-11 count of
            // 5 (11 is the type addAlarm assigns), the info dialog is shown instead of creating an
            // alarm.
            int maxAlarm = VersionUtils.getAppFeatures(mContext).getMaxItemNum();
            if (maxAlarm > 0 && Alarm.getAlarmCount(mContext.getContentResolver(), 11) >= maxAlarm) {
                InfoDialogFragment.showInfo(mContext, mFragmentManager, "max_alarm_item", mContext.getString(R.string.title_info), 0, null);
            } else {
                addAlarm();
            }
        } else {
            // Every entry other than the single-alarm item lands here, so both group kinds share
            // the group limit, counted with type 10 as assigned by addAlarmGroup and
            // addCalendarGroup. An entry matching neither group id does nothing.
            int maxAlarmGroup = VersionUtils.getAppFeatures(mContext).getMaxGroupNum();
            if (maxAlarmGroup > 0 && Alarm.getAlarmCount(mContext.getContentResolver(), 10) >= maxAlarmGroup) {
                InfoDialogFragment.showInfo(mContext, mFragmentManager, "max_alarm_group", mContext.getString(R.string.title_info), 0, null);
            } else if (item.getItemId() == R.id.add_alarm_group) {
                addAlarmGroup();
            } else if (item.getItemId() == R.id.add_calendar_group) {
                showCalendarGroupDialog();
            }
        }

        // The click is reported as handled in all cases, including when a limit dialog was shown.
        return true;
    }

    /**
     * Add new alarm item.
     */
    private void addAlarm() {
        Alarm a = Alarm.getDefaultAlarm(mContext.getContentResolver(), 0);
        // Each creation path starts from the default alarm and overwrites its id with -1, its type
        // and its enabled flag before handing it to the settings screen.
        a.id = -1L;
        a.type = 11;
        a.enabled = true;
        // Only single alarms get an AlarmInstance, built from the default alarm's own hour and
        // minutes.
        startSettingsActivity(a, new AlarmInstance(a, a.hour, a.minutes, true, true));
    }

    /**
     * Add new alarm group
     */
    private void addAlarmGroup() {
        Alarm a = Alarm.getDefaultAlarm(mContext.getContentResolver(), 0);
        a.id = -1L;
        a.type = 10;
        a.enabled = true;
        startSettingsActivity(a, null);
    }

    private void showCalendarGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.new_group_title_calendar);
        final List<CalendarInfo> calendars = new CalendarMgr(mContext).queryEventCalendars();
        // A null or empty result shows a message with only an OK button, so no group can be
        // created from this dialog.
        if (calendars == null || calendars.size() == 0) {
            builder.setMessage(R.string.msg_none_available_calendar).setPositiveButton(android.R.string.ok, null);
        } else {
            BaseAdapter adapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return calendars.size();
                }

                @Override
                public Object getItem(int i) {
                    return calendars.get(i);
                }

                @Override
                public long getItemId(int i) {
                    // Row ids are the calendars' own ids rather than list positions.
                    return calendars.get(i).getId();
                }

                @Override
                public View getView(int i, View convertView, ViewGroup viewGroup) {
                    View row = convertView;
                    if (row == null) {
                        row = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, viewGroup, false);
                    }
                    CalendarInfo calendar = calendars.get(i);
                    // The second line is the account name followed directly by the sync label in
                    // parentheses, with no space between them.
                    String syncStatus = calendar.isSyncEvents() ? mContext.getString(R.string.label_sync) : mContext.getString(R.string.label_none_sync);
                    ((android.widget.TextView) row.findViewById(android.R.id.text1)).setText(calendar.getDisplayName());
                    ((android.widget.TextView) row.findViewById(android.R.id.text2)).setText(calendar.getAccountName() + "(" + syncStatus + ")");
                    return row;
                }
            };
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The clicked position indexes the same list the adapter shows, so the chosen
                    // row maps to its CalendarInfo.
                    addCalendarGroup(calendars.get(i));
                }
            }).setNegativeButton(android.R.string.cancel, null);
        }
        WidgetUtils.brandAlertDialog(builder.show());
    }

    private void addCalendarGroup(CalendarInfo calendarInfo) {
        Alarm alarm = Alarm.getDefaultAlarm(mContext.getContentResolver(), 0);
        alarm.id = -1L;
        alarm.type = 10;
        alarm.label = calendarInfo.getDisplayName();
        // The group is tied to the chosen calendar by its id and account name, and it is labeled
        // with the calendar's display name.
        alarm.calendarId = calendarInfo.getId();
        alarm.calendarAccount = calendarInfo.getAccountName();
        // Unlike addAlarmGroup, this path also sets calendarTime to Alarm's default.
        alarm.calendarTime = Alarm.getDefaultCalendarTime();
        alarm.enabled = true;
        startSettingsActivity(alarm, null);
    }

    private void startSettingsActivity(Alarm alarm, AlarmInstance instance) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mContext, AlarmSettingsActivity.class);

        // Pass the alarm and, if any, its instance to the settings screen.
        intent.putExtra("alarm.extras", alarm);
        if (instance != null) {
            intent.putExtra("alarm.instance.extras", instance);
        }
        // With these flags, an existing AlarmSettingsActivity in the task is brought forward
        // instead of stacking a new one. An instance already on top receives the intent through
        // onNewIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }
}
