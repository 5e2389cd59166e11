/*
 * An abstract fragment that lists cursor rows in a swipeable list and handles multi-selection,
 * swipe-to-delete with an undo bar, and an optional timeline side panel. onCreate starts loader 0,
 * and onLoadFinished swaps the loaded cursor into the adapter. The adapter's data set observer
 * reacts to each change in row count: it switches between the empty view and the list, slides the
 * timeline panel in or out, and moves the undo bar's right margin. Selected ids live in the
 * adapter's HashSet and drive the contextual action mode; they are saved to and restored from the
 * Bundle along with the swiped item and the undo flag. Subclasses supply the loader, row layout,
 * strings, timeline data and the delete, restore, copy and paste operations through abstract
 * hooks.
 */
package com.fentavo.acplus;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentavo.acplus.specifiyday.SpecificDayGroupsColumns;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.ToastMaster;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.ActionableToastBar;
import com.fentavo.acplus.widget.TimelineView;
import com.fentavo.acplus.widget.swipeablelistview.SwipeableListView;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own loader callback, action mode callback and long-click listener. onTouch serves
 * the undo frame, so a touch outside the undo bar dismisses it.
 */
public abstract class SwipeableListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnTouchListener,
		ActionMode.Callback, View.OnLongClickListener {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreateView, not in onCreate.
	 */
	private static final String KEY_DELETED_ITEM = "deletedItem";
	private static final String KEY_SELECTED_ITEMS = "selectedItems";
	private static final String KEY_UNDO_SHOWING = "undoShowing";
	private static final String KEY_PARENT_ITEM = "parentItem";

	/**
	 * Intent extra holding a long row id. onResume reads it once and removes it from the activity
	 * intent, and the scroll happens after the next load finishes.
	 */
	public static final String SCROLL_TO_ITEM_INTENT_EXTRA = "swipeablelist.scroll.to.item";

	private static final int ANIMATION_DURATION = 300;

	/**
	 * Factors for DecelerateInterpolator, which maps t to 1-(1-t)^(2f). At t=0.5, expand (f=1.0)
	 * gives 0.75 and collapse (f=0.7) gives about 0.62, so collapsing eases out more gently.
	 */
	private static final float COLLAPSE_DECELERATION = 0.7f;
	private static final float EXPAND_DECELERATION = 1.0f;

	// Parent item
	private ItemBase mParentItem;

	/**
	 * Returns the item from the "parent.extras" argument or the saved-state copy. It is null when
	 * the fragment had no arguments and nothing was restored.
	 */
	public ItemBase getParentItem() {
		return mParentItem;
	}

	protected ActivityTheme mActivityTheme;
	private ActionMode mActionMode;
	private Loader<Cursor> mCursorLoader = null;
	private ItemAdapter mAdapter;
	/**
	 * -1 means no scroll is pending. onResume sets it and onLoadFinished consumes it after
	 * swapping the cursor.
	 */
	private long mScrollToItemId = -1L;

	/**
	 * Holds the item removed by the last swipe so the undo action can restore it. It is cleared
	 * when the undo bar hides or undo is clicked.
	 */
	private ItemBase mDeletedItem;
	private boolean mUndoShowing = false;
	private ProgressDialog mProgressDialog;

	/**
	 * Maps row id to that row's top in pixels before a data change. swapCursor slides each visible
	 * row from this top to its new top and then clears the map.
	 */
	private ConcurrentHashMap<Long, Integer> mItemIdTopMap = new ConcurrentHashMap<Long, Integer>();
	/**
	 * The row with this id fades in instead of sliding on the next cursor swap, and the field is
	 * reset to null after that pass.
	 */
	private ItemBase mAddedItem;

	private TimelineView mTimelineView;
	private View mProgressContainer;
	private View mItemsView;
	private View mTimelineLayout;
	private ActionableToastBar mUndoBar;
	private TextView mEmptyView;
	private Animator mFadeIn;
	private Animator mFadeOut;
	private Interpolator mExpandInterpolator;
	private Interpolator mCollapseInterpolator;
	private SwipeableListView mSwipeableList;
	private View mUndoFrame;
	/**
	 * The undo bar's base right margin in pixels. While the timeline panel is shown, the panel's
	 * width is added on top of it.
	 */
	private int mUndoBarInitialMargin;

	/**
	 * Read only when the layout contains a timeline, so it stays 0 otherwise.
	 */
	private int mTimelineViewWidth;

	public SwipeableListFragment() {
	}

	/**
	 * Returns 0 until onCreateView has built the adapter.
	 */
	public int getItemCount() {
		int num = 0;
		if (mAdapter != null) {
			num = mAdapter.getCount();
		}
		return num;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Init the activity theme
		mActivityTheme = ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme();

		super.onCreate(savedInstanceState);

		// The parent comes from the fragment arguments here; onCreateView replaces it with the
		// saved-state copy when state exists.
		if (this.getArguments() != null) {
			mParentItem = this.getArguments().getParcelable("parent.extras");
		} else {
			mParentItem = null;
		}

		// Loader id 0 is the only loader this fragment uses. initLoader reuses an existing loader
		// across recreation and otherwise calls onCreateLoader, which defers to
		// getItemCursorLoader.
		mCursorLoader = getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedState) {

		// The layout must provide item_empty_view, swipeable_list, progressContainer, undo_bar and
		// undo_frame; timeline_layout is optional.
		final View fragmentView = inflater.inflate(getFragmentLayoutId(), container, false);
		long[] selectedItems = null;

		// Restores the undo state, the selection and the parent. The selection must be read before
		// newItemAdapter so it can be handed to the new adapter.
		if (savedState != null) {
			mDeletedItem = savedState.getParcelable(KEY_DELETED_ITEM);
			mUndoShowing = savedState.getBoolean(KEY_UNDO_SHOWING);
			selectedItems = savedState.getLongArray(KEY_SELECTED_ITEMS);
			mParentItem = savedState.getParcelable(KEY_PARENT_ITEM);
		}

		mExpandInterpolator = new DecelerateInterpolator(EXPAND_DECELERATION);
		mCollapseInterpolator = new DecelerateInterpolator(COLLAPSE_DECELERATION);

		mEmptyView = (TextView) fragmentView.findViewById(R.id.item_empty_view);
		mEmptyView.setText(getEmptyStringRes());
		mSwipeableList = (SwipeableListView) fragmentView.findViewById(R.id.swipeable_list);

		// Both fade animators target the empty view, and both hide the progress container when
		// they start.
		mFadeIn = AnimatorInflater.loadAnimator(getActivity(), R.anim.fade_in);
		mFadeIn.setDuration(ANIMATION_DURATION);
		mFadeIn.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				mEmptyView.setVisibility(View.VISIBLE);
				mProgressContainer.setVisibility(View.GONE);
			}
		});
		mFadeIn.setTarget(mEmptyView);

		mFadeOut = AnimatorInflater.loadAnimator(getActivity(), R.anim.fade_out);
		mFadeOut.setDuration(ANIMATION_DURATION);
		mFadeOut.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// The empty view is hidden only after the fade-out completes, so it stays visible
				// while its alpha drops.
				mEmptyView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				mEmptyView.setVisibility(View.VISIBLE);
				mProgressContainer.setVisibility(View.GONE);
			}
		});
		mFadeOut.setTarget(mEmptyView);

		mProgressContainer = fragmentView.findViewById(R.id.progressContainer);
		mItemsView = fragmentView.findViewById(R.id.item_layout);
		mTimelineLayout = fragmentView.findViewById(R.id.timeline_layout);
		mUndoBar = (ActionableToastBar) fragmentView.findViewById(R.id.undo_bar);
		mUndoBarInitialMargin = getActivity().getResources().getDimensionPixelOffset(R.dimen.undo_bar_horizontal_margin);

		mUndoFrame = fragmentView.findViewById(R.id.undo_frame);
		// Touches on the undo frame reach onTouch, which closes the undo bar unless the touch
		// lands inside the bar itself.
		mUndoFrame.setOnTouchListener(this);

		// Timeline wiring runs only when the layout has a timeline panel. Without one, the data
		// set observer just toggles the empty and progress views.
		if (mTimelineLayout != null) {

			mTimelineView = (TimelineView) fragmentView.findViewById(R.id.timeline_view);
			// TimelineView pulls its date-keyed nodes through this listener, and the subclass
			// builds them in refreshTimeline.
			mTimelineView.setGetItemsTaskListener(new TimelineView.GetItemsTaskListener() {

				@Override
				public TreeMap<Date, TimelineView.TimeNode> refreshTimes() {
					return refreshTimeline();
				}
			});
			mTimelineViewWidth = getActivity().getResources().getDimensionPixelOffset(R.dimen.timeline_layout_width);
		}

		// The restored selection is handed to the adapter so selected rows stay selected after
		// recreation.
		mAdapter = newItemAdapter(selectedItems, mSwipeableList);
		mAdapter.setLongClickListener(this);

		mAdapter.registerDataSetObserver(new DataSetObserver() {
			// The previous row count, kept across notifications; -1 means no change has been seen
			// yet.
			private int prevAdapterCount = -1;
			public void onChanged() {

				int newCount = mAdapter.getCount();

				// The undo bar is shown when the count dropped while a swiped item is held, for
				// example 5 rows becoming 4.
				if (mDeletedItem != null && prevAdapterCount > newCount) {
					showUndoBar();
				}

				if (newCount == 0) {
					// No list items after a delete

					if (mTimelineLayout == null || mItemsView == null) {
						mEmptyView.setVisibility(View.VISIBLE);
						mProgressContainer.setVisibility(View.GONE);
					} else if (prevAdapterCount > 0) {
						mFadeIn.start();
						mTimelineLayout.setVisibility(View.VISIBLE);
						// The value runs from 1 to 0 over 300 ms. With a 200 px panel at value
						// 0.25, the panel is shifted 150 px right at alpha 0.25, and the undo
						// bar's right margin becomes 50 px plus the base margin.
						ValueAnimator resize = ValueAnimator.ofFloat(1, 0).setDuration(ANIMATION_DURATION);
						resize.setInterpolator(mCollapseInterpolator);
						resize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate (ValueAnimator animation) {
								Float value = (Float) animation.getAnimatedValue();
								int target = (int)(value * mTimelineViewWidth);
								float translation = mTimelineViewWidth*(1-value);
								mTimelineLayout.setTranslationX(translation);
								mTimelineLayout.setAlpha(value);
								mTimelineLayout.requestLayout();
								setUndoBarRightMargin(target + mUndoBarInitialMargin);
							}
						});
						resize.addListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationCancel(Animator arg0) {							}
							@Override
							public void onAnimationEnd(Animator arg0) {
								mTimelineView.setIsAnimatingOut(false);
							}
							@Override
							public void onAnimationRepeat(Animator arg0) {							}
							@Override
							public void onAnimationStart(Animator arg0) {
								// The timeline view is flagged as animating out for the length of
								// the collapse, and the flag is cleared when the collapse ends.
								mTimelineView.setIsAnimatingOut(true);
							}
						});
						resize.start();
					} else {
						// This is the first load (-1) or a repeat notification at zero, so the
						// panel is hidden without animation and the undo bar returns to its base
						// margin.
						mTimelineLayout.setVisibility(View.GONE);
						mEmptyView.setVisibility(View.VISIBLE);
						mProgressContainer.setVisibility(View.GONE);
						setUndoBarRightMargin(mUndoBarInitialMargin);
					}
				} else {
					// Items were added / changed after refresh
					if (mTimelineLayout == null || mItemsView == null) {
						mEmptyView.setVisibility(View.GONE);
						mProgressContainer.setVisibility(View.GONE);
					} else {
						mTimelineLayout.setVisibility(View.VISIBLE);

						// The list went from zero rows to some. The empty view fades out and the
						// panel slides in while the items view's right margin follows it.
						if (prevAdapterCount == 0) {

							mFadeOut.start();
							ValueAnimator resize = ValueAnimator.ofFloat(0, 1).setDuration(ANIMATION_DURATION);
							resize.setInterpolator(mExpandInterpolator);
							resize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator animation) {

									Float value = (Float) animation.getAnimatedValue();
									int target = (int)(value * mTimelineViewWidth);
									float translation = mTimelineViewWidth*(1-value);
									mTimelineLayout.setTranslationX(translation);
									mTimelineLayout.setAlpha(value);
									mTimelineLayout.requestLayout();
									FrameLayout.LayoutParams itemsParams = (FrameLayout.LayoutParams) mItemsView.getLayoutParams();
									// The right margin is the negative of the panel's offset. With
									// a 200 px panel at value 0.25, the panel is shifted 150 px
									// and the items view's right margin is -150 px, reaching 0
									// when the value reaches 1.
									itemsParams.setMargins(0, 0, (int)-translation, 0);
									mItemsView.requestLayout();
									setUndoBarRightMargin(target + mUndoBarInitialMargin);
								}
							});

							resize.start();

						} else {
							// On the first load, or when the count changes between non-zero
							// values, everything is shown at once and the undo bar's margin
							// includes the full panel width.
							mTimelineLayout.setVisibility(View.VISIBLE);
							mEmptyView.setVisibility(View.GONE);
							mProgressContainer.setVisibility(View.GONE);
							setUndoBarRightMargin(mUndoBarInitialMargin + mTimelineViewWidth);
						}
					}
				}
				// The count is stored for comparison on the next notification.
				prevAdapterCount = newCount;
				super.onChanged();
			}
		});
		mSwipeableList.setAdapter(mAdapter);
		mSwipeableList.setVerticalScrollBarEnabled(true);
		mSwipeableList.setOnCreateContextMenuListener(this);

		// Subclasses turn swiping off by overriding enableSwipe.
		mSwipeableList.enableSwipe(enableSwipe());
		mSwipeableList.setOnItemSwipeListener(new SwipeableListView.OnItemSwipeListener() {
			@Override
			public void onSwipe(View view) {
				// A row's tag must be the ItemHolder installed by setNewHolder. The swiped id
				// leaves the selection before deletion so the action mode count and the later
				// batch operations exclude it.
				ItemHolder holder = (ItemHolder) view.getTag();
				mAdapter.removeSelectedId(holder.getItemId());
				updateActionMode();
				// Delete the item it was swiped
				deleteItemBySwipe(holder.getItemObject());
			}
		});

		mSwipeableList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Any touch on the list closes the undo bar; returning false lets the list still
				// scroll and swipe.
				hideUndoBar(true, event);
				return false;
			}
		});

		if (mUndoShowing) {
			// Add this after mAdapter change listener is invoked
			showUndoBar();
		}

		// Restart mode UI if user rotate the screen
		int selectNum = mAdapter.getSelectedItemsNum();
		if (selectNum > 0) {
			mActionMode = getActivity().startActionMode(this);
			setActionModeInfo(selectNum);
		}

		return fragmentView;
	}

	/**
	 * The spinner cannot be cancelled by the user; deleteItemBySwipe shows it before the
	 * background delete and dismisses it afterwards.
	 */
	protected void showProgressDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(getString(R.string.progress_wait));
		mProgressDialog.show();
	}

	protected void dismissProgressDialog() {

		// Any exception from dismiss is logged and the reference is dropped anyway, so a later
		// call does nothing.
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			mProgressDialog = null;
			Log.e("ProgressDialog dismiss error.", e);
		}
	}

	/**
	 * Reruns the timeline's data task; it does nothing when the layout has no timeline.
	 */
	protected void updateTimeLine() {
		if (mTimelineLayout != null) {
			if (mTimelineView != null) {
				mTimelineView.restartItemsGetTask();
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		Intent intent = getActivity().getIntent();

		if (intent.hasExtra(SCROLL_TO_ITEM_INTENT_EXTRA)) {
			long itemId = intent.getLongExtra(SCROLL_TO_ITEM_INTENT_EXTRA, -1);

			// A value of -1 means no usable id. forceReload(false) reloads the current loader so
			// that onLoadFinished performs the scroll.
			if (itemId != -1) {
				mScrollToItemId = itemId;
				forceReload(false);
			}

			// Removing the extra from the activity intent stops a later resume from scrolling
			// again.
			intent.removeExtra(SCROLL_TO_ITEM_INTENT_EXTRA);
		}

		updateTimeLine();

		if (mTimelineLayout != null) {
			if (mTimelineView != null) {
				// Both observers are registered in each onResume and unregistered together in
				// onPause.
				mTimelineView.registerItemObserver(getTimeLineUri());
				mTimelineView.registerItemObserver(SpecificDayGroupsColumns.CONTENT_URI);
			}
		}
	}

	/**
	 * Acts only on a started loader. With restart=true the loader is discarded and rebuilt through
	 * onCreateLoader; with false the existing one reloads its data.
	 */
	protected void forceReload(boolean restart) {
		if (mCursorLoader != null && mCursorLoader.isStarted()) {
			if (restart) {
				mCursorLoader = getLoaderManager().restartLoader(0, null, this);
			} else {
				mCursorLoader.forceLoad();
			}
		}
	}

	protected void finishActionMode() {
		if (mActionMode != null) {
			// The selection is cleared before finishing. finish then calls onDestroyActionMode,
			// which clears it again and nulls the mode reference.
			mAdapter.clearSelectedItems();
			mActionMode.finish();
		}
	}

	/**
	 * Returns an empty array when nothing is selected, and null only before the adapter exists.
	 */
	protected long[] getSelectIDs() {
		if (mAdapter != null) {
			return mAdapter.getSelectedItemsArray();
		} else
			return null;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getActivity().getMenuInflater().inflate(R.menu.item_select, menu);
		menu.findItem(R.id.action_delete).setIcon(mActivityTheme.getResTheme().getActionDiscardDrawableId());

		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		// The menu is rebuilt each time updateActionMode invalidates the mode. Copy appears only
		// for exactly one selected row, paste appears when the subclass holds copied settings, and
		// delete appears when showDelete allows it.
		if (mAdapter.getSelectedItemsNum() == 1) {

			MenuItem copySettings = menu.findItem(R.id.action_copy_settings);
			copySettings.setVisible(true);
		} else {
			MenuItem copySettings = menu.findItem(R.id.action_copy_settings);
			copySettings.setVisible(false);
		}

		if (hasCopiedSettings()) {
			MenuItem pasteSettings = menu.findItem(R.id.action_paste_settings);
			pasteSettings.setVisible(true);
		} else {
			MenuItem pasteSettings = menu.findItem(R.id.action_paste_settings);
			pasteSettings.setVisible(false);
		}

		if (showDelete()) {
			MenuItem delete = menu.findItem(R.id.action_delete);
			delete.setVisible(true);
		} else {
			MenuItem delete = menu.findItem(R.id.action_delete);
			delete.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_delete:
			// Confirm before eventually deleting items
			deleteSelectedItemWithConfirmation();
			break;
		case R.id.action_copy_settings:
			long[] selectedItemsArray = mAdapter.getSelectedItemsArray();
			if (selectedItemsArray != null && selectedItemsArray.length == 1) {

				// Copy ends the action mode, but paste leaves it open so the same selection stays
				// active.
				copyItemSettings(mParentItem, selectedItemsArray[0]);
				finishActionMode();
			}
			break;
		case R.id.action_paste_settings:
			pasteItemSettings(mParentItem, mAdapter.getSelectedItemsArray());
			break;
		default:
			break;
		}
		// Returns true for every menu id, including unknown ones.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		if (mAdapter != null) {
			mAdapter.clearSelectedItems();
		}
		mActionMode = null;
	}

	protected void deleteSelectedItemWithConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final Resources resources = getResources();

		// The plural form is chosen by the selection count, so 1 selected row picks the singular
		// wording.
		String of = resources.getQuantityString(R.plurals.item_delete_confirmation, mAdapter.getSelectedItemsNum());

		// The same listener serves both buttons; only the positive button deletes, and both
		// dismiss the dialog.
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (mAdapter != null) {
						// Delete all selected ids
						deleteSelectedItems(mParentItem, mAdapter.getSelectedItemsArray());
						finishActionMode(); // finish also updates the mode UI
					}
				}
				dialog.dismiss();
			}
		};

		AlertDialog alertDialog = builder.setCancelable(true).setTitle(R.string.title_delete).setMessage(of)
				.setNegativeButton(resources.getString(android.R.string.cancel), buttonListener)
				.setPositiveButton(resources.getString(android.R.string.ok), buttonListener).show();
		// Branding is applied after show(), once the dialog's views exist.
		WidgetUtils.brandAlertDialog(alertDialog);
	}

	// ////////////////////////////////////////////////////////////////////
	// ///////////////// Contextual action mode private methods
	// //////////////////
	// ////////////////////////////////////////////////////////////////////

	/**
	 * Update the title for the action mode
	 * 
	 * @param num
	 *            Number of selected items
	 */
	private void setActionModeInfo(int num) {
		// items_selected must take one integer argument; with 3 rows selected it is formatted with
		// 3.
		mActionMode.setTitle(String.format(getString(R.string.items_selected), num));
	}

	/**
	 * Update action mode UI depending on the number of selected element after a
	 * click on click listener or a long click on the swipeable list
	 */
	private void updateActionMode() {
		int num = mAdapter.getSelectedItemsNum();
		// Handles three cases: start the mode on the first selection, refresh the title and menu
		// while rows stay selected, or end the mode when the selection becomes empty.
		if (mActionMode == null && num > 0) {
			// Selected element but no action mode
			mActionMode = getActivity().startActionMode(this);
			setActionModeInfo(num);
		} else if (mActionMode != null) {
			// Selected elements and action mode already present
			if (num > 0) {
				setActionModeInfo(num);
				// invalidate reruns onPrepareActionMode so the copy item tracks whether exactly
				// one row is selected.
				mActionMode.invalidate();
			} else {
				// Total deselection exit from action mode
				mActionMode.finish();
				mActionMode = null;
			}
		}
	}

	/**
	 * Replaces only the right margin and keeps the other three. The timeline animations call this
	 * on every frame.
	 */
	private void setUndoBarRightMargin(int rightMargin) {
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mUndoBar.getLayoutParams();
		layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, rightMargin, layoutParams.bottomMargin);
		mUndoBar.requestLayout();
	}

	private void hideUndoBar(boolean animate, MotionEvent event) {
		if (mUndoBar != null) {
			// The undo frame is always hidden here. A touch inside the bar returns early, which
			// leaves the bar, mDeletedItem and the undo flag intact so its undo action can still
			// be clicked.
			mUndoFrame.setVisibility(View.GONE);
			if (event != null && mUndoBar.isEventInToastBar(event)) {
				// Avoid touches inside the undo bar.
				return;
			}
			mUndoBar.hide(animate);
		}

		// Once the bar is dismissed the deletion can no longer be undone, and the initDeletedItems
		// hook runs.
		mDeletedItem = null;
		mUndoShowing = false;

		initDeletedItems();
	}

	/**
	 * Hook for subclasses, called after the undo bar is dismissed; by default it does nothing.
	 */
	protected void initDeletedItems() {
	}

	private void showUndoBar() {
		// The frame is shown first so touches outside the bar reach onTouch and dismiss it.
		mUndoFrame.setVisibility(View.VISIBLE);
		mUndoBar.show(new ActionableToastBar.ActionClickedListener() {

			@Override
			public void onActionClicked() {
				// Restores the item first and then clears the undo state, so the restore receives
				// a non-null item.
				restoreDeletedItem(mDeletedItem);
				mDeletedItem = null;
				mUndoShowing = false;
			}
		}, 0, getDeleteString(mDeletedItem), true, R.string.undo, true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is written only once the adapter exists; before onCreateView nothing is saved.
		if (mAdapter != null) {
			outState.putLongArray(KEY_SELECTED_ITEMS, mAdapter.getSelectedItemsArray());
			outState.putParcelable(KEY_DELETED_ITEM, mDeletedItem);
			outState.putBoolean(KEY_UNDO_SHOWING, mUndoShowing);
			outState.putParcelable(KEY_PARENT_ITEM, mParentItem);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancels any toast registered with ToastMaster, such as the one shown when a scroll
		// target is not found.
		ToastMaster.cancelToast();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing ends the selection and dismisses the undo bar without animation, so a swiped
		// deletion becomes final once the fragment leaves the foreground.
		finishActionMode();
		hideUndoBar(false, null);

		if (mTimelineLayout != null) {

			if (mTimelineView != null) {
				mTimelineView.unregisterItemObserver();
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Is a long press so this item will be selected
		mAdapter.toggleSelectState(v);
		mAdapter.notifyDataSetChanged();
		updateActionMode();
		// Returns true, so the long click is reported as consumed.
		return true;
	}

	protected void deleteItemBySwipe(final ItemBase itemObject) {
		// Deletes off the main thread behind the spinner. An exception from deleteItemWithUndo is
		// rethrown as a RuntimeException on the worker thread, and onPostExecute does not run in
		// that case.
		new AsyncTask<Void, Void, ItemBase>() {

			@Override
			protected void onPreExecute() {
				showProgressDialog();
			}

			@Override
			protected ItemBase doInBackground(Void... params) {
				try {
					return deleteItemWithUndo(itemObject);
				} catch (Exception e) {
					throw new RuntimeException("Delete item with undo error!", e);
				}
			}

			@Override
			protected void onPostExecute(ItemBase deletedItem) {
				dismissProgressDialog();

				// A null result means there is nothing to undo, so no undo bar appears.
				if (deletedItem == null) {
					return;
				}
				// Enables undo for the returned item. The data set observer can also show the bar
				// when the reload shrinks the count.
				mDeletedItem = deletedItem;
				mUndoShowing = true;
				showUndoBar();
			}
		}.execute();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Called by initLoader or restartLoader for id 0.
		return getItemCursorLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		if (mProgressContainer != null) {
			mProgressContainer.setVisibility(View.GONE);
		}
		if (mAdapter != null) {
			// Swapping in the cursor fires the data set observer, which updates the empty view and
			// the timeline panel.
			mAdapter.swapCursor(data);

			// A pending scroll runs only once, even when the id is not found.
			if (mScrollToItemId != -1) {
				scrollToItem(mScrollToItemId);
				mScrollToItemId = -1;
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null) {
			// Swapping in null makes the adapter let go of the reset loader's cursor.
			mAdapter.swapCursor(null);
		}
	}

	/**
	 * Searches adapter positions in order for a matching id. If id 42 sits at position 7, the list
	 * scrolls there; if no position matches, a long toast with getMissedStringRes is shown.
	 */
	private void scrollToItem(long scrollToItemId) {
		int count = mAdapter.getCount();
		int position = -1;
		for (int i = 0; i < count; i++) {
			long itemId = mAdapter.getItemId(i);
			if (itemId == scrollToItemId) {
				position = i;
				break;
			}
		}

		if (position >= 0) {
			// An offset of 0 brings the row to the top edge of the list.
			mSwipeableList.smoothScrollToPositionFromTop(position, 0);
		} else {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(), getMissedStringRes(), Toast.LENGTH_LONG);
			ToastMaster.setToast(toast);
			toast.show();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Close the undo bar on touches outside
		hideUndoBar(true, event);
		// Returns false so the touch continues to the views underneath.
		return false;
	}

	// ////////////////////////////////////////////////////////////////////
	// /////////////// Adapter for associating created item views to DB entries
	// /////////////
	// ////////////////////////////////////////////////////////////////////
	public abstract class ItemAdapter extends CursorAdapter {

		protected final LayoutInflater mFactory;
		protected View.OnLongClickListener mLongClickListener;
		/**
		 * Ids of selected rows, kept across cursor swaps because they are ids rather than
		 * positions.
		 */
		protected final HashSet<Long> mSelectedItems = new HashSet<Long>();
		/**
		 * Read once from the group_clock_count integer resource and exposed to subclasses.
		 */
		protected final int mGroupClockCount;
		protected final Context mContext;
		protected final SwipeableListView mList;
		/**
		 * A row id to bring on screen, or -1. mScrollRunnable looks for it among the attached
		 * children and resets it to -1 after each run, whether or not the row was found.
		 */
		protected long mScrollItemId = -1;
		protected final Runnable mScrollRunnable = new Runnable() {

			@Override
			public void run() {
				if (mScrollItemId != -1) {
					View rowView = getViewById(mScrollItemId);
					if (rowView != null) {
						Rect rectTemp = new Rect(rowView.getLeft(), rowView.getTop(), rowView.getRight(), rowView.getBottom());
						ItemAdapter.this.mList.requestChildRectangleOnScreen(rowView, rectTemp, false);
					}
					mScrollItemId = -1;
				}

			}
		};

		public void setLongClickListener(View.OnLongClickListener listener) {
			mLongClickListener = listener;
		}

		public ItemAdapter(Context context, long[] selectedItems, SwipeableListView swipeableList) {
			// Starts with no cursor and flags 0; rows arrive through swapCursor when the loader
			// finishes.
			super(context, null, 0);

			mContext = context;
			mFactory = LayoutInflater.from(context);
			mList = swipeableList;
			if (selectedItems != null) {
				buildHashSetFromArray(selectedItems, mSelectedItems);
			}

			mGroupClockCount = context.getResources().getInteger(R.integer.group_clock_count);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// Every new row gets its holder through setNewHolder, and all other code reads the row
			// tag as an ItemHolder.
			View rowView = mFactory.inflate(getLayoutId(), parent, false);
			setNewHolder(rowView);
			return rowView;
		}

		@Override
		public View getView(int position, View reusableView, ViewGroup parent) {

			// Returns null when the cursor cannot reach the requested position.
			if (!getCursor().moveToPosition(position)) {
				// Something is wrong here
				Log.v("couldn't move cursor to position " + position);
				return null;
			}

			View view;
			if (reusableView == null) { // if it's not recycled, initialize some
										// attributes
				view = newView(mContext, getCursor(), parent);
			} else {
				view = reusableView;
				float tX = reusableView.getTranslationX();
				float tY = reusableView.getTranslationY();

				// A translated view is still animating, don't reuse it
				if (tX != 0 || tY != 0) {
					view = newView(mContext, getCursor(), parent);
				}
			}

			bindView(view, mContext, getCursor());
			return view;

		}

		protected abstract int getLayoutId();

		protected abstract void setNewHolder(View rowView);

		@Override
		public synchronized Cursor swapCursor(Cursor data) {
			Cursor oldCursor = super.swapCursor(data);

			// Nothing was moved or added, so there is nothing to animate
			if (mItemIdTopMap.isEmpty() && mAddedItem == null) {
				return oldCursor;
			}

			final ListView list = mSwipeableList;
			final ViewTreeObserver observer = list.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

				private View mAddedView;

				@Override
				public boolean onPreDraw() {
					if (observer.isAlive()) {
						// The listener removes itself on its first call, so the animation pass
						// runs once per swap.
						observer.removeOnPreDrawListener(this);
					}

					int firstVisiblePosition = list.getFirstVisiblePosition();
					boolean firstAnimation = true;

					for (int i = 0; i < list.getChildCount(); i++) {
						View child = list.getChildAt(i);
						int position = firstVisiblePosition + i;
						// The adapter position is firstVisiblePosition plus the child index, which
						// maps each on-screen child to its id.
						long itemId = mAdapter.getItemId(position);

						// If an item was added don't animate that view
						if (mAddedItem != null && itemId == mAddedItem.id) {
							mAddedView = child;
							mAddedView.setAlpha(0f);
						} else {

							Integer startTop = mItemIdTopMap.get(itemId);
							int top = child.getTop();
							if (startTop == null) {
								// With no recorded top, the row is treated as newly on screen. For
								// child height 100, divider 2, top 300 and i=3, startTop is 402,
								// so the row slides up by 102 px.
								int childHeight = child.getHeight() + list.getDividerHeight();
								startTop = top + (i > 0 ? childHeight : -childHeight);
							}
							Log.d("Start Top: " + startTop + ", Top: " + top);

							int delta = startTop - top;
							if (delta != 0) {
								child.setTranslationY(startTop - top);

								// this is the key code to animate the list
								child.animate().setDuration(ANIMATION_DURATION).translationY(0);

								// Only the first moving row gets the end action. Every row uses
								// the same duration, so its end stands for the end of the whole
								// slide, after which the added row fades in.
								if (firstAnimation) {
									final View addedView = mAddedView;
									child.animate().withEndAction(new Runnable() {
										@Override
										public void run() {
											if (addedView != null) {
												// If true perform animation on
												// added view after that again
												// enable the list
												addedView.animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
													public void run() {
														list.setEnabled(true);
													}
												});
											} else {
												// No animation needed re-enable
												// the list
												list.setEnabled(true);
											}
										}
									});
									firstAnimation = false;
								}
							}
						}
					}
					// If no row moved, the added row fades in on its own, or the list is simply
					// re-enabled.
					if (firstAnimation) {
						if (mAddedView != null) {
							// Special use case: the first animation is needed
							// for the added element so we have to do two things
							// on animation end: alpha animation and list
							// re-enable
							Log.d("Animating added view...");
							mAddedView.animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
								@Override
								public void run() {
									list.setEnabled(true);
								}
							});
						} else {
							// Enable back the list
							list.setEnabled(true);
						}
					}
					// clear the mAddedItem and mItemIdTopMap ready for next
					// time.
					mAddedItem = null;
					mItemIdTopMap.clear();

					return true;
				}
			});

			return oldCursor;
		}

		/**
		 * Toggles the selected state of the item the given view belongs to.
		 * 
		 * @param view
		 *            A view inside the item row
		 */
		public void toggleSelectState(View view) {
			// Climbs from the touched view to the row root and toggles that row's id, so tapping a
			// nested view acts on its row.
			View parentView = this.getTopParent(view);
			if (parentView != null) {
				long itemId = ((ItemHolder) parentView.getTag()).getItemId();
				if (mSelectedItems.contains(itemId)) {
					mSelectedItems.remove(itemId);
				} else {
					mSelectedItems.add(itemId);
				}
			}
		}

		/**
		 * Called when user actually use a long touch on the adapter item associated to the view
		 * 
		 * @param view
		 *            The view clicked
		 */
		public boolean doLongClick(View view) {
			// Ignore longClick if contextual action mode is not active.
			if (mActionMode == null) {
				// Returns false without a running action mode, leaving the long click unconsumed.
				return false;
			}

			// Find the top parent
			View parentView = this.getTopParent(view);
			if (parentView != null) {

				toggleSelectState(parentView);
				notifyDataSetChanged();
				updateActionMode();
			}
			return true;
		}

		private View getTopParent(View view) {
			View parentView = view;
			// Stops at a view with id list_top or at the last ancestor that is a View; without a
			// list_top ancestor, that outermost View is returned.
			while (parentView != null && parentView.getId() != R.id.list_top && parentView.getParent() instanceof View) {
				parentView = (View) parentView.getParent();
			}
			return parentView;
		}

		public int getSelectedItemsNum() {
			return mSelectedItems.size();
		}

		public void clearSelectedItems() {
			mSelectedItems.clear();
			notifyDataSetChanged();
		}

		public void removeSelectedId(long itemId) {
			mSelectedItems.remove(itemId);
		}

		private View getViewById(long itemId) {
			// Indexes past the attached children return null from getChildAt and are skipped, so
			// only visible rows can match.
			for (int i = 0; i < mList.getCount(); i++) {
				View v = mList.getChildAt(i);

				if (v != null) {
					ItemHolder holder = (ItemHolder) v.getTag();
					if (holder != null && holder.getItemId() == itemId) {
						return v;
					}
				}
			}

			return null;
		}

		public long[] getSelectedItemsArray() {
			// Order follows HashSet iteration and is unspecified, so {5, 9} may come back as [9,
			// 5].
			long ret[] = new long[mSelectedItems.size()];
			int count = 0;
			Iterator<Long> it = mSelectedItems.iterator();
			while (it.hasNext()) {
				ret[count++] = it.next();
			}
			return ret;
		}

		/**
		 * Helper method to fill an HashSet object from an array of long elements
		 */
		protected void buildHashSetFromArray(long elements[], HashSet<Long> adapterSelectedItems) {
			// Duplicate ids collapse into a single entry in the set.
			for (int i = 0; i < elements.length; i++) {
				adapterSelectedItems.add(elements[i]);
			}
		}

		public int getViewTypeCount() {
			// A single view type lets the list recycle any row for any position.
			return 1;
		}

	}

	/**
	 * Default is true; override to turn off swipe-to-delete.
	 */
	protected boolean enableSwipe() {
		return true;
	}

	protected abstract boolean hasCopiedSettings();

	protected abstract void deleteSelectedItems(ItemBase parentItem, long[] selectedItems);

	protected abstract void copyItemSettings(ItemBase parentItem, long selectedItem);

	protected abstract void pasteItemSettings(ItemBase parentItem, long[] selectedItems);

	/**
	 * Runs on the AsyncTask worker thread. Return the item to offer undo for, or null to skip the
	 * undo bar.
	 */
	protected abstract ItemBase deleteItemWithUndo(ItemBase deleteItem) throws Exception;

	/**
	 * Called on the main thread when the undo action is clicked, with the item that
	 * deleteItemWithUndo returned.
	 */
	protected abstract void restoreDeletedItem(ItemBase mDeletedGroupItem);

	/**
	 * Called on each onCreateView with the restored selection, which may be null.
	 */
	protected abstract ItemAdapter newItemAdapter(long[] selectedItems, SwipeableListView swipeableList);

	protected abstract CursorLoader getItemCursorLoader();

	protected abstract CharSequence getDeleteString(ItemBase item);

	protected abstract int getEmptyStringRes();

	protected abstract int getMissedStringRes();

	/**
	 * Called through TimelineView's GetItemsTaskListener to build the date-keyed nodes the
	 * timeline draws.
	 */
	protected abstract TreeMap<Date, TimelineView.TimeNode> refreshTimeline();

	/**
	 * Observed by the timeline, together with SpecificDayGroupsColumns.CONTENT_URI, between
	 * onResume and onPause.
	 */
	protected abstract Uri getTimeLineUri();

	/**
	 * The contract for row tags: every row view's tag must implement it, since swiping, selection
	 * toggling and id lookup all cast the tag to it.
	 */
	public interface ItemHolder {

		/**
		 * Get the id for the rendered item
		 */
		long getItemId();

		ItemBase getItemObject();
	}
	
	/**
	 * Override to use another layout, which must contain the same view ids that onCreateView looks
	 * up.
	 */
	protected int getFragmentLayoutId() {
		return R.layout.swipeable_item;
	}
	
	/**
	 * Default is true; onPrepareActionMode reads it to show or hide the delete action.
	 */
	protected boolean showDelete() {
		return true;
	}
}
