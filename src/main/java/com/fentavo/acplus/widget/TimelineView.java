package com.fentavo.acplus.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ActivityTheme;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

/**
 * Timeline view that shows nodes for relevant point in time to the present.
 */
public class TimelineView extends View {

    private static final String FORMAT_12_HOUR = "E h mm a";
    private static final String FORMAT_24_HOUR = "E H mm";

    /**
     * Replaced whole by the background task rather than edited in place, so readers take one local
     * reference and use it. Keys are dates, so values() iterates in time order.
     */
    private volatile TreeMap<Date, TimeNode> mTimeInfos = new TreeMap<Date, TimeNode>();

    private ItemObserver mItemObserver;
    private ContentResolver mResolver;
    private GetItemsTaskListener mGetItemsTaskListener;
    private GetItemsTask mItemsTask;

    private SimpleDateFormat mDateFormat;
    private String mNoItemsScheduled;
    private Paint mPaint;

    private int mTimelineColor;
    private int mTimelineLength;
    private int mTimelineMarginTop;
    private int mTimelineMarginBottom;
    private int mNodeInnerRadiusColor;
    private int mNodeRadiusColor;
    private int mTextSize;
    private int mTextPadding;
    private int mMinDistance;

    private int mNodeRadius;
    private int mNodeInnerRadius;

    private boolean mIsAnimatingOut;

    /**
     * Holds info on a point in time shown on the timeline
     */
    public static class TimeNode {
        public Date date;
        public boolean isRepeating;

        public TimeNode(Date date, boolean isRepeating) {
            this.date = date;
            this.isRepeating = isRepeating;
        }
    }

    public TimelineView(Context context) {
        super(context);
        init(context);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Initialize with all the instance variables and handlers
     *
     * @param context The context to read resources and preferences from
     */
    private void init(Context context) {
        // Content resolver used to observe item changes
        mResolver = context.getContentResolver();

        ThemeFactory themeFactory = ThemeUtils.getCurrentThemeFactory(context);
        ActivityTheme activityTheme = themeFactory.getActivityTheme();
        Resources r = context.getResources();

        // Set initial values from resources and theme attributes
        mTimelineColor = r.getColor(activityTheme.getTimeLineColorId());
        mTimelineLength = r.getDimensionPixelOffset(R.dimen.timeline_length);
        mTimelineMarginTop = r.getDimensionPixelOffset(R.dimen.timeline_margin);
        // The bottom margin also reserves twice the footer button margin.
        mTimelineMarginBottom = r.getDimensionPixelOffset(R.dimen.timeline_margin)
                + r.getDimensionPixelOffset(R.dimen.footer_button_layout_margin) * 2;
        mNodeRadius = r.getDimensionPixelOffset(R.dimen.timeline_radius);
        mNodeInnerRadius = r.getDimensionPixelOffset(R.dimen.timeline_inner_radius);
        mNodeInnerRadiusColor = r.getColor(activityTheme.getFullScreenBackgroundColorId());
        mNodeRadiusColor = r.getColor(themeFactory.getThemeColor());
        mTextSize = r.getDimensionPixelOffset(R.dimen.text_font_size);
        mTextPadding = r.getDimensionPixelOffset(R.dimen.text_padding);
        // Includes the node diameter (twice the radius), so consecutive node centres leave
        // min_distance clear between the circles.
        mMinDistance = r.getDimensionPixelOffset(R.dimen.min_distance) +
                (2 * r.getDimensionPixelOffset(R.dimen.timeline_radius));
        mNoItemsScheduled = context.getString(R.string.no_upcoming_items);

        // Create instance of Paint
        mPaint = new Paint();
        mPaint.setTextSize(mTextSize);
        mPaint.setStrokeWidth(r.getDimensionPixelOffset(R.dimen.timeline_width));
        mPaint.setAntiAlias(true);

        // Create instance of DateFormat
        Locale locale = Locale.getDefault();
        // The 12/24-hour choice is read once here, so a later preference change shows only in a
        // newly created view.
        String format = GeneralPreferences.is24HourFormat(context) ? FORMAT_24_HOUR : FORMAT_12_HOUR;
        mDateFormat = new SimpleDateFormat(format, locale);

        // Create instance of ItemObserver
        mItemObserver = new ItemObserver(new Handler(context.getMainLooper()));
    }

    /**
     * Assigns the listener
     *
     * @param listener The listener
     */
    public void setGetItemsTaskListener(GetItemsTaskListener listener) {
        mGetItemsTaskListener = listener;
    }

    /**
     * Initiates the AsyncTask
     */
    public void restartItemsGetTask() {
        if (mItemsTask != null) {
            // A cancelled task skips onPostExecute, so only the newest task triggers layout and
            // redraw.
            mItemsTask.cancel(true);
        }
        mItemsTask = new GetItemsTask();
        mItemsTask.execute(new Void[0]);
    }

    /**
     * Registers the ContentObserver
     *
     * @param uri The uri to observe
     */
    public void registerItemObserver(Uri uri) {
        // True makes changes to any URI below the given one trigger a refresh too.
        mResolver.registerContentObserver(uri, true /* notifyForDescendents */, mItemObserver);
    }

    /**
     * Unregisters the ContentObserver
     */
    public void unregisterItemObserver() {
        mResolver.unregisterContentObserver(mItemObserver);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        TreeMap<Date, TimeNode> timeInfos = mTimeInfos;
        // With no nodes, only the margins are measured; the empty-state text is drawn on the top
        // margin line.
        int height = (timeInfos == null || timeInfos.isEmpty()) ? 0 : mTimelineLength;
        height += mTimelineMarginTop + mTimelineMarginBottom;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        if (mIsAnimatingOut) {
            // Do not draw the view while we are animating out
            return;
        }

        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int markerY = mTimelineMarginTop;
        mPaint.setColor(mTimelineColor);

        // Local copy, since the map may be replaced by the background task
        TreeMap<Date, TimeNode> timeInfos = mTimeInfos;
        if (timeInfos == null || timeInfos.isEmpty()) {
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoItemsScheduled, centerX, markerY, mPaint);
        } else {
            // Draw timeline
            canvas.drawLine(centerX, markerY, centerX, markerY + mTimelineLength, mPaint);

            // Labels start mTextPadding beyond the circle's edge on either side.
            int textLeft = centerX - mNodeRadius - mTextPadding;
            int textRight = centerX + mNodeRadius + mTextPadding;
            Date prevDate = null;
            int index = 0;
            int y = 0;
            int maxY = markerY + mTimelineLength;
            for (TimeNode info : timeInfos.values()) {
                Date date = info.date;
                // The first node is always drawn at the top, whatever its date.
                if (prevDate == null) {
                    y = markerY;
                    prevDate = date;
                } else {
                    // prevDate is set only for the first node, so each distance is measured from
                    // the first date, not from the previous node.
                    int distance = convertToDistance(date, prevDate);
                    // Ensure that current node y-value is atleast mMinDistance after the previous
                    // node.
                    y = Math.max(distance, y + mMinDistance);
                }

                // Nodes more than a week after the first, or pushed past the end, stop the loop,
                // so no later node is drawn.
                if (y > maxY) {
                    Log.wtf("Y-value exceeded timeline length.  Should never happen.");
                    Log.wtf("alarm date=" + info.date.getTime() + ", isRepeating="
                            + info.isRepeating + ", y=" + y + ", maxY=" + maxY);
                    break;
                }

                // Draw node circle
                mPaint.setColor(mNodeRadiusColor);
                canvas.drawCircle(centerX, y, mNodeRadius, mPaint);
                // A non-repeating node gets a background-coloured inner circle and shows as a
                // ring. A repeating node stays a filled disc.
                if (!info.isRepeating) {
                    mPaint.setColor(mNodeInnerRadiusColor);
                    canvas.drawCircle(centerX, y, mNodeInnerRadius, mPaint);
                }
                String text = mDateFormat.format(date).toUpperCase();

                // Draw text
                mPaint.setColor(mTimelineColor);
                // Labels alternate sides so neighbouring labels do not overlap.
                if (index % 2 == 0) {
                    mPaint.setTextAlign(Paint.Align.RIGHT);
                    // Lowering the baseline by a third of the text size roughly centres the text
                    // on the node.
                    canvas.drawText(text, textLeft, y + (mTextSize / 3), mPaint);
                } else {
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(text, textRight, y + (mTextSize / 3), mPaint);
                }
                index++;
            }
        }
    }

