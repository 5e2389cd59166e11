/*
 * Shows the list of specific-day groups read through a CursorLoader, and lets the user add,
 * relabel and delete them. Swiping a row deletes its group in the background and offers an undo
 * bar built from a snapshot taken before the delete. Long-pressing rows fills the adapter's
 * selection map, which drives an action mode for relabeling one group or deleting several after a
 * confirmation dialog. The add menu opens a submenu whose items show one of the nested dialog
 * fragments. A ContentObserver and a midnight updater restart the loader while the activity is
 * resumed, so every row is rebound.
 */
package com.fentavo.acplus.specifiyday;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.ActionProvider;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.LabelDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.calendar.CalendarInfo;
import com.fentavo.acplus.calendar.CalendarMgr;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.ToastMaster;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.ActionableToastBar;
import com.fentavo.acplus.widget.SingleChoiceAdapter;
import com.fentavo.acplus.widget.swipeablelistview.SwipeLayout;
import com.fentavo.acplus.widget.swipeablelistview.SwipeableListView;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SpecificDayGroupsActivity extends Activity
	implements LoaderManager.LoaderCallbacks<Cursor>,
						View.OnLongClickListener, ActionMode.Callback, DialogInterface.OnClickListener {
	/**
	 * Tag shared by the relabel dialog and the new-group dialogs. Each show first removes any
	 * fragment still attached under this tag, so at most one of these dialogs is attached at a
	 * time.
	 */
	private static final String GROUP_DIALOG_TAG = "GroupDialogFragment";
	
	/**
	 * Read once in onCreate. It supplies the theme resource, the action icons, the row backgrounds
	 * used by the adapter and the theme passed to the dialog fragments.
	 */
	private ActivityTheme mActivityTheme;
	private LinearLayout mADLayout;
	private AdView mADView;
	private SpecificDayMgr mSpecificDayMgr;
	private SpecificDayUtils mSpecificDayUtils;

	// Used for undo function
	private SpecificDayGroupInfo mDeletedGroupInfo;
	private ActionableToastBar mUndoBar;
	/**
	 * Set to true together with mDeletedGroupInfo when the undo bar appears after a swipe delete.
	 * hideUndoBar or the undo action clears both of them together.
	 */
	private boolean mUndoShowing = false;

	/**
	 * True from showConfirmationDialog until a dialog button reaches onClick. onResume reads it to
	 * show the dialog again after a pause.
	 */
	private boolean mInDeleteConfirmation = false;
	private AlertDialog mDeleteDialog;
	/**
	 * Non-null only while rows are selected. doLongClick also reads it to decide whether a tap
	 * selects a row or runs the row's normal action.
	 */
	private ActionMode mActionMode;

	private SwipeableListView mSpecificDayGroupsList;
	private SpecificDayGroupsItemAdapter mAdapter;

	/**
	 * Created with the thread that builds the activity, so observer callbacks and the midnight
	 * runnable run on that thread.
	 */
	private Handler mHandler = new Handler();
    /**
     * Registered in onResume and unregistered in onPause, so provider changes reload the list only
     * while the activity is in the foreground. selfChange is ignored.
     */
    private final ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
        	groupChanged();
        }
    };
    /**
     * Passed to Utils.setMidnightUpdater. It restarts the loader, which rebinds every row,
     * including the dates and counts computed in bindView.
     */
    private final Runnable mTimeChangesUpdater = new Runnable() {
        @Override
        public void run() {
        	groupChanged();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivityTheme = ThemeUtils.getCurrentThemeFactory(this).getActivityTheme();
		// The theme is applied before initialize calls setContentView, so the layout inflates with
		// it. Setting it after the content view would leave the already inflated views unthemed.
		super.setTheme(mActivityTheme.getThemeResId());

		mSpecificDayMgr = new SpecificDayMgr(this);
		mSpecificDayUtils = new SpecificDayUtils(this);
		// Must run after mActivityTheme is set, because the adapter constructor reads its row
		// backgrounds from the theme.
		initialize(savedInstanceState);
		updateLayout();
		
		mADLayout = (LinearLayout)findViewById(R.id.layout_ad);
		// The ad container may be missing from the layout. When it is present, either an ad view
		// is created in it or the container is hidden, depending on the app features.
		if (mADLayout != null) {
			if (VersionUtils.getAppFeatures(this).isShowAD()) {
				mADView = Utils.getAppAdView(this, mADLayout);
			} else {
				mADLayout.setVisibility(View.GONE);
			}
		}
		
		// Loader id 0 is the one groupChanged restarts. Its cursor reaches the adapter in
		// onLoadFinished.
		getLoaderManager().initLoader(0, null, this);

		// The tip is shown only on a fresh start and not again when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			InfoDialogFragment.showTip(this, getFragmentManager(), "spd_group", null);
		}
	}

	/**
	 * Inflates the list layout and wires the adapter, the swipe and touch handlers, the empty view
	 * and the undo bar.
	 */
	private void initialize(Bundle savedInstanceState) {
		setContentView(R.layout.swipeable_list_with_undo);
		
        mSpecificDayGroupsList = (SwipeableListView)findViewById(R.id.items_list);
		mAdapter = new SpecificDayGroupsItemAdapter(this);
		mAdapter.setLongClickListener(this);
		mSpecificDayGroupsList.setAdapter(mAdapter);
		mSpecificDayGroupsList.setVerticalScrollBarEnabled(true);
		mSpecificDayGroupsList.enableSwipe(true);
		mSpecificDayGroupsList.setOnCreateContextMenuListener(this);
		// The swiped group is first dropped from the selection, so the action mode count and title
		// no longer include it. Only then is the delete started; the undo bar appears when the
		// background delete finishes.
		mSpecificDayGroupsList.setOnItemSwipeListener(new SwipeableListView.OnItemSwipeListener() {
			@Override
			public void onSwipe(View view) {
				SpecificDayGroupsItemAdapter.ItemHolder itemHolder = (SpecificDayGroupsItemAdapter.ItemHolder) view.getTag();
				mAdapter.removeSelectedId(itemHolder.specificDayGroup.getId());
				updateActionMode();
				asyncDeleteGroup(itemHolder.specificDayGroup);
			}
		});
		// Any touch on the list hides the undo bar unless the touch falls inside the bar. It
		// returns false so the list still scrolls and swipes.
		mSpecificDayGroupsList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideUndoBar(true, event);
				return false;
			}
		});
		
        TextView empty = (TextView)findViewById(R.id.empty_msg);
        empty.setText(R.string.msg_no_specificday_group);
		mSpecificDayGroupsList.setEmptyView(empty);

		// The undo bar's listener, here and in asyncDeleteGroup, re-adds the saved group and then
		// clears both undo fields.
		mUndoBar = (ActionableToastBar) findViewById(R.id.undo_bar);
		if (mUndoShowing) {
			mUndoBar.show(new ActionableToastBar.ActionClickedListener() {
				@Override
				public void onActionClicked() {
					asyncAddGroup(mDeletedGroupInfo);
					mDeletedGroupInfo = null;
					mUndoShowing = false;
				}
			}, 0, getResources().getString(R.string.specificday_deleted),
					true, R.string.undo, true);
		}

		int num = mAdapter.getSelectedItemsNum();
		if (num > 0) {
			mActionMode = startActionMode(this);
			setActionModeInfo(num);
		}
	}
	
	/**
	 * Hiding discards the saved group data, so once this runs past the early return, the deletion
	 * can no longer be undone.
	 */
	private void hideUndoBar(boolean animate, MotionEvent event) {
		if (mUndoBar != null) {
			// A touch inside the undo bar keeps it and the undo data
			if (event != null && mUndoBar.isEventInToastBar(event)) {
				return;
			}
			mUndoBar.hide(animate);
		}
		mDeletedGroupInfo = null;
		mUndoShowing = false;
	}

	/**
	 * The title is items_selected formatted with the count; for example, 3 selections gives that
	 * string with 3. The label action is visible only for exactly one selection, because
	 * getSelectedGroup returns a single group.
	 */
	private void setActionModeInfo(int selectNum) {
		mActionMode.setTitle(String.format(getString(R.string.items_selected), selectNum));
		if (selectNum == 1) {
			mActionMode.getMenu().findItem(R.id.action_change_label).setVisible(true);
		} else {
			mActionMode.getMenu().findItem(R.id.action_change_label).setVisible(false);
		}
	}
	
	private void updateLayout() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// Shows the up arrow, which onOptionsItemSelected handles by finishing the activity.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Hide the undo bar if it was showing
		if (mUndoBar != null) {
			// On return from another activity, such as SpecificDaysActivity, the undo bar is
			// removed without animation and its undo data is dropped.
			hideUndoBar(false, null);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (mADView != null) {
			mADView.resume();
		}

		// The flag is still set if the activity paused while the delete dialog was open, so the
		// dialog is shown again on resume unless it is still showing.
		if (mInDeleteConfirmation && (mDeleteDialog == null || !mDeleteDialog.isShowing())) {
			showConfirmationDialog();
		}
		
		// Both are paired with removals in onPause. The observer is registered with
		// notifyForDescendants true, so changes to child URIs of the groups URI also trigger a
		// reload.
		Utils.setMidnightUpdater(mHandler, mTimeChangesUpdater);
		getContentResolver().registerContentObserver(
				SpecificDayGroupsColumns.CONTENT_URI, true, mObserver);
	}

	@Override
	protected void onPause() {
		if (mADView != null) {
			mADView.pause();
		}
		
		getContentResolver().unregisterContentObserver(mObserver);
		Utils.resetMidnightUpdater(mHandler, mTimeChangesUpdater);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		destoryADView();
		ToastMaster.cancelToast();
		super.onDestroy();
	}
	
	/**
	 * Any exception from destroy is ignored. The field is then nulled, so later pause, resume or
	 * destroy calls skip the ad.
	 */
	private void destoryADView() {
		if (mADView != null) {
			try {
				mADView.destroy();
			} catch (Exception e) {
				;
			}
			mADView = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item dismisses the undo bar first, which also drops any pending undo.
		hideUndoBar(true, null);
		
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.specific_day_groups, menu);
		// The add item gets an action provider, so tapping it opens the provider's submenu of
		// group kinds instead of running an action of its own.
		menu.findItem(R.id.action_add_specificday_group)
			.setIcon(mActivityTheme.getResTheme().getActionNewDrawableId())
			.setActionProvider(new AddGroupProvider(this));
		return true;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Inflates the selection menu and applies the themed icons. Returning true lets the action
		// mode start.
		getMenuInflater().inflate(R.menu.specific_day_groups_select, menu);
		menu.findItem(R.id.action_delete_specificday_group)
			.setIcon(mActivityTheme.getResTheme().getActionDiscardDrawableId());
		menu.findItem(R.id.action_change_label)
			.setIcon(mActivityTheme.getResTheme().getActionLabelDrawableId());
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returns false because nothing is changed here; setActionModeInfo toggles the label item
		// directly on the menu.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		int itemId = item.getItemId();
		// Relabel works on the single selected group. Delete only opens the confirmation, and the
		// action mode stays until the positive button finishes it in onClick.
		if (itemId == R.id.action_change_label) {
			SpecificDayGroup selectGroup = mAdapter.getSelectedGroup();
			changeGroupLabel(selectGroup);
		} else if (itemId == R.id.action_delete_specificday_group) {
			showConfirmationDialog();
		}
		return false;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (mAdapter != null) {
			mAdapter.clearSelectedGroups();
		}
		mActionMode = null;
	}

	/**
	 * Covers three cases: no mode with selections starts one, an open mode with selections updates
	 * its title, and an open mode with none finishes it. For example, deselecting the only
	 * selected row finishes the mode.
	 */
	private void updateActionMode() {
		int selectNum = mAdapter.getSelectedItemsNum();
		if (mActionMode == null && selectNum > 0) {
			mActionMode = startActionMode(this);
			setActionModeInfo(selectNum);
		} else if (mActionMode != null) {
			if (selectNum > 0) {
				setActionModeInfo(selectNum);
			} else {
				mActionMode.finish();
				mActionMode = null;
			}
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		// Toggles the row that contains the pressed view, then rebinds so its background and alpha
		// change. The action mode then follows the new count.
		mAdapter.toggleSelectState(view);
		mAdapter.notifyDataSetChanged();
		updateActionMode();
		// Returns true, so the long click is reported as consumed.
		return true;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries every group with no selection, sorted by ordernum descending and then by _id
		// ascending for equal ordernum values.
		CursorLoader cursorLoader = new CursorLoader(this,
				SpecificDayGroupsColumns.CONTENT_URI,
				SpecificDayGroupsColumns.QUERY_COLUMNS,
				null, null, "ordernum DESC, _id ASC");
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the previous cursor; the loader owns the cursors it delivers.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
	
	private void groupChanged() {
		// Restarting loader 0 runs a new query, and its result replaces the adapter's cursor.
		getLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * Used for multi-delete from the confirmation dialog, and offers no undo. A null or empty
	 * array returns without starting a task. The ids are unboxed into a long[] for
	 * broadcastRefreshIntent, and any exception is swallowed.
	 */
	private void asyncDeleteGroups(Long[] ids) {
		if (ids == null || ids.length == 0) {
			return;
		}
		
		new AsyncTask<Long, Void, Void>() {
			@Override
			protected Void doInBackground(Long... params) {
				try {
					mSpecificDayMgr.deleteSpecificDayGroup(params);
					long[] idparams = new long[params.length];
					for (int i = 0; i < params.length; i++) {
						idparams[i] = params[i].longValue();
					}
					mSpecificDayUtils.broadcastRefreshIntent(idparams);
				} catch (Exception e) {
					;
				}
				return null;
			}
		}.execute(ids);
	}
	
	/**
	 * The group's specific days are read before the delete, so the returned info holds everything
	 * asyncAddGroup needs to re-create the group. Any exception yields null, and then no undo bar
	 * appears.
	 */
	private void asyncDeleteGroup(final SpecificDayGroup specificDayGroup) {
		new AsyncTask<SpecificDayGroup, Void, SpecificDayGroupInfo>() {
			@Override
			protected SpecificDayGroupInfo doInBackground(SpecificDayGroup... params) {
				SpecificDayGroupInfo info = new SpecificDayGroupInfo();
				try {
					info.group = specificDayGroup;
					info.specificDays = mSpecificDayMgr.getSpecificDays(specificDayGroup.getId());
					
					mSpecificDayMgr.deleteSpecificDayGroup(new Long[] {specificDayGroup.getId()});
					mSpecificDayUtils.broadcastRefreshIntent(specificDayGroup.getId());
				} catch (Exception e) {
					info = null;
				}
				return info;
			}
			@Override
			protected void onPostExecute(SpecificDayGroupInfo result) {
				if (result != null) {
					// Overwrites any earlier undo data, so only the most recent swipe can be
					// undone.
					mDeletedGroupInfo = result;
					mUndoShowing = true;
		    		mUndoBar.show(new ActionableToastBar.ActionClickedListener() {
		    			@Override
		    			public void onActionClicked() {
		    				asyncAddGroup(mDeletedGroupInfo);
		    				mDeletedGroupInfo = null;
		    				mUndoShowing = false;
		    			}
		    		}, 0, getResources().getString(R.string.specificday_group_deleted),
		    				true, R.string.undo, true);
				}
			}
		}.execute(specificDayGroup);
	}

	/**
	 * Re-adds the saved group with its days and broadcasts a refresh for its id. The guard tests
	 * the field, not the parameter. Callers pass the field itself and clear it only after this
	 * call, so the guard sees it set; once hideUndoBar has cleared it, the call does nothing.
	 */
	private void asyncAddGroup(final SpecificDayGroupInfo groupInfo) {
		if (mDeletedGroupInfo == null) {
			return;
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					mSpecificDayMgr.addSpecificDayGroup(groupInfo.group, groupInfo.specificDays);
					mSpecificDayUtils.broadcastRefreshIntent(groupInfo.group.getId());
				} catch (Exception e) {
					;
				}
				return null;
			}
		}.execute();
	}
	
    /**
     * Persists the changed group off the main thread and ignores any exception.
     */
    private void asyncUpdateGroup(final SpecificDayGroup group) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					mSpecificDayMgr.updateSpecificDayGroup(group);
				} catch (Exception e) {
					;
				}
				return null;
			}
		}.execute();
	}

    /**
     * Any previous dialog is removed and the new one is added in the same back-stack transaction.
     * When group is null, nothing is shown and the transaction is never committed.
     */
    private void changeGroupLabel(final SpecificDayGroup group) {
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
    	Fragment prevFragment = getFragmentManager().findFragmentByTag(GROUP_DIALOG_TAG);
    	if (prevFragment != null) {
    		ft.remove(prevFragment);
    	}
    	ft.addToBackStack(null);
    	
    	if (group != null) {
    		LabelDialogFragment.newInstance(null, group.getLabel(), null, true,
    						new LabelDialogFragment.LabelDialogListener() {
    							@Override
    							public void onDialogLabelSet(Parcelable tag, String label) {
    								// The group object held by the row is changed in place and
    								// then saved. Clearing the selection lets updateActionMode
    								// finish the action mode.
    								group.setLabel(label);
    								asyncUpdateGroup(group);
    								mAdapter.clearSelectedGroups();
    								updateActionMode();
    							}
    						}).show(ft, GROUP_DIALOG_TAG);
    	}
	}
    
    /**
     * Type codes: 0 calendar, 1 API, 2 personal, 3 all-day. They match the values passed by
     * AddGroupProvider and addAlldayGroup.
     */
    private void addNewGroup(int type) {
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
    	Fragment prev = getFragmentManager().findFragmentByTag(GROUP_DIALOG_TAG);
    	if (prev != null) {
    		ft.remove(prev);
    	}
    	ft.addToBackStack(null);

    	DialogFragment newFragment = null;
    	switch (type) {
    	case 0:
    		newFragment = getCalendarGroupFragment();
    		break;
    	case 1:
    		newFragment = getApiGroupFragment();
    		break;
    	case 2:
    		newFragment = getPersonalGroupFragment();
    		break;
    	case 3:
    		newFragment = getAlldayGroupFragment();
    		break;
    	}
    	newFragment.show(ft, GROUP_DIALOG_TAG);
	}
    
    private DialogFragment getApiGroupFragment() {
    	return new ApiGroupDialogFragment().setActivityTheme(mActivityTheme);
    }
    
    private DialogFragment getCalendarGroupFragment() {
    	return new CalendarGroupDialogFragment().setActivityTheme(mActivityTheme);
    }
    
    private DialogFragment getAlldayGroupFragment() {
    	return new AlldayGroupDialogFragment().setActivityTheme(mActivityTheme);
    }
    
    /**
     * The personal group is created directly in the dialog callback, without an AsyncTask, using
     * the label the user typed.
     */
    private DialogFragment getPersonalGroupFragment() {
    	return LabelDialogFragment.newInstance(null,
    			null,
    			getString(R.string.new_group_title_personal),
    			true,
    			new LabelDialogFragment.LabelDialogListener() {
					@Override
					public void onDialogLabelSet(Parcelable tag, String label) {
						mSpecificDayMgr.addSpecificDayGroup(label);
					}
    	});
    }

	/**
	 * The plural message is chosen by the selected count, so 1 and 4 selections can get different
	 * wording. The activity is the listener for both buttons. The dialog and the flag are stored
	 * so onResume can tell whether to show it again.
	 */
	private void showConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources res = getResources();
		String message = res.getQuantityString(R.plurals.specificday_group_delete_confirmation, mAdapter.getSelectedItemsNum());
		AlertDialog dialog = builder.setCancelable(true)
			.setTitle(R.string.title_delete)
			.setMessage(message)
			.setNegativeButton(res.getString(android.R.string.cancel), this)
			.setPositiveButton(res.getString(android.R.string.ok), this)
			.show();
		WidgetUtils.brandAlertDialog(dialog);
		mDeleteDialog = dialog;
		mInDeleteConfirmation = true;
	}
	
	/**
	 * Shows the all-day tip first. The all-day dialog (type 3) opens only from the tip's onClose
	 * callback.
	 */
	private void addAlldayGroup() {
    	InfoDialogFragment.showTip(this, getFragmentManager(),
    			"allday_spd_group",
    			new InfoDialogFragment.InfoDialogListener() {
    				@Override
    				public void onClose() {
    					addNewGroup(3);
    				}
    	});
    }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (mAdapter != null) {
				mAdapter.deleteSelectedGroups();
				mActionMode.finish();
			}
		}
		dialog.dismiss();
		mInDeleteConfirmation = false;
	}
	
	/**
	 * Binds each cursor row to a swipeable item and keeps the set of selected groups. Row
	 * backgrounds, alpha and click behaviour all depend on that set.
	 */
	public class SpecificDayGroupsItemAdapter extends CursorAdapter {
		final private Context mContext;
		final private LayoutInflater mFactory;
		private View.OnLongClickListener mLongClickListener;
		/**
		 * Keyed by group id, not by list position, so selections survive cursor reloads. Each
		 * value is the group object as it was at the moment it was selected.
		 */
		private final HashMap<Long, SpecificDayGroup> mSelectedGroups = new HashMap<Long, SpecificDayGroup>();
		/**
		 * Indexed by the group's type from the cursor to get the type caption.
		 */
		final private String[] mTypeTitles;

		final private Drawable mBackgroundSelected;
		final private Drawable mBackground;
		final private Drawable mBackgroundPressed;
		private final int mMsgSelectedColor;
		private final int mMsgColor;

		final private SpecificDayUtils mSpecificDayUtils;
		final private SpecificDayMgr mSpecificDayMgr;
		
		public SpecificDayGroupsItemAdapter(Context context) {
			// The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
			super(context, null, 0 /* no auto-requery */);
			mContext = context;
			mFactory = LayoutInflater.from(mContext);
			mTypeTitles = context.getResources().getStringArray(R.array.specificday_group_types);

			Resources res = mContext.getResources();
			mBackgroundSelected = res.getDrawable(mActivityTheme.getItemSelectedBackgroundResId());
			mBackground = res.getDrawable(mActivityTheme.getItemBackgroundResId());
			mBackgroundPressed = res.getDrawable(mActivityTheme.getItemPressedBackgroundResId());
			mMsgSelectedColor = res.getColor(R.color.white);
			// Info text is white on selected rows and uses the theme color otherwise.
			mMsgColor = res.getColor(ThemeUtils.getCurrentThemeFactory(context).getThemeColor());
			mSpecificDayUtils = new SpecificDayUtils(context);
			mSpecificDayMgr = new SpecificDayMgr(context);
		}

		public void setLongClickListener(View.OnLongClickListener longClickListener) {
			mLongClickListener = longClickListener;
		}
		
		public void removeSelectedId(long id) {
			// Boxes the id so it matches the Long keys of the map.
			mSelectedGroups.remove(Long.valueOf(id));
		}
		
		public int getSelectedItemsNum() {
			return mSelectedGroups.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (!getCursor().moveToPosition(position)) {
				return null;
			}
			
			if (convertView == null) {
				view = newView(mContext, getCursor(), parent);
			} else {
				if (convertView.getTranslationX() != 0 || convertView.getTranslationY() != 0) {
					convertView = view = newView(mContext, getCursor(), parent);
				} else {
					view = convertView;
				}
			}
			
			bindView(view, mContext, getCursor());
			return view;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder caches the child views in the root's tag. The swipe listener,
			// toggleSelectState and gotoSpecificDaysActivity read it back from the tag of the row
			// view.
			View view = mFactory.inflate(R.layout.specificday_group_item, parent, false);
			ItemHolder itemHolder = new ItemHolder();
			itemHolder.groupItem = (SwipeLayout)view.findViewById(R.id.specific_day_group_item);
			itemHolder.label = (TextView)view.findViewById(R.id.group_label);
			itemHolder.type = (TextView)view.findViewById(R.id.group_type);
			itemHolder.errMsg = (TextView)view.findViewById(R.id.error_msg);
			itemHolder.infoTitle = (TextView)view.findViewById(R.id.info_title);
			itemHolder.infoMsg = (TextView)view.findViewById(R.id.info_msg);
			itemHolder.infoPane = (LinearLayout)view.findViewById(R.id.info_pane);
			view.setTag(itemHolder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// A new group object is built from the current cursor row on every bind. The holder
			// keeps it for the click and touch handlers.
			final SpecificDayGroup specificDayGroup = new SpecificDayGroup(cursor);
			final ItemHolder itemHolder = (ItemHolder) view.getTag();
			itemHolder.specificDayGroup = specificDayGroup;
			itemHolder.label.setText(specificDayGroup.getLabel());
			itemHolder.type.setText(mTypeTitles[specificDayGroup.getType()]);

			// Private groups show how many of their days are available. Other groups that are
			// neither calendar nor all-day show their update date in the locale's date format.
			// Calendar and all-day groups look up their calendar and show an error when it is
			// missing, hidden or not syncing.
			if (specificDayGroup.isPrivate()) {
				itemHolder.errMsg.setVisibility(View.GONE);
				itemHolder.infoPane.setVisibility(View.VISIBLE);
				itemHolder.infoTitle.setText(R.string.info_title_personal);
				itemHolder.infoMsg.setText(Integer.toString(mSpecificDayMgr.getAvailableSpecificDaysCount(specificDayGroup.getId())));
			} else if (!specificDayGroup.isGoogleCalendar() && !specificDayGroup.isAllDay()) {
				itemHolder.errMsg.setVisibility(View.GONE);
				itemHolder.infoPane.setVisibility(View.VISIBLE);
				itemHolder.infoTitle.setText(R.string.info_title_holiday);
				java.text.DateFormat dtFormat = DateFormat.getDateFormat(context);
				itemHolder.infoMsg.setText(dtFormat.format(new Date(specificDayGroup.getUpdateDate())));
			} else { // Google Calendar or all-day event group
				CalendarInfo cal = mSpecificDayUtils.getCalenderInfo(specificDayGroup);
				if (cal == null) {
					itemHolder.infoPane.setVisibility(View.GONE);
    				itemHolder.errMsg.setVisibility(View.VISIBLE);
					itemHolder.errMsg.setText(R.string.msg_calendar_not_visible);
				} else if (cal.isVisible() && cal.isSyncEvents()) {
    				itemHolder.errMsg.setVisibility(View.GONE);
    				itemHolder.infoPane.setVisibility(View.VISIBLE);
    				itemHolder.infoTitle.setText(R.string.info_title_holiday);
    				java.text.DateFormat dtFormat = DateFormat.getDateFormat(context);
    				itemHolder.infoMsg.setText(dtFormat.format(new Date(specificDayGroup.getUpdateDate())));
				} else {
    				itemHolder.infoPane.setVisibility(View.GONE);
        			itemHolder.errMsg.setVisibility(View.VISIBLE);
           			// When syncing is off, the not-sync message is shown even if the calendar is
           			// also hidden.
           			if (!cal.isSyncEvents()) {
        				itemHolder.errMsg.setText(R.string.msg_calendar_not_sync);
    				} else {
    					itemHolder.errMsg.setText(R.string.msg_calendar_not_visible);
    				}
				}
			}

			// Background and alpha are applied last because they depend on whether the group is in
			// the selection map.
			setNormalItem(itemHolder);
			// In action mode a tap on the label toggles the selection; otherwise it opens the
			// relabel dialog.
			itemHolder.label.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (doLongClick(v)) {
						return;
					}
					changeGroupLabel(specificDayGroup);
				}
			});
			itemHolder.label.setOnLongClickListener(mLongClickListener);
			itemHolder.groupItem.setOnLongClickListener(mLongClickListener);
			// In action mode a tap on the row toggles the selection; otherwise it opens the
			// group's days.
			itemHolder.groupItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (doLongClick(v)) {
						return;
					}
					gotoSpecificDaysActivity(v);
				}
			});
			// While a finger is down, an unselected row shows the pressed background. Up or cancel
			// restores the normal look. Returning false lets clicks, long clicks and swipes still
			// reach the view.
			itemHolder.groupItem.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = (event.getAction() & MotionEvent.ACTION_MASK);
					switch (action) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						setNormalItem(itemHolder);
						break;
					default:
						if (!mSelectedGroups.containsKey(itemHolder.specificDayGroup.getId())) {
							itemHolder.groupItem.setBackground(mBackgroundPressed);
						}
						break;
					}
					return false;
				}
			});
		}

		/**
		 * Selected rows get the selected background, white info text and half alpha. Other rows
		 * get the normal background and theme color.
		 */
		private void setNormalItem(ItemHolder itemHolder) {
			if (mSelectedGroups.containsKey(itemHolder.specificDayGroup.getId())) {
				itemHolder.groupItem.setBackground(mBackgroundSelected);
				itemHolder.infoMsg.setTextColor(mMsgSelectedColor);
				setItemAlpha(itemHolder, true);
    		} else {
				itemHolder.groupItem.setBackground(mBackground);
				itemHolder.infoMsg.setTextColor(mMsgColor);
				setItemAlpha(itemHolder, false);
    		}
		}

		/**
		 * Alpha is 0.5 for selected rows and 1.0 otherwise, applied to all five text views.
		 */
		private void setItemAlpha(ItemHolder itemHolder, boolean select) {
			float alpha = 1.0f;
			if (select) {
				alpha = 0.5f;
			}
			itemHolder.label.setAlpha(alpha);
			itemHolder.type.setAlpha(alpha);
			itemHolder.errMsg.setAlpha(alpha);
			itemHolder.infoTitle.setAlpha(alpha);
			itemHolder.infoMsg.setAlpha(alpha);
		}
		
		/**
		 * Outside action mode it returns false, so the caller runs the normal action. In action
		 * mode it returns true even when no top view is found, which consumes the click.
		 */
		private boolean doLongClick(View v) {
			if (mActionMode == null) {
				return false;
			}
			View topView = getTopParent(v);
			if (topView != null) {
				toggleSelectState(topView);
				notifyDataSetChanged();
				updateActionMode();
			}
			return true;
		}

		/**
		 * Sends the group id under "groupid.extras". The flags bring an existing
		 * SpecificDaysActivity to the front instead of stacking a new copy.
		 */
		private void gotoSpecificDaysActivity(View v) {
			View topView = getTopParent(v);
			if (topView != null) {
				SpecificDayGroup specificDayGroup = ((ItemHolder)topView.getTag()).specificDayGroup;
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(mContext, SpecificDaysActivity.class);
			    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("groupid.extras", specificDayGroup.getId());
				startActivity(intent);
			}
		}
		
		/**
		 * Walks up the parents until it reaches a view with id list_top. If a parent is not a
		 * View, the walk stops and returns the last view reached. It returns null only when v is
		 * null.
		 */
		private View getTopParent(View v) {
			View view = v;
			while (view != null && view.getId() != R.id.list_top) {
				if (view.getParent() instanceof View) {
					view = (View)(view.getParent());
				} else {
					break;
				}
			}
			return view;
		}
		
		/**
		 * Adds the group when it is absent and removes it when present, so two calls on the same
		 * row leave it unselected.
		 */
		public void toggleSelectState(View v) {
			View topView = getTopParent(v);
			if (topView != null) {
				SpecificDayGroup specificDayGroup = ((ItemHolder)topView.getTag()).specificDayGroup;
				
				if (mSelectedGroups.containsKey(specificDayGroup.getId())) {
					mSelectedGroups.remove(specificDayGroup.getId());
	    		} else {
					mSelectedGroups.put(specificDayGroup.getId(), specificDayGroup);
	    		}
			}
		}

		/**
		 * Rebinding after the clear returns every row to its normal background.
		 */
		public void clearSelectedGroups() {
			mSelectedGroups.clear();
			notifyDataSetChanged();
		}

		/**
		 * The ids are copied into an array before the map is cleared, so the background delete
		 * works only from the array.
		 */
		public void deleteSelectedGroups() {
			Long[] ids = new Long[mSelectedGroups.size()];
			int idx = 0;
			for (Long id : mSelectedGroups.keySet()) {
				ids[idx++] = id;
			}
			asyncDeleteGroups(ids);
			clearSelectedGroups();
		}

		/**
		 * Returns the first group in HashMap iteration order, or null when none is selected. The
		 * label action calls it only when exactly one group is selected.
		 */
		public SpecificDayGroup getSelectedGroup() {
			Iterator<SpecificDayGroup> iterator = mSelectedGroups.values().iterator();
			if (iterator.hasNext()) {
				return iterator.next();
			}
			return null;
		}

		/**
		 * Per-row cache of the child views, plus the group bound most recently. It is stored as
		 * the row view's tag.
		 */
		public class ItemHolder {
    		SpecificDayGroup specificDayGroup;
    		SwipeLayout groupItem;
    		TextView label;
    		TextView type;
    		TextView errMsg;
    		TextView infoTitle;
    		TextView infoMsg;
    		LinearLayout infoPane;
		}

	}
	
	/**
	 * Snapshot taken before a swipe delete: the group and its days, which asyncAddGroup passes
	 * back to addSpecificDayGroup.
	 */
	public class SpecificDayGroupInfo {
		SpecificDayGroup group;
		List<SpecificDay> specificDays;
	}
	
	/**
	 * Country picker for API holiday groups. The country of the default locale is preselected when
	 * it appears in the values array. OK runs the holiday setup in the background behind a
	 * spinner.
	 */
	public static class ApiGroupDialogFragment extends DialogFragment {
    	private ActivityTheme mActivityTheme;
    	private String mCountry;
    	private String mCountryName;
    	private ProgressDialog mProgressDialog;
    	
        public ApiGroupDialogFragment() {
           super();
        }
        
        public ApiGroupDialogFragment setActivityTheme(ActivityTheme activityTheme) {
        	mActivityTheme = activityTheme;
        	return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // mActivityTheme is set only through setActivityTheme. A fragment rebuilt through its
            // no-arg constructor has it null and falls back to the current theme.
            if (mActivityTheme == null) {
            	mActivityTheme = ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
            		mActivityTheme.getThemeResId()));
            final String[] values = getResources().getStringArray(R.array.holiday_country_values);
            final String[] entries = getResources().getStringArray(R.array.holiday_country_entries);
            // Stays -1 when the locale's country is null or not in values. Then nothing is
            // preselected and OK does nothing until a country is picked.
            int idx = -1;
            String defaultCountry = SpecificDayUtils.getCountry(Locale.getDefault());
            if (defaultCountry != null) {
            	for (int i = 0; i < values.length; i++) {
            		if (defaultCountry.equals(values[i])) {
            			idx = i;
            			break;
            		}
            	}
            }
            if (idx == -1) {
            	mCountryName = null;
            	mCountry = null;
            } else {
            	mCountryName = entries[idx];
            	mCountry = values[idx];
            }

            // entries and values are parallel arrays, so a picked index yields both the display
            // name and the code.
            builder.setTitle(R.string.new_group_title_api)
            	.setSingleChoiceItems(new SingleChoiceAdapter(getActivity(), entries), idx,
            	new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			mCountryName = entries[which];
                		mCountry = values[which];
            		}
            	})
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int id) {
            			// With no country chosen the handler returns; the dialog still closes
            			// because AlertDialog buttons dismiss it.
            			if (mCountryName == null || mCountry == null) {
            				return;
            			}
            			// The activity is captured while the fragment is attached. The background
            			// work and the error toast use this reference instead of calling
            			// getActivity later.
            			final Activity activity = getActivity();
            			new AsyncTask<String, Integer, Boolean>() {
            				@Override
            				protected void onPreExecute() {
            					mProgressDialog = new ProgressDialog(getActivity());
            					mProgressDialog.setCancelable(false);
            					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            					mProgressDialog.setMessage(getString(R.string.holiday_progress_wait));
            					mProgressDialog.show();
            				}
            				@Override
            				protected Boolean doInBackground(String... params) {
            					SpecificDayUtils utils = new SpecificDayUtils(activity);
            					// Arguments arrive in the order passed to execute: the country
            					// name first, then the country code.
            					return utils.InitGoogleAPIHoliday(params[0], params[1]);
            				}
            				@Override
            				protected void onPostExecute(Boolean result) {
            					try {
            						if (!result.booleanValue()) {
            							Toast.makeText(activity, activity.getString(R.string.msg_refresh_api_error),
            									Toast.LENGTH_LONG).show();
            						}
            					} finally {
            						// The progress dialog is closed whether or not the error toast
            						// is shown.
            						coloseDialog(mProgressDialog);
            					}
            				}
            			}.execute(mCountryName, mCountry);
            		}
            	}).setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs after super.onStart, at which point DialogFragment has shown the dialog and its
            // views exist to be branded.
            WidgetUtils.brandAlertDialog((AlertDialog)getDialog());
        }

        /**
         * Dismisses the dialog and ignores any Throwable from the dismiss.
         */
        private void coloseDialog(Dialog dialog) {
			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Throwable e) {
					;
				}
			}
		}
    }

	/**
	 * Lists holiday calendars, or shows a message with only an OK button when there are none. Each
	 * row shows the display name, then the account name with a sync or no-sync label in
	 * parentheses. Picking a row sets up a group from that single calendar.
	 */
	public static class CalendarGroupDialogFragment extends DialogFragment {
		private ActivityTheme mActivityTheme;
		
        public CalendarGroupDialogFragment() {
           super();
        }
        
        public CalendarGroupDialogFragment setActivityTheme(ActivityTheme activityTheme) {
        	mActivityTheme = activityTheme;
        	return this;
        }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (mActivityTheme == null) {
				mActivityTheme = ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
            		mActivityTheme.getThemeResId()));
			builder.setTitle(R.string.new_group_title_calendar);
			CalendarMgr calendarMgr = new CalendarMgr(getActivity());
			final List<CalendarInfo> holidayCalendars = calendarMgr.queryHolidayCalendars(0);
			if (holidayCalendars == null || holidayCalendars.size() == 0) {
				builder
					.setMessage(R.string.msg_none_holiday_calendar)
					.setPositiveButton(android.R.string.ok, null);
			} else {
				ListAdapter adapter = new BaseAdapter() {
					@Override
					public int getCount() {
						return holidayCalendars.size();
					}
					@Override
					public Object getItem(int position) {
						return holidayCalendars.get(position);
					}
					@Override
					public long getItemId(int position) {
						return holidayCalendars.get(position).getId();
					}
					@Override
					public View getView(int position,
							View convertView, ViewGroup parent) {
						View view = null;
						if (convertView == null) {
							LayoutInflater factory = LayoutInflater.from(getActivity());
							view = factory.inflate(android.R.layout.simple_list_item_2, parent, false);
						} else {
							view = convertView;
						}
						CalendarInfo calendar = holidayCalendars.get(position);
						String accessLevel;
						if (calendar.isSyncEvents()) {
							accessLevel = getString(R.string.label_sync);
						} else {
							accessLevel = getString(R.string.label_none_sync);
						}
						((TextView)view.findViewById(android.R.id.text1)).setText(calendar.getDisplayName());
						((TextView)view.findViewById(android.R.id.text2)).setText(calendar.getAccountName() + "(" + accessLevel + ")");
						return view;
					}
				};
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SpecificDayUtils utils = new SpecificDayUtils(getActivity());
						utils.InitGoogleCalendarHoliday(Collections.singletonList(holidayCalendars.get(which)));
					}
				}).setNegativeButton(android.R.string.cancel, null);
			}
			return builder.create();
		}
		
        @Override
        public void onStart() {
            super.onStart();
            WidgetUtils.brandAlertDialog((AlertDialog)getDialog());
        }
	}
	
	/**
	 * Same flow as CalendarGroupDialogFragment, but it lists event calendars and creates an
	 * all-day event group from the chosen calendar.
	 */
	public static class AlldayGroupDialogFragment extends DialogFragment {
		private ActivityTheme mActivityTheme;
		
        public AlldayGroupDialogFragment() {
           super();
        }
        
        public AlldayGroupDialogFragment setActivityTheme(ActivityTheme activityTheme) {
        	mActivityTheme = activityTheme;
        	return this;
        }

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (mActivityTheme == null) {
				mActivityTheme = ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
            		mActivityTheme.getThemeResId()));
			builder.setTitle(R.string.new_group_title_calendar);
			CalendarMgr calendarMgr = new CalendarMgr(getActivity());
			final List<CalendarInfo> calendars = calendarMgr.queryEventCalendars();
			if (calendars == null || calendars.size() == 0) {
				builder
					.setMessage(R.string.msg_none_available_calendar)
					.setPositiveButton(android.R.string.ok, null);
			} else {
				ListAdapter adapter = new BaseAdapter() {
					@Override
					public int getCount() {
						return calendars.size();
					}
					@Override
					public Object getItem(int position) {
						return calendars.get(position);
					}
					@Override
					public long getItemId(int position) {
						return calendars.get(position).getId();
					}
					@Override
					public View getView(int position,
							View convertView, ViewGroup parent) {
						View view = null;
						if (convertView == null) {
							LayoutInflater factory = LayoutInflater.from(getActivity());
							view = factory.inflate(android.R.layout.simple_list_item_2, parent, false);
						} else {
							view = convertView;
						}
						CalendarInfo calendar = calendars.get(position);
						String accessLevel;
						if (calendar.isSyncEvents()) {
							accessLevel = getString(R.string.label_sync);
						} else {
							accessLevel = getString(R.string.label_none_sync);
						}
						((TextView)view.findViewById(android.R.id.text1)).setText(calendar.getDisplayName());
						((TextView)view.findViewById(android.R.id.text2)).setText(calendar.getAccountName() + "(" + accessLevel + ")");
						return view;
					}
				};
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SpecificDayUtils utils = new SpecificDayUtils(getActivity());
						utils.InitAlldayEventGroup(calendars.get(which));
					}
				}).setNegativeButton(android.R.string.cancel, null);
			}
			return builder.create();
		}

		@Override
		public void onStart() {
			super.onStart();
			WidgetUtils.brandAlertDialog((AlertDialog)getDialog());
		}

	}

	/**
	 * Gives the add item a submenu of group kinds. onCreateActionView returns null, so the item
	 * appears as a plain icon, and hasSubMenu returning true makes the framework call
	 * onPrepareSubMenu each time the submenu opens.
	 */
	public class AddGroupProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
		private Context mContext;

		public AddGroupProvider(Context context) {
			super(context);
			mContext = context;
		}

		@Override
		public View onCreateActionView() {
			return null;
		}

		@Override
		public void onPrepareSubMenu(SubMenu subMenu) {
			// The submenu is cleared before inflating, because it is prepared again on every open
			// and would otherwise collect duplicate items.
			subMenu.clear();
			MenuInflater menuInflater = new MenuInflater(mContext);
			menuInflater.inflate(R.menu.add_specific_day_group, subMenu);
			
			for (int i = 0; i < subMenu.size(); i++) {
				subMenu.getItem(i).setOnMenuItemClickListener(this);
			}
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (mAdapter == null) {
				return false;
			}
			int maxGroupNum = VersionUtils.getAppFeatures(mContext).getMaxSPDGroupNum();
			// A positive limit blocks adding once the row count reaches it; for example, a limit
			// of 3 with 3 rows shows the info dialog. A limit of 0 or less means no limit. Every
			// item click is reported as handled.
			if (maxGroupNum > 0 && mAdapter.getCount() >= maxGroupNum) {
				InfoDialogFragment.showInfo(mContext, getFragmentManager(),
						"max_spd_group",
						mContext.getString(R.string.title_info),
						0, null);
			} else if (item.getItemId() == R.id.add_calendar) {
				addNewGroup(0);
			} else if (item.getItemId() == R.id.add_api) {
				addNewGroup(1);
			} else if (item.getItemId() == R.id.add_personal) {
				addNewGroup(2);
			} else if (item.getItemId() == R.id.add_allday) {
				// All-day goes through addAlldayGroup, which shows its tip before opening the
				// dialog.
				addAlldayGroup();
			}
			return true;
		}

		@Override
		public boolean hasSubMenu() {
			return true;
		}
	}


}
