/*
 * Dialog that lets the user put a single date into any of the personal specific-day groups.
 * onCreateView restores the date from saved state or arguments and loads the personal groups. It
 * then seeds mValues with the ids already enabled for that date. The list adapter adds and removes
 * ids in that same set as checkboxes change. set() compares the set with the stored state, adds or
 * deletes day rows to match, notifies the groups content URI and broadcasts a refresh for the
 * changed ids before dismissing.
 */
package com.fentavo.acplus.specifiyday;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PersonalGroupSettingsFragment extends DialogFragment {

	private List<SpecificDayGroup> mGroups;
	/**
	 * Ids of the checked groups; the adapter holds the same set by reference and edits it in
	 * place, and set() reads it.
	 */
	private Set<Long> mValues;
	private SpecificDayMgr mSPDMgr;
	private SpecificDayUtils mSpecificDayUtils;

	private Button mSetButton;

	private static final String DATE_KEY = "spd.date";

	private Calendar mDate;

	/**
	 * The date travels as epoch milliseconds under DATE_KEY so it survives fragment recreation;
	 * date must not be null.
	 */
	public static PersonalGroupSettingsFragment newInstance(Calendar date) {
		final PersonalGroupSettingsFragment frag = new PersonalGroupSettingsFragment();
		Bundle args = new Bundle();
		args.putLong(DATE_KEY, date.getTimeInMillis());
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WidgetUtils.brandDialog(getDialog());
		mSPDMgr = new SpecificDayMgr(getActivity());
		mSpecificDayUtils = new SpecificDayUtils(getActivity());
		mDate = Calendar.getInstance();
		// Saved state takes precedence over the arguments; a stored -1 leaves mDate at the current
		// time.
		if (savedInstanceState != null && savedInstanceState.containsKey(DATE_KEY)) {
			long time = savedInstanceState.getLong(DATE_KEY, -1);
			if (time != -1) {
				mDate.setTimeInMillis(time);
			}
		} else {
			Bundle args = getArguments();
			// getArguments must be non-null here, which holds when the fragment is built through
			// newInstance.
			long time = args.getLong(DATE_KEY);
			mDate.setTimeInMillis(time);
		}
		ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(getActivity());
		Resources res = getActivity().getResources();
		// Inflating through a themed wrapper makes the layout pick up the current app theme.
		LayoutInflater themeInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), factory.getActivityTheme().getThemeResId()));
		View root = themeInflater.inflate(R.layout.specific_day_selector_dialog, container, false);
		root.setBackgroundColor(res.getColor(factory.getDialogTheme().getBackgroundColorId()));
		root.findViewById(R.id.spd_list).setBackgroundColor(res.getColor(factory.getDialogTheme().getContentBackgroundColorId()));
		// This dialog does not use the include/exclude control of the shared selector layout.
		root.findViewById(R.id.includeExclude).setVisibility(View.GONE);
		mGroups = mSPDMgr.getPersionalSpecificDayGroups();
		ListView lv = (ListView) root.findViewById(R.id.specificDaygroups);
		TextView noGroupView = (TextView) root.findViewById(R.id.none_group_msg);
		Button cancel = (Button) root.findViewById(R.id.cancelButton);
		mSetButton = (Button) root.findViewById(R.id.setButton);
		// With no personal groups the list is hidden, a message is shown, and the set button is
		// disabled and gets no click listener, so set() cannot run from it.
		if (mGroups == null || mGroups.size() <= 0) {
			noGroupView.setVisibility(View.VISIBLE);
			noGroupView.setText(R.string.msg_no_personal_specificday_group);
			lv.setVisibility(View.GONE);
			mSetButton.setEnabled(false);
		} else {
			noGroupView.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			// initValues must run before the adapter is built, because the adapter keeps a
			// reference to mValues.
			initValues(mGroups);
			lv.setAdapter(new SpecificDayGroupAdapter(getActivity(), mValues, mGroups));
			mSetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					set();
				}
			});
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();

			}
		});
		getDialog().setTitle(R.string.label_specificday_settings);
		return root;
	}

	/**
	 * Each group's membership is checked against the date formatted with the shared app date
	 * format, the same string set() later uses.
	 */
	private void initValues(List<SpecificDayGroup> groups) {
		mValues = new HashSet<Long>();
		String dateStr = Utils.getDateFormat().format(mDate.getTime());
		for (SpecificDayGroup group : groups) {
			if (mSPDMgr.isEnableSpecificDay(group.getId(), dateStr)) {
				mValues.add(group.getId());
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(DATE_KEY, mDate.getTimeInMillis());
	}

	/**
	 * Renders one row per group with its label, a type title looked up by group type, and a
	 * checkbox bound to the shared id set.
	 */
	private class SpecificDayGroupAdapter extends BaseAdapter {

		private final String[] mTypeTitles;
		private List<SpecificDayGroup> mGroups;
		private final LayoutInflater mFactory;
		private Set<Long> mSelectedGroupIds;

		public SpecificDayGroupAdapter(Context context, Set<Long> selected, List<SpecificDayGroup> groups) {
			mSelectedGroupIds = selected;
			mFactory = LayoutInflater.from(context);
			mGroups = groups;
			mTypeTitles = context.getResources().getStringArray(R.array.specificday_group_types);
		}

		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mGroups.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mFactory.inflate(R.layout.specific_day_selector_item, parent, false);
			}
			final SpecificDayGroup group = mGroups.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.groupName);
			TextView info = (TextView) convertView.findViewById(R.id.groupInfo);
			CheckBox enabled = (CheckBox) convertView.findViewById(R.id.groupAvailable);
			name.setText(group.getLabel());
			// The group type is used as an index into the specificday_group_types array, so every
			// type must be below that array's length.
			info.setText(mTypeTitles[group.getType()]);
			// The listener is cleared before setChecked because a recycled view still carries the
			// previous row's listener, which would otherwise add or remove the wrong group id.
			enabled.setOnCheckedChangeListener(null);
			enabled.setChecked(mSelectedGroupIds.contains(group.getId()));
			enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						mSelectedGroupIds.add(group.getId());
					} else {
						mSelectedGroupIds.remove(group.getId());
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Applies only the differences. For each group the stored state for the date is read again: a
	 * row is deleted when the group is unchecked and added when newly checked, and unchanged
	 * groups are left alone.
	 */
	private void set() {
		if (mGroups == null || mGroups.size() == 0) {
			return;
		}
		String dateStr = Utils.getDateFormat().format(mDate.getTime());
		Set<Long> modifiedGroupIds = new HashSet<Long>();
		for (SpecificDayGroup group : mGroups) {
			boolean isSet = mSPDMgr.isEnableSpecificDay(group.getId(), dateStr);
			if (isSet) {
				if (!mValues.contains(group.getId())) {
					// A group counts as modified only when the delete actually removed rows.
					int ret = mSPDMgr.deleteSpecificDays(group.getId(), dateStr, false);
					if (ret > 0) {
						modifiedGroupIds.add(group.getId());
					}
				}
			} else {
				if (mValues.contains(group.getId())) {
					// The group label becomes the day's name and, through the constructor, its
					// external id; repeat is off.
					SpecificDay specificDay = new SpecificDay(group.getLabel(), dateStr, false, group.getId());
					mSPDMgr.addSpecificDay(specificDay, false);
					modifiedGroupIds.add(group.getId());
				}
			}
		}
		// The notification and broadcast fire once, only when at least one group changed. For
		// example, adding to group 3 and removing from group 5 sends both ids, in the set's
		// iteration order.
		if (modifiedGroupIds.size() > 0) {
			getActivity().getContentResolver().notifyChange(SpecificDayGroupsColumns.CONTENT_URI, null);
			long[] updateIds = new long[modifiedGroupIds.size()];
			int i = 0;
			for (long id : modifiedGroupIds) {
				updateIds[i++] = id;
			}
			mSpecificDayUtils.broadcastRefreshIntent(updateIds);
		}
		dismiss();
	}

	public interface SpecificDaySettingsListener {
		public void onSpecificDaySet(int day, Set<Long> days, boolean isEnabled);
	}

}