    /**
     * @param isAnimatingOut Whether or not the view is currently animating out
     */
    public void setIsAnimatingOut(boolean isAnimatingOut) {
        mIsAnimatingOut = isAnimatingOut;
    }

    /**
     * Converts a date to a distance
     *
     * @param date1 Date one
     * @param date2 Date two
     * @return The distance between
     */
    private int convertToDistance(Date date1, Date date2) {
        int distance = 0;
        // If either date is null, the result is 0, which max() then replaces with the minimum
        // spacing.
        if (date1 != null && date2 != null) {
            final long millisDiff = date1.getTime() - date2.getTime();
            // Scale the time difference so that one week spans the whole timeline length
            distance = (int) ((mTimelineLength * millisDiff / DateUtils.WEEK_IN_MILLIS) +
                    mTimelineMarginTop);
        }
        return distance;
    }

    /**
     * Used for passing refreshed times to the view
     */
    public interface GetItemsTaskListener {
        /**
         * Called in the Asynctask to get the refreshed times.
         *
         * @return A map of times/whether they're repeating
         */
        public TreeMap<Date, TimeNode> refreshTimes();
    }

    /**
     * Used to refresh the time map from non-UI thread
     */
    public class GetItemsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected synchronized Void doInBackground(Void... parameters) {
            if (mGetItemsTaskListener != null) {
                // The map may be null; onMeasure and onDraw treat null as empty.
                mTimeInfos = mGetItemsTaskListener.refreshTimes();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Height changes between empty and non-empty, so layout must be redone, not just
            // redrawn.
            requestLayout();
            invalidate();
        }
    }

    /**
     * Observes for changes in the observed items so we can reset the map
     */
    private class ItemObserver extends ContentObserver {
        public ItemObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Sends the URI variant to the same refresh.
            onChange(selfChange);
        }

        @Override
        public void onChange(boolean selfChange) {
            restartItemsGetTask();
        }
    }
}
