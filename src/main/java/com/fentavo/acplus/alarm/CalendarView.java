/*
 * Abstract FrameLayout that shows a run of getNumDays() consecutive days as DayView children, plus
 * a mini month table, and lets the user drag or fling horizontally to page to the previous or next
 * run. Subclasses supply the day count, the child view IDs and how a date is snapped to the start
 * of a run. A caller first runs initCalendarView, then setSelected to compute the range and
 * redraw, then reloadEvents to load alarms in the background and fill each DayView. Touch events
 * pass through a GestureDetector whose listener forwards to the do* methods. During a horizontal
 * drag this view and the fragment's next view are laid out side by side; on release the code
 * either animates the swap in doMove or snaps back in cancelMove, with mTouchMode,
 * mPreviousDirection, mMotionX and mOnFlingCalled carrying the gesture state between calls.
 */
package com.fentavo.acplus.alarm;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fentavo.acplus.AllInOneActivity;
import com.fentavo.acplus.R;
import com.fentavo.acplus.alarm.AlarmLoader.AlarmInfo;
import com.fentavo.acplus.specifiyday.SpecificDayUtils;
import com.fentavo.acplus.theme.CalendarTheme;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalendarView extends FrameLayout {
    /**
     * Gates every Log.d call in the touch handling; it is static, so it applies to all instances
     * at once.
     */
    private static boolean DEBUG = false;
    
    private final SpecificDayUtils mSpecificDayUtils;
    
    protected CalendarTheme mCalendarTheme;
    /**
     * The touch modes form a small state machine: doDown moves to DOWN, doScroll moves to HSCROLL
     * once the drag is mostly horizontal, and ACTION_UP or doFling returns to INITIAL (cancelMove
     * returns to DOWN instead).
     */
    private static final int TOUCH_MODE_INITIAL_STATE = 0;
    // Indicates we just received the touch event and we are waiting to see if
    // it is a tap or a scroll gesture.
    private static final int TOUCH_MODE_DOWN = 1;
    // Indicates the touch gesture is a horizontal scroll
    private static final int TOUCH_MODE_HSCROLL = 2;
    /**
     * Static, so all CalendarView instances share one value, and the last onSizeChanged call sets
     * it; 128 px applies until the first size change.
     */
    private static int mHorizontalSnapBackThreshold = 128;
    /**
     * After recalc this holds the first day of the shown range; the mini month, the title and
     * paging all read it.
     */
    private Time mBaseDate;
    private Time mCurrentTime;
    /**
     * Captured only in init, so the past-day shading and the ±365-day paging limits are measured
     * from the day the view was constructed.
     */
    private int mTodayJulianDay;
    /**
     * First and last Julian day of the shown range, set by recalc; for example, with 7 days and a
     * first day of 2460000 the last is 2460006.
     */
    private int mFirstJulianDay;
    private int mLastJulianDay;
    
    private AlarmCalendarFragment mFragment;
    private TextView mMonthText;
    private TableLayout mMiniView;
    private DayView mPressedDayView;
    private View mProgressContainer;

    /**
     * Side from which the next view enters during a drag; null means no direction has been decided
     * for the current gesture.
     */
    private Direction mPreviousDirection;
    private final GestureDetector mGestureDetector;
    private int mSelectionDay;
    
    private int mTouchMode = TOUCH_MODE_INITIAL_STATE;
    private DayView[] mDayViews;

    private AlarmLoader mAlarmLoader;
    /**
     * Raw (screen) x of the gesture's first touch, so offsets stay correct while this view itself
     * moves under the finger.
     */
    private int mMotionX;
    /**
     * Set by doFling so that the ACTION_UP that follows, and any tap or long press, do not act on
     * the same gesture a second time.
     */
    private boolean mOnFlingCalled;
    
    /**
     * Exclusive end of the range last requested from the loader: the start midnight plus
     * getNumDays() days.
     */
    private volatile Calendar mMinAlarmTime;
    /**
     * Midnight millis of the range last handed to the loader; 0 means no range is cached, so the
     * next reload and redraw both run.
     */
    private long mLastReloadMillis;
    private enum Direction {
        LeftToRight,
        RightToLeft
    };
    
    public CalendarView(Context context) {
        this(context, null);
    }

    /**
     * The theme is read once here, and init runs during construction, so "today" is fixed at that
     * moment.
     */
    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCalendarTheme = ThemeUtils.getCurrentThemeFactory(context).getCalendarTheme();
       
        mGestureDetector = new GestureDetector(context, new CalendarGestureListener());
        mSpecificDayUtils = new SpecificDayUtils(context);
        
        init(context);
    }
    public Time getBaseDate() {
        return mBaseDate;
    }
    public DayView getPressedDayView() {
        return mPressedDayView;
    }
    /**
     * Initialize 
     * 
     * @param context the context
     */
    public void init(Context context) {
        mCurrentTime = new Time();
        long currentTime = System.currentTimeMillis();
        mCurrentTime.set(currentTime);
        // Passing gmtoff makes the Julian day follow the local date rather than UTC.
        mTodayJulianDay = Time.getJulianDay(currentTime, mCurrentTime.gmtoff);
        mBaseDate = new Time();
        mBaseDate.set(currentTime);
        mTouchMode = TOUCH_MODE_INITIAL_STATE;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A release must travel more than a quarter of the width to page; for example, at w = 1080
        // that is more than 270 px.
        mHorizontalSnapBackThreshold = w / 4;
    }
    
    /**
     * Must run after the child views exist, because it casts the result of findViewById for each
     * configured ID; it also clears the reload cache so the next reloadEvents loads.
     */
    public void initCalendarView(AlarmCalendarFragment fragment, AlarmLoader alarmLoader) {
        setBackgroundColor(getContext().getResources().getColor(mCalendarTheme.getCalendarViewBackgroundColorId()));
        mFragment = fragment;
        mAlarmLoader = alarmLoader;
        
        // getDayIDs() needs at least getNumDays() entries; index i becomes the DayView for base
        // date plus i days.
        mDayViews = new DayView[getNumDays()];
        for (int i = 0; i < getNumDays(); i++) {
            mDayViews[i] = (DayView) findViewById(getDayIDs()[i]);
        }
        View miniView = findViewById(R.id.mini);
        mMonthText = (TextView) miniView.findViewById(R.id.monthText);
        mMiniView = (TableLayout) miniView.findViewById(R.id.calendarView);
        
        mProgressContainer = findViewById(R.id.progressContainer);
        mMinAlarmTime = null;
        mLastReloadMillis = 0;
    }
    
    // Sets the selected date and then recalculates all the views.
    public void setSelected(Time time) {
        // The selected Julian day is taken from the given time before recalc snaps mBaseDate to
        // the range start, so the selection can sit inside the range rather than on its first day.
        mBaseDate.set(time);
        long millis = mBaseDate.toMillis(false /* use isDst */);
        int disStamp = Time.getJulianDay(millis, mBaseDate.gmtoff);
        setSelectedDay(disStamp);

        recalc();
        updateCalendarView();
        updateDayViewBackgroundColor();
    }
    /**
     * Skips the redraw when the page's midnight equals the last loaded midnight. mLastReloadMillis
     * is set in reloadEvents and cleared here when a different day is drawn.
     */
    public void updateCalendarView() {
        // Midnight is derived by zeroing hour, minute and second and normalizing; clearing the
        // cache below means a following reloadEvents call will load again for this day.
        Time oldTime = new Time();
        oldTime.set(mBaseDate);
        oldTime.hour = 0;
        oldTime.minute = 0;
        oldTime.second = 0;
        long timeMillis = oldTime.normalize(true);
        if (timeMillis == mLastReloadMillis) {
            return;
        }
        mLastReloadMillis = 0;
        
        // Update DayViews
        updateDayViews();
        
        
        // Update mMonthText and mMiniView
        updateMiniCalendarView();
        
        
        
    }
    // Update mMonthText,mMiniView
    private void updateMiniCalendarView() {
        // Returns early when the layout has no month title or mini table.
        if (mMonthText == null || mMiniView == null) return;
        Resources resources = getResources();
        Calendar fillDate = Calendar.getInstance();
        fillDate.setTimeInMillis(mBaseDate.toMillis(false));
        
        mMonthText.setBackgroundResource(mCalendarTheme.getMiniBackgroundColorId());
        mMonthText.setTextColor(resources.getColor(mCalendarTheme.getMiniTopTextColorId()));
        // The title shows month and year but no day of the month.
        String title = DateUtils.formatDateTime(getContext(), fillDate.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
        mMonthText.setText(title);
        
        
        // rangeStart keeps the base date with its time of day; fillDate keeps that same time while
        // it moves, so the range test below compares like with like.
        Calendar rangeStart = (Calendar) fillDate.clone();

        fillDate.set(Calendar.DATE, 1);
        int currentMonth = fillDate.get(Calendar.MONTH);
        // Moves fillDate back to the first grid column and never forward. For example, with Monday
        // (2) first and the 1st on a Thursday (5), the difference is -3. If the 1st is a Sunday
        // (1), the difference is 1, which becomes -6, the previous Monday.
        int firstDayID = Utils.getFirstDayOfWeekOfCalendar(getContext());
        int firstDay = fillDate.get(Calendar.DAY_OF_WEEK);
        int firstDayDiff = firstDayID - firstDay;
        if (firstDayDiff > 0) {
            firstDayDiff -= 7;
        }
        fillDate.add(Calendar.DATE, firstDayDiff);
        Calendar today = Utils.getToday();
        int sundayColor = resources.getColor(R.color.sunday);
        int sundayOffColor = resources.getColor(R.color.sundayOff);
        int dayOffTextColor = resources.getColor(mCalendarTheme.getMiniDayOffTextColorId());
        int dayTextColor = resources.getColor(mCalendarTheme.getMiniDayTextColorId());
        
        
        // Row 0 is the weekday header; its labels are rewritten only when the week does not start
        // on Sunday. Each cell takes the label for firstDayID, which then advances and wraps from
        // SATURDAY to SUNDAY, so a Monday start gives Mon…Sat, Sun.
        TableRow weekTableRow = (TableRow) mMiniView.getChildAt(0);
        weekTableRow.setBackgroundResource(mCalendarTheme.getMiniTopBackgroundColorId());
        if (firstDayID != Calendar.SUNDAY) {
            for (int i = 0; i < weekTableRow.getChildCount(); i++) {
                TextView weekTextView = (TextView) weekTableRow.getChildAt(i);
                switch (firstDayID) {
                case Calendar.SUNDAY:
                    weekTextView.setText(R.string.mini_month_sunday);
                    break;
                case Calendar.MONDAY:
                    weekTextView.setText(R.string.mini_month_monday);
                    break;
                case Calendar.TUESDAY:
                    weekTextView.setText(R.string.mini_month_tuesDay);
                    break;
                case Calendar.WEDNESDAY:
                    weekTextView.setText(R.string.mini_month_wednesday);
                    break;
                case Calendar.THURSDAY:
                    weekTextView.setText(R.string.mini_month_thursday);
                    break;
                case Calendar.FRIDAY:
                    weekTextView.setText(R.string.mini_month_friday);
                    break;
                case Calendar.SATURDAY:
                    weekTextView.setText(R.string.mini_month_saturday);
                    break;
                default:
                    break;
                }
                if (firstDayID >= Calendar.SATURDAY) {
                    firstDayID = Calendar.SUNDAY;
                } else {
                    firstDayID++;
                }
            }
        }
        int numOfDays = getNumDays();
        // Exclusive end: getNumDays() days after rangeStart at the same time of day.
        Calendar rangeEnd = (Calendar) rangeStart.clone();
        rangeEnd.add(Calendar.DATE, numOfDays);
        // Rows after the header show consecutive days, because each cell advances fillDate by one
        // day; the grid therefore runs across month boundaries.
        for (int i = 1; i < mMiniView.getChildCount(); i++) {
            TableRow weekRow = (TableRow) mMiniView.getChildAt(i);
            weekRow.setBackgroundResource(mCalendarTheme.getMiniBackgroundColorId());
            for (int position = 0; position < weekRow.getChildCount(); position++) {
                int fillMonth = fillDate.get(Calendar.MONTH);
                TextView dayTextView = (TextView) weekRow.getChildAt(position);
                dayTextView.setText(Integer.toString(fillDate.get(Calendar.DAY_OF_MONTH)));
                // Highlights the getNumDays() cells starting at the base date. The test compares
                // full dates.
                if (!fillDate.before(rangeStart) && fillDate.before(rangeEnd)) {
                    if (Utils.isSameDay(today, fillDate)) {
                        dayTextView.setBackgroundResource(mCalendarTheme.getMiniTodayHLBackgroundResId());
                    } else {
                        dayTextView.setBackgroundResource(mCalendarTheme.getMiniHLBackgroundColorId());
                    }
                } else {
                    if (Utils.isSameDay(today, fillDate)) {
                        dayTextView.setBackgroundResource(mCalendarTheme.getMiniTodayBackgroundResId());
                    } else {
                        dayTextView.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                // Sundays and days flagged by isShowSpecificDay use the Sunday colors; any day
                // outside the base date's month uses the dimmer "off" variant of its color.
                if ((fillDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                        || mSpecificDayUtils.isShowSpecificDay(fillDate)) {
                    if (fillMonth != currentMonth) {
                        dayTextView.setTextColor(sundayOffColor);
                    } else {
                        dayTextView.setTextColor(sundayColor);
                    }
                } else {
                    if (fillMonth != currentMonth) {
                        dayTextView.setTextColor(dayOffTextColor);
                    } else { 
                        dayTextView.setTextColor(dayTextColor);
                    }
                }
                
                fillDate.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }
    private void updateDayViews() {
        final DayView[] views = mDayViews;
        if (views == null) return;
        
        // Only the first DayView gets isShowTimeText true. A day counts as past when its Julian
        // day is before the one captured in init.
        int dateIndex = 0;
        boolean isShowTimeText = true;
        for (DayView dayView : views) {
            Time dateTime = getDayViewTime(dateIndex);
            long millis = dateTime.toMillis(false);
            int julianDay = Time.getJulianDay(millis, dateTime.gmtoff);
            boolean isPastTime = (julianDay < mTodayJulianDay) ? true : false;
            dayView.updateWeekDayView(dateTime, this, isPastTime, isShowTimeText);
            dateIndex++;
            isShowTimeText = false;
        }
    }
    
    /**
     * Adds days through monthDay and lets normalize roll over months and years; for example, Jan
     * 30 plus 3 becomes Feb 2.
     */
    private Time getDayViewTime(int day) {
        Time time = new Time(mBaseDate);
        time.monthDay += day;
        time.normalize(true /* ignore isDst */);
        return time;
    }
    private void recalc() {
        // Set the base date to the beginning of the displayed range.
        adjustToBeginning(mBaseDate);
        long time = mBaseDate.toMillis(false /* use isDst */);
        int disStamp = Time.getJulianDay(time, mBaseDate.gmtoff);
        mFirstJulianDay = disStamp;
        mLastJulianDay = mFirstJulianDay + (getNumDays() - 1);
    }
    /**
     * Number of day columns, used as the range length, the DayView array size and the paging step.
     */
    protected abstract int getNumDays();
    
    private void setSelectedDay(int disStamp) {
        mSelectionDay = disStamp;
    }
    /**
     * Implementations must move the given Time in place to the first day of the range that
     * contains it.
     */
    protected abstract void adjustToBeginning(Time date);
    // Loads the alarms for this view (asychronously)
    public void reloadEvents() {
        Time oldTime = new Time();
        oldTime.set(mBaseDate);
        oldTime.hour = 0;
        oldTime.minute = 0;
        oldTime.second = 0;
        // The cache is set before the load starts, so repeated calls for the same midnight while a
        // load is running are skipped.
        long timeMillis = oldTime.normalize(true);
        if (timeMillis == mLastReloadMillis) {
            return;
        }
        mLastReloadMillis = timeMillis;
        // The loader fills this map keyed by date string; the callback looks each DayView up by
        // getDateStr(), and a day with no entry is passed null.
        final Map<String, List<AlarmInfo>> alarmInfos = new HashMap<String, List<AlarmInfo>>();
        mProgressContainer.setVisibility(View.VISIBLE);
        
        // Load the alarms for update DayViews
        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(mBaseDate.toMillis(false));
        startDate.set(Calendar.HOUR_OF_DAY, 0);
        startDate.set(Calendar.MINUTE, 0);
        startDate.set(Calendar.SECOND, 0);  
        startDate.set(Calendar.MILLISECOND, 0);
        // The end bound is startDate plus getNumDays() days, as a separate copy so startDate
        // itself is not changed.
        mMinAlarmTime = (Calendar) startDate.clone();
        mMinAlarmTime.add(Calendar.DATE, getNumDays());
       
        mAlarmLoader.loadCalendarAlarmsInBackground(startDate, mMinAlarmTime, getNumDays(),
                alarmInfos, new Runnable() {

                    @Override
                    public void run() {
                        // Hides the spinner, then hands every DayView its own day's list from the
                        // shared map.
                        mProgressContainer.setVisibility(View.GONE);
                        for (DayView dayView : mDayViews) {
                            String dateStr = dayView.getDateStr();
                            dayView.updateAlarms(alarmInfos.get(dateStr));
                        }
                    }
                });
    }
    public void updateTitle() {
        // Clears any drag state and pressed day before retitling.
        mPreviousDirection = null;
        mTouchMode = TOUCH_MODE_INITIAL_STATE;
        pressDayView(null);
        
        android.app.ActionBar actionBar = mFragment.getActivity().getActionBar();
        if (actionBar != null) {
            String startDate = DateUtils.formatDateTime(getContext(),
                    mBaseDate.toMillis(false /* use isDst */),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            // The end date is the base plus (n-1) whole days in millis; for example, a base of Mar
            // 3 with 7 days gives the subtitle "Mar 3-Mar 9".
            String endFormat = DateUtils.formatDateTime(getContext(),
                    mBaseDate.toMillis(false /* use isDst */) + 
                    (getNumDays() - 1) * DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            actionBar.setTitle(R.string.title_alarm);
            actionBar.setSubtitle(startDate + "-" + endFormat);
        }
    }
    
    /**
     * Returns a negative value when time is before the range start, 0 when it lies inside [start,
     * start + days), and a positive value from the end midnight on. mBaseDate is changed
     * temporarily and its time fields are restored before returning. For example, with 7 days from
     * Mar 3 00:00, Mar 5 gives 0 and Mar 10 00:00 compares equal to the end and so becomes 1.
     */
    public int compareToVisibleTimeRange(Time time) {

        int savedHour = mBaseDate.hour;
        int savedMinute = mBaseDate.minute;
        int savedSec = mBaseDate.second;

        mBaseDate.hour = 0;
        mBaseDate.minute = 0;
        mBaseDate.second = 0;

        int days = getNumDays();

        // Compare "time" to the start of this view
        int diff = Time.compare(time, mBaseDate);
        if (diff > 0) {
            // Compare "time" to the end of this view
            mBaseDate.monthDay += days;
            mBaseDate.normalize(true /* ignore isDst */);
            diff = Time.compare(time, mBaseDate);
            mBaseDate.monthDay -= days;
            mBaseDate.normalize(true /* ignore isDst */);
            if (diff < 0) {
                diff = 0;
            } else if (diff == 0) {
                diff = 1;
            }
        }

        mBaseDate.hour = savedHour;
        mBaseDate.minute = savedMinute;
        mBaseDate.second = savedSec;
        return diff;
    }
    
    public void handleOnResume() {
        // Drops any gesture state left from before the pause so that a stale drag does not
        // continue.
        mTouchMode = TOUCH_MODE_INITIAL_STATE;
        mMotionX = 0;
        mPreviousDirection = null;
        mOnFlingCalled = false;
    }
    public void handleOnPause() {
        
    }
    
    /**
     * Keeps mBaseDate's time zone and fields but replaces the date with the selected Julian day.
     */
    public long getSelectedTimeInMillis() {
        Time time = new Time(mBaseDate);
        time.setJulianDay(mSelectionDay);
        return time.normalize(true /* ignore isDst */);
    }
    
    public void clearCachedEvents() {
        // With the cache cleared, the next reloadEvents and updateCalendarView both run in full.
        mLastReloadMillis = 0;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            if (DEBUG) Log.d("ACTION_DOWN ev.getDownTime = " + ev.getDownTime()+ " Cnt=" + ev.getPointerCount());
            // Returning true on DOWN keeps the MOVE and UP events of the gesture coming to this
            // view.
            mGestureDetector.onTouchEvent(ev);
            return true;
        case MotionEvent.ACTION_UP:
            if (DEBUG) Log.d("ACTION_UP Cnt=" + ev.getPointerCount());
            // The detector runs first so that onFling can set mOnFlingCalled before it is checked
            // below.
            mGestureDetector.onTouchEvent(ev);
            pressDayView(null);
            // This was handled by the mGestureDetector if onFling was called.
            // So, skip it in that case.
            if (mOnFlingCalled) return true;
            
            if (mTouchMode == TOUCH_MODE_HSCROLL) {
                mTouchMode = TOUCH_MODE_INITIAL_STATE;

                // For example, with a threshold of 270, a drag from raw x 800 released at 450
                // moves 350 and pages, while a release at 600 moves 200 and snaps back.
                if (Math.abs((int) ev.getRawX() - mMotionX) > mHorizontalSnapBackThreshold) {
                    if (DEBUG) Log.d("- horizontal scroll: doMove");
                    doMove();
                } else {
                    if (DEBUG) Log.d("- horizontal scroll: cancelMove");
                    cancelMove();
                }
            }
            return true;
        case MotionEvent.ACTION_MOVE:
            mGestureDetector.onTouchEvent(ev);
            return true;
        case MotionEvent.ACTION_CANCEL:
            if (DEBUG) Log.d("ACTION_CANCEL");
            mGestureDetector.onTouchEvent(ev);
            pressDayView(null);
            return true;
        default:
            if (DEBUG) Log.d("Not MotionEvent " + ev.toString());
            if (mGestureDetector.onTouchEvent(ev)) {
                return true;
            }
            return super.onTouchEvent(ev);
        }
    }
    
    /**
     * Forwards each detector callback to the matching public do* method; onDown starts every
     * gesture in DOWN mode.
     */
    class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            if (DEBUG) Log.d("GestureDetector.onSingleTapUp");
            doSingleTapUp(ev);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
            if (DEBUG) Log.d("GestureDetector.onLongPress");
            doLongPress(ev);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (DEBUG) Log.d("GestureDetector.onScroll");
            doScroll(e1, e2, distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (DEBUG) Log.d("GestureDetector.onFling");
            doFling(e1, e2, velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent ev) {
            if (DEBUG) Log.d("GestureDetector.onDown");
            doDown(ev);
            return true;
        }
    }
    
    public void doDown(MotionEvent ev) {
        mTouchMode = TOUCH_MODE_DOWN;
        mMotionX = 0;
        mPreviousDirection = null;
        
        mOnFlingCalled = false;
    }
    public void doLongPress(MotionEvent ev) {
        // Ignored once the gesture has turned into a drag or fling; it acts only if a day was
        // marked pressed through pressDayView.
        if (mTouchMode == TOUCH_MODE_HSCROLL || mOnFlingCalled) return;
        if (mPressedDayView != null) {
            showContextMenu();
            pressDayView(null);
        }
    }
    public void doSingleTapUp(MotionEvent ev) {
        if (mTouchMode == TOUCH_MODE_HSCROLL || mOnFlingCalled) return;
        if (mPressedDayView != null) {
            // Casts the fragment's activity to AllInOneActivity to open the daily alarm screen for
            // the pressed day.
            Context context = mFragment.getActivity();
            ((AllInOneActivity) context).switchAlarmFragment(AllInOneActivity.ALARM_DAILY, mPressedDayView.getDateTime());
            pressDayView(null);
        }
    }
    public void doScroll(MotionEvent e1, MotionEvent e2, float deltaX, float deltaY) {
        
        // The direction is decided only once, on the first qualifying scroll in DOWN mode; a
        // too-vertical movement leaves the mode at DOWN, so later scroll events can still qualify.
        if (mTouchMode == TOUCH_MODE_DOWN) {
            mPreviousDirection = null;
            
            // Only treat it as a horizontal scroll if the x movement
            // is at least twice the y movement.
            int deltaX2 = (int) e2.getX() - (int) e1.getX();
            int deltaY2 = (int) e2.getY() - (int) e1.getY();
            if (Math.abs(deltaX2) >= 2 * Math.abs(deltaY2)) {
                if (deltaX2 > 0) {
                    // Paging stops once the page reaches 365 days before today. The check in the
                    // else branch does the same for 365 days after today.
                    if (mFirstJulianDay <=  mTodayJulianDay - 365) {
                        return;
                    }
                    mPreviousDirection = Direction.LeftToRight; 
                } else {
                    if (mLastJulianDay >= mTodayJulianDay + 365) {
                        return;
                    }
                    mPreviousDirection = Direction.RightToLeft;
                }
                // Uses e1, the gesture's first touch, so the first moveView already applies the
                // full offset covered so far.
                mMotionX = (int) e1.getRawX();
                mTouchMode = TOUCH_MODE_HSCROLL;
                pressDayView(null);
                // Align the view as if it is the first view.
                CalendarView nextView = mFragment.getNextView();
                initNextView(mPreviousDirection, nextView);
            }  
        } else if (mTouchMode == TOUCH_MODE_HSCROLL) {
            // The sign of the offset from the start decides the direction; an offset of 0 keeps
            // the previous direction.
            int deltaUnboundedX = (int) e2.getRawX() - mMotionX;
            
            Direction directionY = null;
            if (deltaUnboundedX > 0) {
                directionY = Direction.LeftToRight;
            }
            else if (deltaUnboundedX < 0) {
                directionY = Direction.RightToLeft;
            }
            if (directionY != null && directionY != mPreviousDirection) {
                // Reversing toward a side that is already at its limit returns before moveView, so
                // the view stays put for this event.
                if ((directionY == Direction.LeftToRight && mFirstJulianDay <= mTodayJulianDay - 365)
                        || (directionY == Direction.RightToLeft && mLastJulianDay >= mTodayJulianDay + 365)) {
                    return;
                }
                // The user has switched to the other direction.
                // Initialize the next view and reset the value.
                CalendarView nextView = mFragment.newNextView();

                initNextView(directionY, nextView);
                mPreviousDirection = directionY;
            }
            
        }

        // Runs for every scroll in HSCROLL mode, including the event that started the drag.
        if (mTouchMode == TOUCH_MODE_HSCROLL) {
            moveView(e2);
        }
    }
    
    private void cancelMove() {
        int left = 0;
        // Puts this view back at x 0, filling the calendar frame, and makes it the current view
        // again; mode DOWN lets the same gesture start a new drag.
        int right = 0 + mFragment.getCalendarFrame().getWidth();
        int bottom = 0 + mFragment.getCalendarFrame().getHeight();

        layout(left, 0, right, bottom);
        
        mFragment.setCurView(this);
        pressDayView(null);
        mTouchMode = TOUCH_MODE_DOWN;
    }
    
    private void doMove() {
        int left = getLeft();
        // left == 0 with no direction means nothing was dragged.
        if (left == 0 && mPreviousDirection == null) {
            // Nothing to do. The current view is fully visible and no other views have to be pushed in.
        } else {
            // The current view should be moved out of the sight, so the new view should come in.
            TranslateAnimation move0 = null;    
            TranslateAnimation move1 = null;
            
            final CalendarView curView = mFragment.getCurrentView();
            final CalendarView movedView = mFragment.getNextView();
            int right = mFragment.getCalendarFrame().getWidth();
            int bottom = mFragment.getCalendarFrame().getHeight();
            // For example, with a width of 1080 and the view dragged right to left = 300, the
            // current view animates from 300 to 1080 and the next view from -780 to 0. Both views
            // are first laid out at 0, because the animation offsets are relative to that
            // position.
            if (left > 0 || mPreviousDirection == Direction.LeftToRight) {
                // Moved right
                move0 = new TranslateAnimation(left, right, 0, 0);
                move1 = new TranslateAnimation(left - right, 0, 0, 0);
                
            } else {
                // Moved left or not moved
                move0 = new TranslateAnimation(left, -right, 0, 0);
                move1 = new TranslateAnimation(left + right, 0, 0, 0);
                
            }
            
            // fillAfter holds each view at its end offset until its listener relays it out.
            move0.setDuration(300L);
            move0.setFillAfter(true);
            move0.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    curView.setAnimation(null);
                    // The outgoing view is hidden once it has slid out.
                    curView.setVisibility(View.GONE);
                }
                
            });

            move1.setDuration(300L);
            move1.setFillAfter(true);
            move1.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    movedView.setAnimation(null);
                    // The incoming view is laid out at its final place, becomes the current view
                    // and loads its alarms; reloadEvents skips the load if this range is already
                    // cached.
                    movedView.layout(0, 0, right, bottom);
                    // Keeps the current view for the next move.
                    mFragment.setCurView(movedView);
                    movedView.reloadEvents();
                }

            });
            curView.layout(0, 0, right, bottom);
            curView.startAnimation(move0);
            
            movedView.layout(0, 0, right, bottom);
            movedView.startAnimation(move1);   
        }
    }
    /**
     * Places this view at the drag offset and the next view one frame width beside it on the
     * opposite side. For example, with width 1080, frame left 0 and x = 200, this view spans
     * 200..1280 and the next view -880..200; with x = -200 they span -200..880 and 880..1960.
     */
    private void moveView(MotionEvent e2) {
        if (mPreviousDirection == null) { 
            return;
        }
        
        int x = (int) e2.getRawX() - mMotionX;
        
        //Offset curView & movedView
        int left = mFragment.getCalendarFrame().getLeft();
        int currentLeft = 0;
        int movedViewLeft = 0;
        int right = 0;
        int width = mFragment.getCalendarFrame().getWidth();
        int bottom = mFragment.getCalendarFrame().getHeight();
        if (x > 0) {
            //+
            currentLeft = left + x;
            movedViewLeft = left + (x - width);
            right = currentLeft + width;
        } else {
            //-
            currentLeft = left + x;;
            movedViewLeft = left + (x + width);
            right = currentLeft + width;
        }
        
        layout(currentLeft, 0, right, bottom);
        
        CalendarView movedView = mFragment.getNextView();
        right = movedViewLeft + width;
        movedView.layout(movedViewLeft, 0, right, bottom);
    }
    public void doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Any fling during a horizontal drag pages, whatever its distance or velocity; the flag
        // set here makes the ACTION_UP that follows skip its own threshold check.
        if (mTouchMode != TOUCH_MODE_HSCROLL) return;
        mOnFlingCalled = true;
        mTouchMode = TOUCH_MODE_INITIAL_STATE;
        
        if (DEBUG) Log.d("doFling: velocityX " + velocityX);
        doMove();
    }
    /**
     * Sets up the next view for horizontal scrolling.
     */
    private void initNextView(Direction directionX, CalendarView nextView) {
        // Align the view to the fling. So, it seems we are moving to the next view.
        nextView.mTouchMode = TOUCH_MODE_INITIAL_STATE;
        nextView.setVisibility(View.VISIBLE);
     
        Time date = new Time();
        date.set(mBaseDate);
        
        if (directionX == Direction.LeftToRight){ 
            date.monthDay -= getNumDays();
            nextView.setSelectedDay(mSelectionDay - getNumDays());
        } else {
            date.monthDay += getNumDays();
            nextView.setSelectedDay(mSelectionDay + getNumDays());
        }
        date.normalize(true /* ignore isDst */);
        nextView.setSelected(date);
    }
    /**
     * Restores the previously pressed view's background before replacing it; passing null just
     * clears the press.
     */
    public void pressDayView(DayView dayView) {
        if (mPressedDayView != null) {
            mPressedDayView.updateBackgroundColor();
        }
        mPressedDayView = dayView;
    }
    /**
     * Requires initCalendarView to have filled mDayViews.
     */
    public void updateDayViewBackgroundColor() {
        for (DayView dayView : mDayViews) {
            dayView.updateBackgroundColor();
        }
    }
    /**
     * Child view IDs in display order; index i shows base date plus i days.
     */
    protected abstract int[] getDayIDs();
}
