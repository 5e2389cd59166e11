/*
 * Shows one day's alarms, instances and history entries in a list, and lets the user swipe
 * sideways to move to the previous or next day. A touch on the content first passes through
 * onInterceptTouchEvent, which feeds the GestureDetector. DailyGestureListener forwards down,
 * scroll and fling to doDown, doScroll and doFling, which keep mTouchMode and drag this view and
 * the fragment's next view side by side. On release or fling, doMove slides the next view in and
 * makes it current, or cancelMove snaps back. reloadAlarms fills a fresh list through AlarmLoader
 * and hands it to DailyAlarmAdapter, whose observer switches between the empty view and the rows.
 */
package com.fentavo.acplus.alarm;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.alarm.AlarmLoader.AlarmInfo;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;
import com.fentavo.acplus.theme.CalendarTheme;
import com.fentavo.acplus.theme.ResTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.widget.TextTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyView extends FrameLayout implements View.OnCreateContextMenuListener {
  	/**
  	 * Duration in milliseconds, shared by the fade animators and the day-change slide animations.
  	 */
  	private static final int ANIMATION_DURATION = 300;

    /**
     * INITIAL_STATE is idle, DOWN follows onDown, and HSCROLL is set once a mostly horizontal drag
     * is recognised in doScroll.
     */
    private static final int TOUCH_MODE_INITIAL_STATE = 0;
    private static final int TOUCH_MODE_DOWN = 1;
    private static final int TOUCH_MODE_HSCROLL = 2;

 	/**
 	 * The day this view shows. The reference is final but the value is changed in place by
 	 * setDate, and getDate returns this same instance.
 	 */
 	private final Calendar mDate;
    /**
     * Handed to the loader on every reload; this class does not set it after creation.
     */
    private final Calendar mMinAlarmTime = Calendar.getInstance();
    
    private AlarmDailyFragment mFragment;

    /**
     * Set by strarFling when a fling finishes a horizontal drag, and cleared only by endFling in
     * doDown at the start of the next gesture.
     */
    private boolean mOnFlingCalled;
    /**
     * True while the current gesture started near a row's on/off switch, or after a context menu
     * was built. Both touch handlers then return false so the gesture goes to the children.
     */
    private boolean mProtected;

    private int mTouchMode = TOUCH_MODE_INITIAL_STATE;
    
    private View mProgressContainer;
    

    /**
     * Widens the switch's hit area on its left, top and bottom edges.
     */
    private static final int PROTECTION_PADDING = 30; //pixels
    private CalendarTheme mCalendarTheme;

    final GestureDetector mGestureDetector;

    private ListView mList;
    private View mEmptyView;
    private DailyAlarmAdapter mAdapter;
    private AlarmLoader mAlarmLoader;
    /**
     * Direction of the current horizontal drag, or null before one starts. It picks the day given
     * to the next view and which way doMove slides.
     */
    private Direction mPreviousDirection;
    /**
     * Raw screen X of the down event of the drag. Set when HSCROLL begins and reset to 0 in
     * doDown.
     */
    private int mMotionX;

    /**
     * Static, so it is shared by every DailyView, and the last one resized sets it for all. It
     * stays 128 px until the first onSizeChanged.
     */
    private static int mHorizontalSnapBackThreshold = 128;
    /**
     * Both animators target mEmptyView. At start, each shows the empty view and hides the progress
     * container, and the fade-out hides the empty view again when it ends.
     */
    private Animator mFadeIn;
    private Animator mFadeOut;
    
    public DailyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new DailyGestureListener());
        // Long press is disabled in the detector, so a held row can still reach the ListView's own
        // long-press context menu.
        mGestureDetector.setIsLongpressEnabled(false);
        mDate = Utils.getToday();
        mCalendarTheme =  ThemeUtils.getCurrentThemeFactory(context).getCalendarTheme();
    }
    
    public DailyView(Context context) {
    	this(context, null);
    }

    /**
     * Must run after the layout's children exist, because initView finds them by id. It also sets
     * mFragment and mAlarmLoader, which the swipe code and reloadAlarms rely on.
     */
    public void initDailyView(AlarmDailyFragment fragment, AlarmLoader loader) {
        setBackgroundColor(getContext().getResources().getColor(mCalendarTheme.getCalendarViewBackgroundColorId()));
        mFragment = fragment;
        mAlarmLoader = loader;
        initView();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A quarter of the width; for example, a width of 1080 px gives a snap-back threshold of
        // 270 px.
        mHorizontalSnapBackThreshold = w / 4;
    }
    
    private void initView() {
        mEmptyView = findViewById(R.id.item_empty_view);
        mList = (ListView) findViewById(R.id.alarm_list);
        mFadeIn = AnimatorInflater.loadAnimator(getContext(), R.anim.fade_in);
        mFadeIn.setDuration(ANIMATION_DURATION);
        mFadeIn.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// mProgressContainer is assigned further down, which is fine because the listeners
				// read it only when an animation runs.
				mEmptyView.setVisibility(View.VISIBLE);
				mProgressContainer.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
        });
        mFadeIn.setTarget(mEmptyView);
        
        mFadeOut = AnimatorInflater.loadAnimator(getContext(), R.anim.fade_out);
        mFadeOut.setDuration(ANIMATION_DURATION);
        mFadeOut.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mEmptyView.setVisibility(View.VISIBLE);
				mProgressContainer.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				mEmptyView.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
        });
        mFadeOut.setTarget(mEmptyView);
        
        mProgressContainer = findViewById(R.id.progressContainer);
        View timeLineLayout = findViewById(R.id.timeline_layout);
        // The timeline is optional in the layout and is hidden whenever it is present.
        if (timeLineLayout != null) {
        	timeLineLayout.setVisibility(View.GONE);
        } 
        
        mAdapter = new DailyAlarmAdapter(getContext(), new ArrayList<AlarmInfo>());
        // Runs on every notifyDataSetChanged. A count of 0 shows the empty view, otherwise it is
        // hidden, and the progress container is hidden in both cases.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (mAdapter.getCount() == 0) {
					mEmptyView.setVisibility(View.VISIBLE);
					mProgressContainer.setVisibility(View.GONE);
				} else {
					mEmptyView.setVisibility(View.GONE);
					mProgressContainer.setVisibility(View.GONE);
				}
				super.onChanged();
			}
        });
        mList.setAdapter(mAdapter);
        mList.setVerticalScrollBarEnabled(true);        
        mList.setOnCreateContextMenuListener(this);
    }
    
    /**
     * Changes the day only. Callers must then call reloadAlarms or updateTitle themselves for the
     * list and title to follow.
     */
    public void setDate(long timeMillis) {
		mDate.setTimeInMillis(timeMillis);
	}

    public Calendar getDate() {
        return mDate;
    }

    /**
     * Returns null before initView has run, and also when the adapter's getItem finds no row at
     * that position.
     */
    public AlarmInfo getContextMenuItem(int position){
    	return mList != null ? (AlarmInfo)mList.getAdapter().getItem(position) : null;
    }
	
    /**
     * The title is the date with an abbreviated weekday and the year. The subtitle is the
     * special-day summary for the date, and it is cleared when that summary is null or empty. It
     * needs the fragment to be attached to an activity.
     */
    public void updateTitle() {
        ActionBar actionBar = mFragment.getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(DateUtils.formatDateTime(getContext(),
                    mDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY
                            | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_WEEKDAY));

            SpecificDayUtils specificDayUtil = new SpecificDayUtils(getContext());
            String titleDisplay = specificDayUtil.getSpecificDaySummary(mDate.getTimeInMillis());
            if (titleDisplay != null && titleDisplay.length() > 0) {
                actionBar.setSubtitle(titleDisplay);
            } else {
                actionBar.setSubtitle(null);
            }
        }
    }
    
    /**
     * Does nothing before initDailyView. Each call builds a new list for the loader to fill, and
     * the adapter adopts that list only when the loader runs the callback.
     */
    public void reloadAlarms() {
        if (mAdapter != null) {
        	final List<AlarmInfo> alarmInfos = new ArrayList<AlarmInfo>();
			mAlarmLoader.loadDailyAlarmsInBackground(mDate, mMinAlarmTime, alarmInfos, new Runnable() {
				@Override
				public void run() {
					mAdapter.refreshAlarmInfoList(alarmInfos);
				} 
			});
        }
    }

    /**
     * Builds nothing during a swipe or fling. Otherwise it picks a header and menu resource by row
     * kind: history, calendar-event instance, other instance, calendar group, or alarm group. Any
     * exception is swallowed, so a failure can leave the menu partly built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	try {            	
            if (!isFlingOrScroll()) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        		AlarmInfo mitem = (AlarmInfo)mList.getAdapter().getItem(info.position);
            	
        		if(null == mitem) {
            		return;
            	}

                // Marks the gesture as protected so the touch handlers leave it alone until the
                // next ACTION_DOWN clears the flag.
                mProtected = true;

	    		if(mitem.isHistory()){
                    menu.setHeaderIcon(R.drawable.ic_action_history);
                    if (mitem.getHistory().label != null) {
                        menu.setHeaderTitle(mitem.getHistory().label);
                    }
                    mFragment.getActivity().getMenuInflater().inflate(R.menu.daily_history_menu, menu);
	    		} else if(mitem.isAlarmInstance()){
                    menu.setHeaderTitle(mitem.getInstance().getLabelOrDefault(getContext()));
                    if(mitem.getInstance().isCalendarEvent()){
                        menu.setHeaderIcon(R.drawable.ic_action_calendar_alarm);
                        mFragment.getActivity().getMenuInflater().inflate(R.menu.daily_event_menu, menu);
	    		    } else {
                        menu.setHeaderIcon(R.drawable.ic_action_alarms);
                        mFragment.getActivity().getMenuInflater().inflate(R.menu.daily_alarm_menu, menu);
	    		    }
	    		} else {
	    			 menu.setHeaderTitle(mitem.getAlarm().getLabelOrDefault(getContext()));
	    			 if(mitem.getAlarm().isCalendarGroup()){
                         menu.setHeaderIcon(R.drawable.ic_action_view_as_calendar);
        				 mFragment.getActivity().getMenuInflater().inflate(R.menu.daily_calendar_group_menu, menu);
	    			 } else {
                         menu.setHeaderIcon(R.drawable.ic_action_alarm_group);
        				 mFragment.getActivity().getMenuInflater().inflate(R.menu.daily_alarm_group_menu, menu);
                 }
            }

            if (!mitem.isHistory()) {
                // Paste is offered only once some settings have been copied.
                if (!AlarmUtils.hasCopiedSettings()) {
                    MenuItem item = menu.findItem(R.id.action_paste_settings);
                    item.setVisible(false);
				}
			}
        }
        } catch (Exception e) {
            // Failures while building the context menu are ignored
        }
    }

    /**
     * Has three cases. An instance of a group alarm toggles only that instance and re-registers
     * it; enabling a calendar event instance also clears its predismiss record. Any other alarm
     * that is not a calendar group toggles the whole alarm and fixes its time instances. Otherwise
     * the flag is set and the calendar alarm is enabled asynchronously, with no toast. Any failure
     * is rethrown as a RuntimeException that wraps the cause.
     */
    private void enableAlarm(AlarmInfo info, boolean enabled) {
    	try {
            boolean vibrate = false;

            if (info.isAlarmInstance() && info.getAlarm().isGroup()) {
                AlarmInstance instance = info.getInstance();
                instance.enabled = enabled;
                if(enabled && info.getAlarm().isCalendarGroup() && info.getInstance().isCalendarEvent()){
                    AlarmPreferences.clearCalendarPredismissIns(getContext(), info.getAlarm().id,
                            info.getInstance().eventId);
                }
                AlarmInstance.enableInstance(getContext(), instance, enabled);
                AlarmStateMgr.registerInstance(getContext(), info.getAlarm(), info.getInstance(), true);
    			// The flag only gates the toast below; no toast appears while the parent group is
    			// disabled, even if the instance is enabled.
    			vibrate = enabled && info.getAlarm().enabled;// no toast while the group is disabled
    		} else if(!info.getAlarm().isCalendarGroup()){
                info.getAlarm().enabled = enabled;
                Alarm.enableAlarm(getContext(), info.getAlarm(), enabled);
                AlarmStateMgr.fixTimeInstances(getContext(), info.getAlarm());
    			vibrate = enabled && info.getAlarm().enabled;
        	} else {
                info.getAlarm().enabled = enabled;
            	AlarmUtils.asyncEnableCalendarAlarm(getContext(), info.getAlarm());
            }

            if (vibrate) {
        		Utils.showAlarmToast(getContext(), info.getAlarm(), info.getInstance());
    		}
        } catch (Exception e) {
            throw new RuntimeException("Enable alarm error!", e);
        }
    }
    
    /**
     * The alarm always goes into the intent, and the instance only when it is present. SINGLE_TOP
     * with REORDER_TO_FRONT brings an existing settings activity forward instead of stacking a new
     * one.
     */
    private void startSettingsActivity(Alarm alarm, AlarmInstance instance) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getContext(), AlarmSettingsActivity.class);
    	intent.putExtra("alarm.extras", alarm);
    	if(instance != null)
    	    intent.putExtra("alarm.instance.extras", instance);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
        		| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        getContext().startActivity(intent);
    }

    /**
     * Returns the amount of days between the given time and the visible day.
     * 
     * @param timeMillis
     * @return 0 for the currently visible instance, -1 for one back, 1 for next, etc
     */
    public long compareToVisibleTimeRange(long timeMillis) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(timeMillis);

        // Integer division truncates toward zero, so anything within 24 hours either side gives 0.
        // For example, 12 h before gives -43200000 / 86400000 = 0, and 36 h after gives 1.
        long dayRelativeToVisible = day.getTimeInMillis() - mDate.getTimeInMillis();
        return dayRelativeToVisible / DateUtils.DAY_IN_MILLIS;
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
    	// Each new gesture clears protection, then checks whether it landed on the visible switch
    	// of the touched row.
    	if(action == MotionEvent.ACTION_DOWN){
            mProtected = false;
        	View v = getChildAtPosition(ev);
        	if(v != null){
                v = v.findViewById(R.id.onoff);
                if(v != null && v.getVisibility() == View.VISIBLE){
                	int left = v.getLeft(), top = v.getTop();
                	View parent = (View)v.getParent(), root = null;
                	// Adds the offsets of every ancestor up to, but not including, the root view,
                	// which places the switch in window terms for comparison with the raw touch
                	// coordinates.
                	while(parent != null){
                		left += parent.getLeft();
                    	top += parent.getTop();
                		root = (View)parent.getParent();
                		if(root == parent.getRootView()){
                			parent = null;
                		}else{
                			parent = root;
                		}
                	}
                	int bottom = top+v.getHeight();
                	top -= PROTECTION_PADDING;
                	left -= PROTECTION_PADDING;
                	bottom += PROTECTION_PADDING;
                	
            		float x = ev.getRawX();
            		float y = ev.getRawY();
                	// There is no right bound, so any touch right of the padded left edge counts.
                	// With the switch's left edge at 900, any x above 870 counts.
                	if (x > left && y > top && y < bottom) {
                		mProtected = true;
                	} else {
                        mProtected = false;
                    }
                }else{
                	mProtected = false;
                }
            }
    	}

    	if (mProtected) {
            return false;
        }
    	
        // Once a swipe or fling is under way, the events are taken from the list so it stops
        // scrolling or pressing rows.
        if(isFlingOrScroll()){
    		return true;
        }
  		// Otherwise continue letting touch events fall through to children
    	mGestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }
	
	/**
	 * Returns the first row that is not GONE and whose top-to-bottom span contains the touch Y.
	 * The bounds are inclusive, so a Y on a shared border matches the upper row. Returns null when
	 * there is no list or no row matches.
	 */
	public View getChildAtPosition(MotionEvent ev) {
        if (mList == null) return null;
        final int count = mList.getChildCount();
        final int touchY = (int) ev.getY();
        for (int index = 0; index < count; ++index) {
            View item = mList.getChildAt(index);
            if(item.getVisibility() == View.GONE) continue;
            if (touchY >= item.getTop() && touchY <= item.getBottom()) {
            	return item;
            }
        }
        return null;
    }

	/**
	 * Consumes every event unless protected. Before a swipe starts, moves reach the detector
	 * through onInterceptTouchEvent; after it starts, they reach it here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mProtected) {
            return false;
        }
        int action = ev.getAction();
        switch (action) {
        case MotionEvent.ACTION_MOVE:{
    		if(isFlingOrScroll()){
    			mGestureDetector.onTouchEvent(ev);
    		}
    		return true;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            // The detector may report a fling on this event, which calls doFling and, from there,
            // doMove.
            mGestureDetector.onTouchEvent(ev);
            
            // A fling has already started the slide in doMove, so release handling stops here.
            if (mOnFlingCalled) {
                return true;
            }

            if (mTouchMode == TOUCH_MODE_HSCROLL) {
                mTouchMode = TOUCH_MODE_INITIAL_STATE;
                // A drag released without a fling commits only past the threshold. With a
                // threshold of 270 and a start X of 500, release at 200 moves 300 and changes day,
                // while release at 300 moves 200 and snaps back.
                if (Math.abs((int) ev.getRawX() - mMotionX) > mHorizontalSnapBackThreshold) {
                    doMove();
                } else {
                    cancelMove();
                }
            }
            return true;
        }
        default:
        	break;
        }
        return true;
	}

	public boolean isFlingOrScroll() {
        return mOnFlingCalled || mTouchMode == TOUCH_MODE_HSCROLL;
    }
	
	/**
	 * The flag stays set until doDown of the next gesture.
	 */
	public void strarFling() {
		mOnFlingCalled = true;
	}
	
	public void endFling() {
		mOnFlingCalled = false;
	}
	
	/**
	 * Called at the start of every gesture; it resets all drag and fling state.
	 */
	public void doDown(MotionEvent ev) {
		mTouchMode = TOUCH_MODE_DOWN;
        mMotionX = 0;
        mPreviousDirection = null;
        endFling();
	}
	
	public void doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling counts only when a horizontal scroll is already in progress; otherwise it is
		// ignored.
		if (mTouchMode == TOUCH_MODE_HSCROLL) {
            strarFling();
            doMove();
        }
	}

	public void doScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mTouchMode == TOUCH_MODE_DOWN) {
			mPreviousDirection = null;
            // Uses the total displacement from the down event, not the per-call distance
            // arguments.
            int deltaX = (int) e2.getX() - (int) e1.getX();
            int deltaY = (int) e2.getY() - (int) e1.getY();
            // Only a mostly horizontal drag starts a horizontal scroll
            if (Math.abs(deltaX) >= Math.abs(deltaY) * 2) {
            	if(deltaX > 0){
            		mPreviousDirection = Direction.LeftToRight;
            	}else{
            		mPreviousDirection = Direction.RightToLeft;
            	}
				mMotionX = (int) e1.getRawX();
				mTouchMode = TOUCH_MODE_HSCROLL;
				// Prepares the fragment's next view with the neighbouring day before the first
				// moveView.
				initNextView(mPreviousDirection, (DailyView) mFragment.getNextView());
            }
        } else if(mTouchMode == TOUCH_MODE_HSCROLL){
        	// When the finger crosses back past its start point, the direction flips and a fresh
        	// next view is set up for the other neighbouring day. A delta of 0 keeps the current
        	// direction.
        	int deltaX = (int) e2.getRawX() - mMotionX;
			Direction newDirection = null;
            if(deltaX > 0){
            	newDirection = Direction.LeftToRight;
            }else if(deltaX < 0){
            	newDirection = Direction.RightToLeft;
            }
            
            if(newDirection != null && newDirection != mPreviousDirection){
            	DailyView nextView = (DailyView) mFragment.newNextView();
				initNextView(newDirection, nextView);
            	mPreviousDirection = newDirection;
            }
        }
        // Runs on every scroll in HSCROLL, including the one that just started the drag.
        if (mTouchMode == TOUCH_MODE_HSCROLL) {
            moveView(e2);
        }
	}
	
	/**
	 * Puts this view back at the frame's bounds, keeps it as the current view, and ends the drag.
	 */
	private void cancelMove() {
        layout(0, 0, mFragment.getCalendarFrame().getWidth(), mFragment.getCalendarFrame().getHeight());
        mFragment.setCurView(this);
        mTouchMode = TOUCH_MODE_INITIAL_STATE;
    }

	private void doMove() {
        // The left offset left by moveView is the starting point of both slides.
        int xTranslate = getLeft();
		// When nothing moved and no direction was set, there is nothing to animate.
		if (xTranslate == 0 && mPreviousDirection == null) {
			return;
		}
		final DailyView curView = (DailyView) mFragment.getCurView();
		final DailyView movedView = (DailyView) mFragment.getNextView();
		final int viewWidth = mFragment.getCalendarFrame().getWidth();
		final int loadedViewHeight = mFragment.getCalendarFrame().getHeight();

        TranslateAnimation curViewAnimation = null;
        TranslateAnimation movedViewAnimation = null;

		// A drag to the left, or no drag, unless the direction says rightward, sends the current
		// view out to the left and brings the next view in from the right. With width 1080 and
		// left -300, the current view goes from -300 to -1080 and the next from 780 to 0.
		if ((xTranslate <= 0 && mPreviousDirection != Direction.LeftToRight)) {
            curViewAnimation = new TranslateAnimation(xTranslate, -viewWidth, 0, 0);
            movedViewAnimation = new TranslateAnimation(xTranslate + viewWidth, 0, 0, 0);
        } else {
            curViewAnimation = new TranslateAnimation(xTranslate, viewWidth, 0, 0);
            movedViewAnimation = new TranslateAnimation(xTranslate - viewWidth, 0, 0, 0);
        }

        curViewAnimation.setDuration(ANIMATION_DURATION);
        curViewAnimation.setFillAfter(true);
        curViewAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // After animating, hide the current view.
                curView.setAnimation(null);
                // The old current view is hidden once it is off screen; initNextView makes a view
                // visible again when it is reused.
                curView.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        movedViewAnimation.setDuration(ANIMATION_DURATION);
        movedViewAnimation.setFillAfter(true);
        movedViewAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            	movedView.setAnimation(null);
            	// On arrival, the next view is placed at the frame's bounds, becomes current and
            	// loads its day's alarms, and the drag state of this view is reset.
            	movedView.layout(0, 0, viewWidth, loadedViewHeight);
                mFragment.setCurView(movedView);
                movedView.reloadAlarms();
                mTouchMode = TOUCH_MODE_INITIAL_STATE;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // Both views are laid out at 0 first, so the animations' from-offsets reproduce the
        // positions that the drag left them in.
        curView.layout(0, 0, viewWidth, loadedViewHeight);
        curView.startAnimation(curViewAnimation);
        movedView.layout(0, 0, viewWidth, loadedViewHeight);
        movedView.startAnimation(movedViewAnimation);
    }

	/**
	 * Offsets this view by the drag from the frame's left and puts the next view right beside it.
	 * With width 1080 and a drag of +200, this view spans 200..1280 and the next spans -880..200.
	 */
	private void moveView(MotionEvent e2) {
        if (mPreviousDirection == null) {
            return;
        }
        int xTranslate = (int) e2.getRawX() - mMotionX;
        View calendarFrame = mFragment.getCalendarFrame();
        int left1  = calendarFrame.getLeft();
        int width  = calendarFrame.getWidth();
        int height = calendarFrame.getHeight();
        int left2  = 0;

        if(xTranslate > 0){
            left1  = left1 + xTranslate;
            left2  = left1 - width;
        }else{
            left1  = left1 + xTranslate;
            left2  = left1 + width;
        }
    	layout(left1, 0, left1+width, height);
    	View nextView = mFragment.getNextView();
    	nextView.layout(left2, 0, left2+width, height);
	}
	
	/**
	 * LeftToRight gives the next view the day before mDate; any other value gives the day after.
	 * Its alarms are loaded only when doMove completes.
	 */
	private void initNextView(Direction direction, DailyView nextView) {
		nextView.mTouchMode = TOUCH_MODE_INITIAL_STATE;
        nextView.setVisibility(View.VISIBLE);
        final Calendar newSelectedDay = (Calendar) mDate.clone();
        if(direction == Direction.LeftToRight){
        	newSelectedDay.add(Calendar.DAY_OF_MONTH, -1);
        }else{
        	newSelectedDay.add(Calendar.DAY_OF_MONTH, 1);
        }
		nextView.setDate(newSelectedDay.getTimeInMillis());
	}


    /**
     * Forwards the detector's callbacks to the view's swipe methods and reports each one as
     * handled.
     */
    class DailyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent ev) {
			DailyView.this.doDown(ev);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            DailyView.this.doFling(e1, e2, velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            DailyView.this.doScroll(e1, e2, distanceX, distanceY);
            return true;
        }
    }
	
    /**
     * Holds the rows for the list. refreshAlarmInfoList replaces the list as a whole, and the
     * icons come from the current theme once, in the constructor.
     */
    public class DailyAlarmAdapter extends BaseAdapter {
    	private final Context mContext;
    	private final LayoutInflater mFactory;
        private List<AlarmInfo> mAlarmInfos;
        private final Drawable mAlarmDrawable;
        private final Drawable mHistoryDrawable;
		private final Drawable mAlarmGroupDrawable;
        private final Drawable mEventDrawable;
        private final Drawable mCalendarDrawable;
    	

		public DailyAlarmAdapter(Context context, List<AlarmInfo> alarmInfos) {
    		mContext = context;
    		mFactory = LayoutInflater.from(context);
    		mAlarmInfos = alarmInfos;
    		ResTheme resTheme = ThemeUtils.getCurrentThemeFactory(context).getActivityTheme().getResTheme();
    		Resources resources = mContext.getResources();
    		mAlarmDrawable = resources.getDrawable(resTheme.getActionAlarmDrawableId());
            mEventDrawable = resources.getDrawable(resTheme.getActionCalendarGroupDrawableId());
            mAlarmGroupDrawable = resources.getDrawable(resTheme.getActionAlarmGroupDrawableId());
            mCalendarDrawable = resources.getDrawable(resTheme.getActionViewAsCalendarDrawableId());
			mHistoryDrawable = resources.getDrawable(resTheme.getActionHistoryDrawableId());
    	}

        @Override
        public int getCount() {
			// A null list counts as empty.
			return mAlarmInfos == null ? 0 : mAlarmInfos.size();
        }

        @Override
        public Object getItem(int position) {
	        // Returns null for a null or empty list and for positions past the end.
	        if (mAlarmInfos == null || mAlarmInfos.size() == 0 || mAlarmInfos.size() <= position) {
	        	return null;
			}
			return mAlarmInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rebinds every view of the row on each call, because rows are recycled between kinds. The
         * three kinds are an alarm instance, an alarm or group, and a history entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
	        if (mAlarmInfos == null || mAlarmInfos.size() == 0
					|| mAlarmInfos.size() <= position) {
	        	return null;
			}

			final AlarmInfo info = mAlarmInfos.get(position);
			DailyInsHolder viewHolder = null;
			if (convertView != null ) {
				// The holder is read from convertView but stored on listItem below; when those are
				// different views, this is null and the holder is rebuilt.
				viewHolder = (DailyInsHolder) convertView.getTag();
			} else {
				convertView = mFactory.inflate(R.layout.alarm_daily_item, parent, false);
			}

			if (viewHolder == null) {
				viewHolder = newHolder(convertView);
                viewHolder.listItem.setBackgroundResource(mCalendarTheme.getDailyItemBackgroundResId());
			}

			viewHolder.position = position;
			viewHolder.info = info;
			viewHolder.listItem.setTag(viewHolder);

			if (!info.isHistory()) {
                viewHolder.onoff.setVisibility(View.VISIBLE);
                // The old listener is removed before setChecked, so binding a recycled switch does
                // not toggle the alarm of the row it showed before.
                viewHolder.onoff.setOnCheckedChangeListener(null);
    			if(info.isAlarmInstance()){
					AlarmInstance alarmInstance = info.getInstance();
	                viewHolder.instanceLayout.setVisibility(View.VISIBLE);
	                viewHolder.clock.setVisibility(View.VISIBLE);
					viewHolder.groupLayout.setVisibility(View.GONE);
                    viewHolder.onoff.setChecked(alarmInstance.enabled);
					viewHolder.clock.setTime(alarmInstance.hour, alarmInstance.minutes);
                viewHolder.itemLabel.setText(alarmInstance.getLabelOrDefault(mContext));
                if(!alarmInstance.useParentSetting){
                    viewHolder.selfSettings.setVisibility(View.VISIBLE);
    			} else {
                    viewHolder.selfSettings.setVisibility(View.GONE);
                }
                if(info.getAlarm().isNormalItem()){
                    viewHolder.instanceSpace.setVisibility(View.GONE);
    			} else {
                    // The spacer is shown for instances of non-normal alarms, except in the first
                    // row.
                    viewHolder.instanceSpace.setVisibility(position == 0 ?View.GONE: View.VISIBLE);
    			}
    		} else {
	                viewHolder.instanceLayout.setVisibility(View.GONE);
					viewHolder.groupLayout.setVisibility(View.VISIBLE);
                viewHolder.onoff.setChecked(info.getAlarm().enabled);
                viewHolder.clock.setVisibility(View.GONE);
                viewHolder.selfSettings.setVisibility(View.GONE);
                    viewHolder.instanceSpace.setVisibility(View.GONE);
						viewHolder.groupLabel.setText(
								info.getAlarm().getLabelOrDefault(mContext));
						// Made visible on every bind, so a recycled row whose info line was hidden
						// shows it again.
						viewHolder.groupInfos.setVisibility(View.VISIBLE);
                        if(info.getAlarm().isCalendarGroup()){
                        	viewHolder.groupInfos.setText(info
									.getAlarm().calendarAccount);
                        } else {
                        	RepeatSettings rs = RepeatSettings.getRepeatSettings(
                    				mContext.getContentResolver(),
									info.getAlarm().id);
                            // A group without repeat settings has no info line.
                            if (rs == null) {
								viewHolder.groupInfos.setVisibility(View.GONE);
                        	} else {
								viewHolder.groupInfos.setText(rs
                            	    .getSummary(mContext));
                        	}
                    }
                
                }
				// Attached after setChecked, so only later changes call enableAlarm, and they use
				// this row's info.
				viewHolder.onoff
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							enableAlarm(info, isChecked);
                    }
                });
                 
                // The icon order is: calendar event instance, calendar group, normal group row,
                // and otherwise the plain alarm icon.
                if(info.getAlarm().isCalendarGroup() && info.isAlarmInstance()){
                     viewHolder.image.setImageDrawable(mEventDrawable);
                } else if(info.getAlarm().isCalendarGroup()){
                     viewHolder.image.setImageDrawable(mCalendarDrawable);
					} else if (info.getAlarm().isNormalGroup()
							&& !info.isAlarmInstance()) {
                	viewHolder.image.setImageDrawable(mAlarmGroupDrawable);
				} else {
                	viewHolder.image.setImageDrawable(mAlarmDrawable);
   				}
			} else {
					viewHolder.instanceLayout.setVisibility(View.VISIBLE);
	                viewHolder.clock.setVisibility(View.VISIBLE);
					viewHolder.groupLayout.setVisibility(View.GONE);
                viewHolder.onoff.setVisibility(View.GONE);
                viewHolder.selfSettings.setVisibility(View.GONE);
                viewHolder.groupLayout.setVisibility(View.GONE);
                viewHolder.instanceSpace.setVisibility(View.GONE);
					viewHolder.image.setImageDrawable(mHistoryDrawable);
					if (info.getHistory().label != null) {
						viewHolder.itemLabel.setText(info.getHistory().label);
					} else {
						// Cleared so a recycled row does not keep an older label.
						viewHolder.itemLabel.setText("");
					}
					// The history timestamp is read in the device's default time zone.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(info.getHistory().time);
					viewHolder.clock.setTime(cal.get(Calendar.HOUR_OF_DAY),
							cal.get(Calendar.MINUTE));
                }

			viewHolder.listItem.setLongClickable(true);
			// Clicking opens settings for the row's alarm and instance; rows whose alarm is null
			// do nothing.
			viewHolder.listItem.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
                	doItemClick(info.getAlarm(), info.getInstance());
                }
            
            });

			return convertView;
        }

	private DailyInsHolder newHolder(View view) {
		DailyInsHolder holder = new DailyInsHolder();
		holder.listItem = (LinearLayout) view.findViewById(R.id.list_item);
		holder.clock = (TextTime) view.findViewById(R.id.digital_clock);
		holder.itemLabel = (TextView) view.findViewById(R.id.item_label);
		holder.onoff = (Switch) view.findViewById(R.id.onoff);
		holder.selfSettings = (ImageView) view
				.findViewById(R.id.self_settings);
		holder.image = (ImageView) view.findViewById(R.id.alarm_img);
		holder.instanceSpace = view.findViewById(R.id.instance_space);
		holder.groupLayout = view.findViewById(R.id.group_layout);
		holder.instanceLayout = view.findViewById(R.id.instance_layout);
		holder.groupLabel = (TextView) view.findViewById(R.id.group_label);
		holder.groupInfos = (TextView) view.findViewById(R.id.group_infos);
		return holder;
	}

		/**
		 * A null argument empties the current list in place. Otherwise the given list itself
		 * becomes the adapter's data, and the notify then runs the observer set up in initView.
		 */
		public void refreshAlarmInfoList(List<AlarmInfo> alarmInfos) {
			if (alarmInfos == null) {
				mAlarmInfos.clear();
			} else {
				mAlarmInfos = alarmInfos;
			}
			this.notifyDataSetChanged();
	}
	
	private void doItemClick(Alarm alarm, AlarmInstance instance){
    	if (alarm != null) {
    		DailyView.this.startSettingsActivity(alarm, instance);
    	}
	}
    }

	/**
	 * Caches a row's child views; info and position are overwritten on each bind.
	 */
	public class DailyInsHolder {
		TextTime clock;
        LinearLayout listItem;
        TextView itemLabel;
        TextView groupLabel;
        TextView groupInfos;
        Switch onoff;
        ImageView selfSettings;
        ImageView image;
        View groupLayout;
        View instanceLayout;
        View instanceSpace;
		AlarmInfo info;
        int position;
    }

    /**
     * LeftToRight means the finger moves right (positive delta X) and leads to the previous day;
     * RightToLeft leads to the next day.
     */
    private enum Direction {
        LeftToRight, RightToLeft
    }
}
