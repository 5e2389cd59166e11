/*
 * Shows and edits the specific days of one group, loaded by a CursorLoader from the specific-days
 * content URI and filtered by that group's id. The group comes from the intent extra, and the
 * activity finishes at once when it cannot be found. Personal groups can add, rename and delete
 * days, with undo after a swipe. Other groups can flip days on and off and refresh the group.
 * Every database change runs in an AsyncTask through SpecificDayMgr and is then announced with
 * broadcastRefreshIntent. The adapter's selection map drives the contextual action mode, and a
 * ContentObserver on the group plus a midnight runnable restart the loader.
 */
package com.fentavo.acplus.specifiyday;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.LabelDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.calendar.CalendarInfo;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.ToastMaster;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.ActionableToastBar;
import com.fentavo.acplus.widget.ColorChipView;
import com.fentavo.acplus.widget.swipeablelistview.SwipeLayout;
import com.fentavo.acplus.widget.swipeablelistview.SwipeableListView;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Displays the currently defined List of SpecificDays.
 * */
public class SpecificDaysActivity extends Activity implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnLongClickListener,
		ActionMode.Callback, DialogInterface.OnClickListener {

	/**
	 * Intent extra key holding the group id as a long; onCreate treats a missing value (-1) the
	 * same as an unknown group.
	 */
	public static final String GROUPID_EXTRAS = "groupid.extras";

	/**
	 * Helper used for calendar lookups, cache refresh, refresh broadcasts and re-downloading
	 * holiday groups.
	 */
	private SpecificDayUtils mSpecificDayUtils;

	private SwipeableListView mSpecificDaysList;

	private SpecificDaysItemAdapter mAdapter;

	/**
	 * Reads and writes days and groups; onCreate calls it on the UI thread, and every other call
	 * is made from background tasks.
	 */
	private SpecificDayMgr mSpecificDayMgr;

	/**
	 * Set once in onCreate and not null after it returns normally, because the activity finishes
	 * when it is missing; the header checkbox changes its show flag in place.
	 */
	private SpecificDayGroup mGroup;

	private ActivityTheme mActivityTheme;

	/**
	 * Shows the undo action after a single swipe-delete; the day to put back is kept in
	 * mDeletedSpecificDay.
	 */
	private ActionableToastBar mUndoBar;
	/**
	 * True while an undo is on offer; hideUndoBar and the undo action reset it.
	 */
	private boolean mUndoShowing = false;
	/**
	 * Together with mInAction, records an open confirmation dialog so onResume can show it again;
	 * mInAction is -1 when no dialog is open.
	 */
	private boolean mInConfirmation = false;
	private int mInAction = -1;

	// ad
	private AdView mADView;
	/**
	 * Container for the ad view; the layout may not include it, so each use checks for null.
	 */
	private LinearLayout mADLayout;

	private View mHeaderView;
	private ProgressDialog mProgressDialog;

	private ActionMode mActionMode;

	private SpecificDay mDeletedSpecificDay;

	/**
	 * Created with the activity on the main thread, so the ContentObserver and the midnight
	 * runnable posted through it run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is chosen before initialize calls setContentView, because views inflated
		// before setTheme would keep the default theme.
		mActivityTheme = ThemeUtils.getCurrentThemeFactory(this)
				.getActivityTheme();
		super.setTheme(mActivityTheme.getThemeResId());

		mSpecificDayMgr = new SpecificDayMgr(this);
		mSpecificDayUtils = new SpecificDayUtils(this);

		mGroup = null;
		// -1 is the default when the extra is absent, and in that case no lookup is made.
		final long groupId = getIntent().getLongExtra(GROUPID_EXTRAS, -1);
		if (groupId != -1) {
			mGroup = mSpecificDayMgr.getSpecificDayGroup(groupId);
		}
		if (mGroup == null) {
			// The early return keeps every later step, which dereferences mGroup, from running on
			// a finishing activity.
			finish();
			return;
		}

		// initialize builds the views and the adapter; updateLayout then puts the group label in
		// the action bar.
		initialize(savedInstanceState);
		updateLayout();

		this.mADLayout = (LinearLayout) this.findViewById(R.id.layout_ad);
		// The ad is created only when the app features allow ads; otherwise its space is collapsed
		// with GONE.
		if (mADLayout != null) {
			if (VersionUtils.getAppFeatures(this).isShowAD()) {
				// 初始化广告
				this.mADView = Utils.getAppAdView(this, mADLayout);
			} else {
				mADLayout.setVisibility(View.GONE);
			}
		}

		// Loader id 0 is the only loader; groupChanged restarts it under the same id.
		getLoaderManager().initLoader(0, null, this);

		// The tip is shown only on a fresh start, not after recreation, and only for groups that
		// are not personal.
		if (savedInstanceState == null && !mGroup.isPrivate()) {
			InfoDialogFragment.showTip(this, getFragmentManager(),
					"spd_group_not_personal", null);
		}
	}

	/**
	 * Calendar and all-day groups get the calendar header, API groups the country header, and
	 * personal groups the personal header. Any other group gets no header, and mHeaderView stays
	 * null. initialize calls this before setAdapter, which older Android releases require for
	 * header views.
	 */
	private void initListHeader() {
		if (this.mGroup.isGoogleCalendar() || this.mGroup.isAllDay()) {
			this.mHeaderView = this.getLayoutInflater().inflate(
					R.layout.specificday_group_calendar_header,
					mSpecificDaysList, false);
		} else if (this.mGroup.isGoogleApi()) {
			this.mHeaderView = this.getLayoutInflater().inflate(
					R.layout.specificday_group_api_header, mSpecificDaysList,
					false);
			TextView countryName = (TextView) mHeaderView
					.findViewById(R.id.country_name);
			String[] countryValues = getResources().getStringArray(
					R.array.holiday_country_values);
			String[] countryNames = getResources().getStringArray(
					R.array.holiday_country_entries);
			String countryValue = mGroup.getKey1();
			if (countryValue != null) {
				// countryValues and countryNames are parallel arrays, so the matching index in the
				// values array picks the display name. If nothing matches, the text keeps its
				// layout default.
				for (int i = 0; i < countryValues.length; i++) {
					if (countryValue.equals(countryValues[i])) {
						countryName.setText(countryNames[i]);
						break;
					}
				}
			}
		} else if (this.mGroup.isPrivate()) {
			this.mHeaderView = this.getLayoutInflater().inflate(
					R.layout.specificday_group_personal_header,
					mSpecificDaysList, false);

		}

		if (this.mHeaderView != null) {
			mSpecificDaysList.addHeaderView(this.mHeaderView);
			this.mHeaderView.setBackgroundColor(getResources().getColor(
					mActivityTheme.getItemBackgroundColorId()));

			// Only some header layouts contain this checkbox. Toggling it saves the group's show
			// flag in the background.
			CheckBox showCalendar = (CheckBox) mHeaderView
					.findViewById(R.id.show_calendar);
			if (showCalendar != null) {
				showCalendar.setChecked(this.mGroup.isShow());
				showCalendar
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								mGroup.setShow(isChecked);
								asyncUpdateGroup(mGroup);
							}
						});
			}
		}
	}

	/**
	 * Only the calendar header has name and account fields, so other group types are left alone.
	 * When the calendar cannot be resolved, the name shows an error in red and the account line
	 * falls back to the group's key1. It runs from onResume and from the group observer.
	 */
	private void updateListHeaderView() {
		if (this.mHeaderView != null && this.mGroup != null) {
			if (this.mGroup.isGoogleCalendar() || this.mGroup.isAllDay()) {
				CalendarInfo calendarInfo = mSpecificDayUtils
						.getCalenderInfo(mGroup);
				TextView calendarName = (TextView) mHeaderView.findViewById(R.id.calendar_name);
				TextView calendarAccount = (TextView) mHeaderView.findViewById(R.id.calendar_account);
				if (calendarInfo == null) {
					calendarName.setText(this.getString(R.string.msg_acquire_error));
					calendarName.setTextColor(getResources().getColor(R.color.red));
					calendarAccount.setText(mGroup.getKey1());
				} else {
					calendarName.setText(calendarInfo.getDisplayName());
					calendarName.setTextColor(getResources().getColor(R.color.gray));
					calendarAccount.setText(calendarInfo.getAccountName());
				}
			}
		}
	}

	private void initialize(Bundle savedInstanceState) {

		// The content view must exist before the list, the empty view and the undo bar can be
		// found below.
		setContentView(R.layout.swipeable_list_with_undo);

		mSpecificDaysList = (SwipeableListView) findViewById(R.id.items_list);
		this.initListHeader();

		mAdapter = new SpecificDaysItemAdapter(this, mGroup);
		mAdapter.setLongClickListener(this);
		mSpecificDaysList.setAdapter(mAdapter);
		mSpecificDaysList.setVerticalScrollBarEnabled(true);
		mSpecificDaysList.enableSwipe(true);

		mSpecificDaysList.setOnCreateContextMenuListener(this);
		// The ItemHolder tag was set on the row in newView. A swipe on a personal group deletes
		// the day; it is first dropped from the selection so the action mode count stays correct.
		// On any other group a swipe flips the enabled flag and saves the day.
		mSpecificDaysList.setOnItemSwipeListener(new SwipeableListView.OnItemSwipeListener() {

			@Override
			public void onSwipe(View view) {
				SpecificDaysItemAdapter.ItemHolder holder = (SpecificDaysItemAdapter.ItemHolder) view
						.getTag();
				if (mGroup.isPrivate()) {
					mAdapter.removeSelectedId(holder.specificDay.getId());
					updateActionMode();
					asyncDeleteSpecificDay(holder.specificDay);
				} else {
					SpecificDay specificDay = holder.specificDay;
					specificDay.setEnabled(!specificDay.isEnabled());
					asyncUpdateSpecificDays(specificDay);
				}
			}
		});
		// Any touch on the list drops a pending undo unless it falls inside the bar itself;
		// returning false lets the list still scroll, click and swipe.
		mSpecificDaysList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideUndoBar(true, event);
				return false;
			}
		});

		TextView emptyView = (TextView) findViewById(R.id.empty_msg);
		emptyView.setText(R.string.msg_no_specificday);
		mSpecificDaysList.setEmptyView(emptyView);

		mUndoBar = (ActionableToastBar) findViewById(R.id.undo_bar);

		// Shows the bar again with the same undo action that asyncDeleteSpecificDay installs.
		if (mUndoShowing) {
			mUndoBar.show(new ActionableToastBar.ActionClickedListener() {
				@Override
				public void onActionClicked() {
					asyncAddSpecificDay(mDeletedSpecificDay);
					mDeletedSpecificDay = null;
					mUndoShowing = false;
				}
			}, 0, getResources().getString(R.string.specificday_deleted), true,
					R.string.undo, true);
		}

		// Starts the action mode again if the new adapter reports selected items.
		int selectNum = mAdapter.getSelectedItemsNum();
		if (selectNum > 0) {
			mActionMode = startActionMode(this);
			setActionModeTitle(selectNum);
		}
	}

	/**
	 * A null event hides the bar unconditionally. A touch inside the bar returns early, so the
	 * pending deletion survives. Otherwise the pending day is forgotten and undo is no longer
	 * possible, even when mUndoBar is null.
	 */
	private void hideUndoBar(boolean animate, MotionEvent event) {
		if (mUndoBar != null) {
			if (event != null && mUndoBar.isEventInToastBar(event)) {
				// Avoid touches inside the undo bar.
				return;
			}
			mUndoBar.hide(animate);
		}
		mDeletedSpecificDay = null;
		mUndoShowing = false;
	}

	/**
	 * Requires an active mActionMode; the count is formatted into the items_selected string.
	 */
	private void setActionModeTitle(int selectedItemsNum) {
		mActionMode.setTitle(String.format(this.getString(R.string.items_selected), selectedItemsNum) );
	}

	private void updateLayout() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Passing the same value as flag and mask turns on home-as-up and leaves the other
			// display options unchanged.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
					ActionBar.DISPLAY_HOME_AS_UP);
			actionBar.setTitle(mGroup.getLabel());
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to the activity drops any pending undo at once, without animation.
		if (mUndoBar != null) {
			hideUndoBar(false, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.mADView != null) {
			this.mADView.resume();
		}

		// The calendar behind the header may have changed while the activity was away, so its name
		// and account are looked up again.
		updateListHeaderView();

		// Shows the confirmation for the recorded action again while it is still marked
		// unanswered.
		if (mInConfirmation && mInAction != -1) {
			showConfirmationDialog(mInAction);
		}

		// Register midnight updater to refresh the whole list
		Utils.setMidnightUpdater(mHandler, mTimeChangesUpdater);
		// Together with the observer below, this is undone in onPause, so no reloads happen while
		// the activity is in the background.
		mSpecificDayUtils.refreshCache(false);

		// Resume watching for group updates
		getContentResolver()
				.registerContentObserver(
						ContentUris.withAppendedId(
								SpecificDayGroupsColumns.CONTENT_URI,
								mGroup.getId()), true, mObserver);
	}

	@Override
	protected void onPause() {
		if (this.mADView != null) {
			this.mADView.pause();
		}

		// Stops group-change and midnight reloads while paused; onResume registers both again.
		getContentResolver().unregisterContentObserver(mObserver);
		// Remove midnight updater
		Utils.resetMidnightUpdater(mHandler, mTimeChangesUpdater);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// ToastMaster.cancelToast removes a toast that popToast or popDisableItemsToast
		// registered.
		destoryADView();
		ToastMaster.cancelToast();

		super.onDestroy();
	}

	/**
	 * Any exception from destroy is discarded, and the field is cleared either way.
	 */
	private void destoryADView() {
		if (this.mADView != null) {
			try {
				this.mADView.destroy();
			} catch (Exception e) {
			}
			this.mADView = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any action bar choice drops a pending undo first.
		hideUndoBar(true, null);
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			return true;
		}
		case R.id.action_add_specificday: {
			addSpecificDay();
			return true;
		}
		case R.id.action_refresh: {
			// Refresh, enable-all, disable-all and delete-all only open a confirmation; the work
			// starts in onClick. The last three then return the superclass result.
			showConfirmationDialog(R.id.action_refresh);
			return true;
		}
		case R.id.action_enable_all: {
			showConfirmationDialog(R.id.action_enable_all);
			break;
		}
		case R.id.action_disable_all: {
			showConfirmationDialog(R.id.action_disable_all);
			break;
		}
		case R.id.action_delete_all: {
			showConfirmationDialog(R.id.action_delete_all);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu from XML resource
		getMenuInflater().inflate(R.menu.specific_days, menu);
		// Personal groups keep add and delete-all; other groups keep refresh and enable or
		// disable-all. The visible add or refresh item takes its icon from the theme.
		if (mGroup.isPrivate()) {
			menu.findItem(R.id.action_refresh).setVisible(false);
			menu.findItem(R.id.action_add_specificday).setIcon(
					mActivityTheme.getResTheme().getActionNewDrawableId());
			menu.findItem(R.id.action_enable_all).setVisible(false);
			menu.findItem(R.id.action_disable_all).setVisible(false);
		} else {
			menu.findItem(R.id.action_add_specificday).setVisible(false);
			menu.findItem(R.id.action_refresh).setIcon(
					mActivityTheme.getResTheme().getActionRefreshDrawableId());
			menu.findItem(R.id.action_delete_all).setVisible(false);

		}
		return true;
	}

	/**
	 * Contextual menu
	 */
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the menu built in onCreateActionMode is never changed afterwards.
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getMenuInflater().inflate(R.menu.specific_day_select, menu);
		// Personal groups offer delete, other groups offer switch. The delete icon is themed in
		// both cases, even when the item is hidden.
		if (mGroup.isPrivate()) {
			menu.findItem(R.id.action_switch_specificday).setVisible(false);
		} else {
			menu.findItem(R.id.action_delete_specificday).setVisible(false);
			
		}
		menu.findItem(R.id.action_delete_specificday).setIcon(mActivityTheme.getResTheme().getActionDiscardDrawableId());
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Both actions go through showConfirmationDialog, which reads the selected count for its
		// plural message.
		switch (item.getItemId()) {
		case R.id.action_delete_specificday: {
			showConfirmationDialog(R.id.action_delete_specificday);
			break;
		}

		case R.id.action_switch_specificday: {
			showConfirmationDialog(R.id.action_switch_specificday);
			break;
		}
		}
		return false;
	}
	
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (mAdapter != null) {
			mAdapter.clearSelectedSpecificDays();
		}
		mActionMode = null;

	}
	
	/**
	 * With no mode and a selection, a mode starts; with a mode and a selection, only the title
	 * changes, for example to 2 after a second item is chosen. With a mode and no selection, the
	 * mode closes. finish() also triggers onDestroyActionMode.
	 */
	private void updateActionMode() {
		int selectNum = mAdapter.getSelectedItemsNum();
		if (mActionMode == null && selectNum > 0) {
			mActionMode = startActionMode(this);
			setActionModeTitle(selectNum);
		} else if (mActionMode != null) {
			if (selectNum > 0) {
				setActionModeTitle(selectNum);
			} else {
				mActionMode.finish();
				mActionMode = null;
			}
		}
	}


	@Override
	public boolean onLongClick(View v) {
		mAdapter.toggleSelectState(v);
		mAdapter.notifyDataSetChanged();
		updateActionMode();
		return true;
	}
	
	/**
	 * Loader
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Sort order: by date, ascending.
		return new CursorLoader(this, SpecificDaysColumns.CONTENT_URI,
				SpecificDaysColumns.QUERY_COLUMNS,
				mSpecificDayMgr.getAvailableSpecificDaysWhereStr(mGroup.getId()), 
				null,
				"date ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader owns and closes its cursors; the adapter only switches to the new one.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the old cursor.
		mAdapter.swapCursor(null);
	}

	/**
	 * Any earlier picker with the same tag is removed in the same transaction, so only one picker
	 * is shown. The back stack entry lets Back dismiss it. The picker starts with no value and the
	 * group label.
	 */
	private void addSpecificDay() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		final Fragment prev = getFragmentManager().findFragmentByTag(
				"SpecificDayPickerFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		SpecificDayPickerFragment fragment = SpecificDayPickerFragment
				.newInstance(
						null,
						mGroup.getLabel(),
						new SpecificDayPickerFragment.SingleDatePickerDialogListener() {

							@Override
							public void onDialogDateSet(
									Calendar leftViewCalendar,
									Calendar rightViewCalendar,
									String name,
									boolean repeat) {
								SpecificDay[] specificDays = null;
								// An empty name falls back to the group label.
								if (name == null || name.length() == 0) {
									name = mGroup.getLabel();
								}
								// This compares references. Only the same Calendar object passed
								// twice counts as a single date; two equal but distinct objects
								// take the period branch, which then also yields one entry.
								if (leftViewCalendar == rightViewCalendar) {
									// single
									specificDays = new SpecificDay[] { new SpecificDay(
											name,
											Utils.getDateFormat().format(
													leftViewCalendar.getTime()),
											repeat, mGroup.getId()) };
								} else {
									// period
									int days = 1;
									// The day count is 1 plus the calendar days between the ends, for
									// example Mar 1 to Mar 3 gives 2 days of difference and 3
									// entries; rounded, as a day across a clock change is an hour
									// short or long. If the right end is not after the left, only the
									// left day is added.
									if (rightViewCalendar.after(leftViewCalendar)) {
										long diffTime = Math.round((rightViewCalendar
												.getTimeInMillis() - leftViewCalendar
												.getTimeInMillis())
												/ (double) DateUtils.DAY_IN_MILLIS);
										days += (int) diffTime;
									}
									specificDays = new SpecificDay[days];
									int index = 0;
									// The clone keeps the picker's calendar unchanged. Adding a
									// day of month carries into the next month, so Jan 31 is
									// followed by Feb 1.
									Calendar curDate = (Calendar) leftViewCalendar
											.clone();
									while (index < days) {
										specificDays[index] = new SpecificDay(
												name,
												Utils.getDateFormat().format(
														curDate.getTime()),
												repeat, mGroup.getId());
										curDate.add(Calendar.DAY_OF_MONTH, 1);
										index++;
									}
								}
								// All new days are saved in one background task, and one broadcast
								// follows them.
								asyncAddSpecificDay(specificDays);
							}

						});
		fragment.show(ft, "SpecificDayPickerFragment");
	}

	/**
	 * Uses the same remove-then-show pattern as the picker, with the tag label_fragment. When the
	 * label is set, the day's name is changed and saved, and the selection is cleared.
	 * updateActionMode then closes the mode because the count is 0.
	 */
	private void changeSpecificDayLabel(final SpecificDay specificDay) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		final Fragment prev = getFragmentManager().findFragmentByTag(
				"label_fragment");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		if (specificDay != null) {
			LabelDialogFragment fragment = LabelDialogFragment.newInstance(
					null, specificDay.getName(), null, true,
					new LabelDialogFragment.LabelDialogListener() {

						@Override
						public void onDialogLabelSet(Parcelable parcel,
								String label) {
							specificDay.setName(label);
							asyncUpdateSpecificDays(specificDay);
							mAdapter.clearSelectedSpecificDays();
							updateActionMode();
						}
					});
			fragment.show(ft, "label_fragment");
		}
	}

	/**
	 * Fires when the group row or anything beneath its URI changes; it refreshes the header and
	 * reloads the list.
	 */
	private final ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			updateListHeaderView();
			groupChanged();
		}
	};

	private void groupChanged() {
		// Restarting the loader re-runs onCreateLoader, so both the query and the where clause are
		// fresh.
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Posted by Utils.setMidnightUpdater; the cache is refreshed before the reload so the new
	 * query sees current data.
	 */
	private final Runnable mTimeChangesUpdater = new Runnable() {
		@Override
		public void run() {
			mSpecificDayUtils.refreshCache(false);
			groupChanged();
		}
	};

	// background thread async task
	private void asyncDeleteSpecificDays(final Long[] specificDayIds) {
		new AsyncTask<Long, Void, Void>() {

			@Override
			protected Void doInBackground(Long... args) {
				try {
					mSpecificDayMgr
							.deleteSpecificDays(mGroup.getId(), args);
					mSpecificDayUtils.broadcastRefreshIntent(mGroup.getId());
				} catch (Exception e) {
				}
				return null;
			}
		}.execute(specificDayIds);
	}

	private void asyncDeleteAllSpecificDays() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {
				// Broadcasts only when at least one row was deleted.
				int num = mSpecificDayMgr.deleteSpecificDays(mGroup
						.getId());
				if (num > 0) {
					mSpecificDayUtils.broadcastRefreshIntent(mGroup.getId());
				}
				return null;
			}
		}.execute();
	}

	private void asyncEnableAllSpecificDays(final boolean enabled) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {
				// Sets every day of the group to the given flag, then broadcasts without checking
				// a count.
				mSpecificDayMgr.enableSpecificDays(mGroup.getId(), enabled);
				mSpecificDayUtils.broadcastRefreshIntent(mGroup.getId());

				return null;
			}
		}.execute();
	}

	/**
	 * Deletes the day in the background; onPostExecute then runs on the UI thread. On success the
	 * day is kept and the undo bar offers to add it back through asyncAddSpecificDay. If an
	 * exception occurs, the result is false and no bar appears.
	 */
	private void asyncDeleteSpecificDay(final SpecificDay specificDay) {
		new AsyncTask<SpecificDay, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(SpecificDay... args) {
				try {
					for (SpecificDay specificDay : args) {
						mSpecificDayMgr.deleteSpecificDays(mGroup.getId(),
								specificDay.getId());
						mSpecificDayUtils
								.broadcastRefreshIntent(mGroup.getId());
					}
				} catch (Exception e) {
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					mDeletedSpecificDay = specificDay;
					mUndoShowing = true;
					mUndoBar.show(
							new ActionableToastBar.ActionClickedListener() {
								@Override
								public void onActionClicked() {
									asyncAddSpecificDay(specificDay);
									mDeletedSpecificDay = null;
									mUndoShowing = false;
								}
							},
							0,
							getResources().getString(
									R.string.specificday_deleted), true,
							R.string.undo, true);
				}

			}
		}.execute(specificDay);

	}

	/**
	 * Each day is added with the flag true, in argument order. One broadcast follows the whole
	 * batch, and exceptions are not caught here.
	 */
	private void asyncAddSpecificDay(final SpecificDay... specificDays) {
		new AsyncTask<SpecificDay, Void, Void>() {

			@Override
			protected Void doInBackground(SpecificDay... args) {
				try {
					for (SpecificDay specificDay : args) {
						mSpecificDayMgr.addSpecificDay(specificDay, true);
					}
					mSpecificDayUtils.broadcastRefreshIntent(mGroup.getId());
				} finally {				}
				return null;
			}
		}.execute(specificDays);
	}

	/**
	 * All given days are saved in one manager call, and a failure is wrapped and rethrown. When at
	 * least one row changed, the result joins the names of the days that are now disabled. For
	 * example, with A enabled and B and C disabled, the result is B, then the concat string, then
	 * C. startSpace keeps a separator off the first name. An empty result shows no toast.
	 */
	private void asyncUpdateSpecificDays(final SpecificDay... specificDays) {
		new AsyncTask<SpecificDay, Void, String>() {

			@Override
			protected String doInBackground(SpecificDay... args) {
				StringBuilder disableSpecificeDays = new StringBuilder();
				int successCount = 0;
				try {
					successCount = mSpecificDayMgr.updateSpecificDay(
							mGroup.getId(), true, args);
				} catch (Exception e) {
					throw new RuntimeException("update specific day error.", e);
				} finally {
				}
				if (successCount > 0) {
					boolean startSpace = true;
					for (SpecificDay specificDay : args) {
						if (!specificDay.isEnabled()) {// disable specific day.
							if (!startSpace) {
								disableSpecificeDays
										.append(getString(R.string.concat));
							}
							disableSpecificeDays.append(specificDay.getName());
							startSpace = false;
						}
					}
					mSpecificDayUtils.broadcastRefreshIntent(mGroup.getId());
				}
				return disableSpecificeDays.toString();
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null && result.length() > 0) {
					popDisableItemsToast(result);
				}
			}
		}.execute(specificDays);
	}

	/**
	 * A spinner that cannot be cancelled blocks the screen while the group is re-fetched. The
	 * group type picks the source, checked in the order calendar, API, all-day. A personal group
	 * matches none of them and yields false.
	 */
	private void asyncRefreshSpecificDays() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				mProgressDialog = new ProgressDialog(
						SpecificDaysActivity.this);
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog
						.setMessage(SpecificDaysActivity.this
								.getString(R.string.refresh_group_progress_wait));
				mProgressDialog.show();
			}

			@Override
			protected Boolean doInBackground(Void... args) {
				try {
					if (mGroup.isGoogleCalendar()) {
						return mSpecificDayUtils.refreshGoogleCalendarHoliday(mGroup, true);
					}
					if (mGroup.isGoogleApi()) {
						return mSpecificDayUtils.refreshGoogleAPIHoliday(mGroup, true);
					}
					if (mGroup.isAllDay()) {
						return mSpecificDayUtils.refreshAlldayGroup(mGroup, true);
					}
				} catch (Exception e) {
					// Errors are logged and reported as false, so onPostExecute shows the toast
					// for that group type.
					com.fentavo.acplus.utils.Log.e("refresh spd group error.", e);
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				try {
					if (!result) {
						if (mGroup.isGoogleCalendar()) {
							popToast(R.string.msg_refresh_calendar_error);
						}
						else if (mGroup.isGoogleApi()) {
							popToast(R.string.msg_refresh_api_error);
						}
						else if (mGroup.isAllDay()) {
							popToast(R.string.msg_unexcept_error);
						}
					}
				} finally {
					// The progress dialog is dismissed in finally, so it closes even if showing
					// the toast throws.
					coloseDialog(mProgressDialog);
				}
			}
		}.execute();
	}

	/**
	 * Saves the whole group, including its show flag; exceptions are discarded.
	 */
	private void asyncUpdateGroup(final SpecificDayGroup group) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... args) {
				try {
					mSpecificDayMgr.updateSpecificDayGroup(group);
				} catch (Exception e) {
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Accepts null. Errors from dismiss are ignored, so the caller's flow goes on.
	 */
	private void coloseDialog(Dialog dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The toast is handed to ToastMaster, which onDestroy uses to cancel it.
	 */
	private void popToast(int msgId) {
		Toast toast = Toast.makeText(this, getString(msgId), Toast.LENGTH_LONG);
		ToastMaster.setToast(toast);
		toast.show();
	}

	/**
	 * items is inserted as the format argument of msg_disable_holiday.
	 */
	private void popDisableItemsToast(String items) {
		Toast toast = Toast.makeText(this,
				getString(R.string.msg_disable_holiday, items),
				Toast.LENGTH_LONG);
		ToastMaster.setToast(toast);
		toast.show();
	}

	/**
	 * Maps each action id to a title and a message. Delete and switch use plurals with the
	 * selected count, so 3 selected items pick the quantity form for 3. An unknown id clears the
	 * confirmation state and shows nothing. The activity listens to both buttons, and the id is
	 * recorded for onClick.
	 */
	private void showConfirmationDialog(int actionId) {
		final Resources res = getResources();
		String message = null;
		String title = null;
		switch (actionId) {
		case R.id.action_refresh:
			message = res.getString(R.string.specificday_refresh_confirmation);
			title = res.getString(R.string.menu_refresh);
			break;
		case R.id.action_enable_all:
			message = res.getString(R.string.specificday_enable_all_confirmation);
			title = res.getString(R.string.menu_enable_all);
			break;
		case R.id.action_disable_all:
			message = res.getString(R.string.specificday_disable_all_confirmation);
			title = res.getString(R.string.menu_disable_all);
			break;
		case R.id.action_delete_specificday:
			message = res.getQuantityString(
					R.plurals.specificday_delete_confirmation,
					mAdapter.getSelectedItemsNum());
			title = res.getString(R.string.title_delete);
			break;
		case R.id.action_delete_all:
			message = res.getString(R.string.specificday_delete_all_confirmation);
			title = res.getString(R.string.title_delete);
			break;
		case R.id.action_switch_specificday:
			message = res.getQuantityString(
					R.plurals.specificday_switch_confirmation,
					mAdapter.getSelectedItemsNum());
			title = res.getString(R.string.menu_switch);
			break;
		}
		if (message == null || title == null) {
			mInAction = -1;
			mInConfirmation = false;
			return;
		}
		AlertDialog alertDialog = new AlertDialog.Builder(this).setCancelable(
				true).setTitle(title).setMessage(message)
				.setNegativeButton(res.getString(android.R.string.cancel), this)
				.setPositiveButton(res.getString(android.R.string.ok), this)
				.show();

		WidgetUtils.brandAlertDialog(alertDialog);
		mInAction = actionId;
		mInConfirmation = true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only OK does any work. Cancel just dismisses the dialog, and both paths clear the
		// recorded action.
		if (which == DialogInterface.BUTTON_POSITIVE && mAdapter != null) {

			switch (mInAction) {
			case R.id.action_enable_all:
				asyncEnableAllSpecificDays(true);
				break;
			case R.id.action_disable_all:
				asyncEnableAllSpecificDays(false);
				break;
			case R.id.action_switch_specificday:
				// The adapter gathers the selection, starts the update and clears it before the
				// action mode closes.
				mAdapter.switchSelectedSpecificDays();
				mActionMode.finish();
				break;
			case R.id.action_delete_specificday:
				mAdapter.deleteSelectedSpecificDays();
				mActionMode.finish();
				break;
			case R.id.action_delete_all:
				asyncDeleteAllSpecificDays();
				break;
			case R.id.action_refresh:
				asyncRefreshSpecificDays();
				break;
			}
		}
		dialog.dismiss();
		mInAction = -1;
		mInConfirmation = false;
	}

	/**
	 * Cursor adapter for the day rows that also holds the multi-selection. It is an inner class so
	 * it can use the activity's theme, action mode and async helpers.
	 */
	public class SpecificDaysItemAdapter extends CursorAdapter {

		private View.OnLongClickListener mLongClickListener;

		private final LayoutInflater mFactory;
		private SpecificDayGroup mGroup;
		/**
		 * Selected days keyed by id; each value is the day object that was bound when it was
		 * selected.
		 */
		private final HashMap<Long, SpecificDay> mSelectedSpecificDays = new HashMap<Long, SpecificDay>();

		private final Drawable mBackgroundSelected;
		private final Drawable mBackgroundPressed;
		private final Drawable mBackground;
		private final Drawable mNameDrawable;
		private final int mEnableColor;
		private final int mGrayColor;
		private final int mTransparentColor;

		private final Context mContext;

		/**
		 * Flags 0 means the adapter neither requeries nor observes the cursor; the loader delivers
		 * new data. Drawables and colors are resolved once here.
		 */
		public SpecificDaysItemAdapter(final Context context, SpecificDayGroup group) {
			super(context, null, 0);
			mContext = context;
			mFactory = LayoutInflater.from(context);

			mGroup = group;

			Resources resources = mContext.getResources();
			mBackgroundSelected = resources.getDrawable(mActivityTheme
					.getItemSelectedBackgroundResId());
			mBackground = resources.getDrawable(mActivityTheme
					.getItemBackgroundResId());
			mBackgroundPressed = resources.getDrawable(mActivityTheme
					.getItemPressedBackgroundResId());
			mEnableColor = resources
					.getColor(ThemeUtils
							.getCurrentThemeFactory(mContext).getThemeColor());
			mGrayColor = resources.getColor(R.color.gray);
			mTransparentColor = resources.getColor(R.color.transparent);
			mNameDrawable = resources.getDrawable(R.drawable.item_background);
		}

		public void setLongClickListener(View.OnLongClickListener lc) {
			mLongClickListener = lc;
		}

		public void removeSelectedId(long id) {
			mSelectedSpecificDays.remove(id);
		}

		public int getSelectedItemsNum() {
			return mSelectedSpecificDays.size();
		}

		/**
		 * A recycled row left shifted by a swipe is replaced by a fresh one so it does not appear
		 * offset. If the cursor cannot move to the position, null is returned.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!getCursor().moveToPosition(position)) {
				return null;
			}
			View v;
			if (convertView == null) {
				v = newView(mContext, getCursor(), parent);
			} else {
				v = convertView;
				if (v.getTranslationX() != 0f || v.getTranslationY() != 0f) {
					v = newView(mContext, getCursor(), parent);
				}
			}

			bindView(v, mContext, getCursor());
			return v;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mFactory.inflate(R.layout.specific_days_item, parent,
					false);

			// The holder is stored as the row's tag, which bindView, the swipe listener and
			// toggleSelectState read back.
			final ItemHolder holder = new ItemHolder();

			holder.specificDayItem = (SwipeLayout) view
					.findViewById(R.id.specific_day_item);

			holder.name = (TextView) view.findViewById(R.id.specific_day_name);
			holder.date = (TextView) view.findViewById(R.id.specific_day_date);
			holder.repeat = (TextView) view.findViewById(R.id.every_year);
			holder.itemColor = (ColorChipView) view
					.findViewById(R.id.item_color);

			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(final View view, final Context context,
				final Cursor cursor) {
			// A new SpecificDay is built from the row on every bind, and the holder points to it
			// so listeners act on the row currently shown.
			final SpecificDay specificDay = new SpecificDay(cursor);
			final ItemHolder itemHolder = (ItemHolder) view.getTag();
			itemHolder.specificDay = specificDay;
			itemHolder.name.setText(specificDay.getName());
			itemHolder.date.setText(specificDay.getDateStr());
			if (specificDay.isRepeat()) {
				itemHolder.repeat.setVisibility(View.VISIBLE);
			} else {
				itemHolder.repeat.setVisibility(View.GONE);
			}
			if (mGroup.isPrivate()) {
				itemHolder.itemColor.setVisibility(View.GONE);
			}
			setNormalItem(itemHolder, specificDay.isEnabled());

			// On personal groups, tapping the name renames the day, except while an action mode is
			// active, when the tap toggles the selection instead.
			if (mGroup.isPrivate()) {
				itemHolder.name.setBackground(mNameDrawable);

				itemHolder.name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (doLongClick(view)) {
							return;
						}
						changeSpecificDayLabel(specificDay);
					}
				});
				itemHolder.name.setOnLongClickListener(mLongClickListener);
			}

			itemHolder.specificDayItem.setOnLongClickListener(mLongClickListener);
			itemHolder.specificDayItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					doLongClick(view);
				}
			});
			// While touched, the row shows the pressed background unless it is selected; on up or
			// cancel it is restored. Returning false leaves click, long-click and swipe handling
			// to the row.
			itemHolder.specificDayItem.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					final int action = event.getAction() & MotionEvent.ACTION_MASK;
					if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_CANCEL) {
						setNormalItem(itemHolder, itemHolder.specificDay.isEnabled());
					} else {
						if (!mSelectedSpecificDays.containsKey(itemHolder.specificDay
								.getId())) {
							itemHolder.specificDayItem.setBackground(mBackgroundPressed);
						}

					}
					return false;
				}
			});

		}

		/**
		 * A selected row gets the selected background, a transparent chip, gray repeat text and
		 * half alpha. Otherwise the chip shows the theme color when enabled and gray when not.
		 */
		private void setNormalItem(ItemHolder itemHolder, boolean isEnable) {
			if (mSelectedSpecificDays.containsKey(itemHolder.specificDay
					.getId())) {
				itemHolder.specificDayItem
						.setBackground(mBackgroundSelected);
				itemHolder.itemColor.setColor(mTransparentColor);
				itemHolder.repeat.setTextColor(mGrayColor);
				setItemAlpha(itemHolder, true);
			} else {
				itemHolder.itemColor.setColor(isEnable ? mEnableColor
						: mGrayColor);
				itemHolder.specificDayItem.setBackground(mBackground);
				itemHolder.repeat.setTextColor(mEnableColor);
				setItemAlpha(itemHolder, false);
			}
		}

		/**
		 * Only the name and date fade; the repeat label and chip are styled by setNormalItem.
		 */
		private void setItemAlpha(ItemHolder itemHolder, boolean value) {
			float alpha = value ? 0.5f : 1.0f;
			itemHolder.name.setAlpha(alpha);
			itemHolder.date.setAlpha(alpha);
		}

		/**
		 * With no action mode it returns false and leaves the tap to the caller. Otherwise it
		 * toggles the row's selection and returns true.
		 */
		private boolean doLongClick(View view) {
			if (SpecificDaysActivity.this.mActionMode == null) {
				return false;
			}
			View v = getTopParent(view);
			if (v != null) {
				toggleSelectState(v);
				notifyDataSetChanged();
				updateActionMode();
			}
			return true;
		}

		/**
		 * Climbs the parents until it reaches the view with id list_top, or until the parent is no
		 * longer a View, and returns that view; null input gives null.
		 */
		private View getTopParent(View view) {
			while (view != null && view.getId() != R.id.list_top) {
				if (view.getParent() instanceof View) {
					view = (View) view.getParent();
				} else {
					return view;
				}
			}
			return view;
		}

		public void toggleSelectState(View view) {
			View v = getTopParent(view);
			if (v != null) {
				// The tag cast relies on the found view being the row root on which newView stored
				// the holder.
				ItemHolder itemHolder = (ItemHolder) v.getTag();
				SpecificDay specificDay = itemHolder.specificDay;
				if (mSelectedSpecificDays.containsKey(specificDay.getId())) {
					mSelectedSpecificDays.remove(specificDay.getId());
				} else {
					mSelectedSpecificDays.put(specificDay.getId(), specificDay);
				}
			}
		}

		public void clearSelectedSpecificDays() {
			mSelectedSpecificDays.clear();
			notifyDataSetChanged();
		}

		/**
		 * The ids are copied before the selection is cleared, and deletion uses that copy.
		 */
		public void deleteSelectedSpecificDays() {
			Long[] ids = new Long[mSelectedSpecificDays.size()];
			int index = 0;
			for (Long id : mSelectedSpecificDays.keySet()) {
				ids[index] = id;
				index++;
			}
			asyncDeleteSpecificDays(ids);
			clearSelectedSpecificDays();
		}

		/**
		 * Flips the enabled flag on the stored objects themselves, then saves them and clears the
		 * selection. The list shows the change after the reload.
		 */
		public void switchSelectedSpecificDays() {
			SpecificDay[] specificDays = new SpecificDay[mSelectedSpecificDays
					.size()];
			int index = 0;
			for (SpecificDay specificDay : mSelectedSpecificDays.values()) {
				specificDay.setEnabled(!specificDay.isEnabled());
				specificDays[index] = specificDay;
				index++;
			}
			asyncUpdateSpecificDays(specificDays);
			clearSelectedSpecificDays();
		}

		/**
		 * View lookups for one row, filled in newView; specificDay is replaced on each bind.
		 */
		public class ItemHolder {

			SwipeLayout specificDayItem;
			TextView name;
			TextView date;
			TextView repeat;
			ColorChipView itemColor;

			SpecificDay specificDay;
		}
	}
}
