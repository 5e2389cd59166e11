/*
 * Slide-bar alarm alert, built by updateLayout each time the base class rebuilds the layout. The
 * layout is themed and shows the label and clock. When snoozing is allowed, it sets up a circular
 * snooze area whose virtual button and offset buttons call the base class snooze. When snoozing is
 * not allowed, the circle is hidden and a separate no-snooze title appears instead. Dismissing
 * works by dragging the stop button along its bar: a touch listener moves the button by changing
 * its left margin, and once it enters the end zone the button is animated to the end and dismiss
 * is called.
 */
package com.fentavo.acplus.alarm;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.widget.CircleButtonsLayout;
import com.fentavo.acplus.widget.TextClock;
import com.fentavo.acplus.widget.TextTimerView;

public class AlertSlideBarActivity extends AlertBaseActivity {
	@Override
	protected void updateLayout(Bundle savedInstanceState) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.alarm_alert_slide_bar, null);
		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		Resources resources = getResources();
		ThemeFactory themeFactory = ThemeUtils.getCurrentThemeFactory(this);
		contentView.setBackgroundColor(resources.getColor(themeFactory.getActivityTheme().
									getFullScreenBackgroundColorId()));
		setContentView(contentView);

		final CircleTimerTheme circleTimerFactory = themeFactory.getCircleTimerTheme();
		int textColor = resources.getColor(circleTimerFactory.getCircleTimerColor());
		
		updateTitle(resources.getColor(circleTimerFactory.getCircleTimerThinColor()));
		
		TextClock timeClock = ((TextClock) findViewById(R.id.digital_clock));
		timeClock.setTextColor(textColor);
		// For alarm type 2, the clock is frozen at the alarm's own hour and minute.
		if (mInstance.alarmType == 2) {
			timeClock.setAlive(false);
			timeClock.setTime(mInstance.hour, mInstance.minutes);
		}

		// start_space may be missing from the inflated layout, hence the null checks. It is shown
		// only when the snooze circle is gone.
		View startSpace = contentView.findViewById(R.id.start_space);
		if (!canSnooze()) {
			if (startSpace != null) startSpace.setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.alarm_circle).setVisibility(View.GONE);
		} else {
			if (startSpace != null) startSpace.setVisibility(View.GONE);
			// While snoozing is possible, the separate no-snooze title is hidden; the reverse case
			// hides the circle instead.
			contentView.findViewById(R.id.alert_title_no_snooze).setVisibility(View.GONE);
			
			Button snoozeMinus = (Button) contentView.findViewById(R.id.alarm_left_button);
			Button snoozePlus = (Button) contentView.findViewById(R.id.alarm_right_button);
			if (mAlarmSettings.snoozeOffset == 0) {
				// INVISIBLE, unlike GONE, keeps the buttons' space in the layout.
				snoozeMinus.setVisibility(View.INVISIBLE);
				snoozePlus.setVisibility(View.INVISIBLE);
			} else {
				snoozeMinus.setTextColor(textColor);
				snoozeMinus.setBackground(resources.getDrawable(circleTimerFactory.getShapeButtonBackgroundResId()));
				snoozePlus.setTextColor(textColor);
				snoozePlus.setBackground(resources.getDrawable(circleTimerFactory.getShapeButtonBackgroundResId()));
	
				// Offset milliseconds become whole minutes: for example, 120000 ms gives labels -2
				// and +2 and snooze arguments of -2 and 2.
				final int offsetMinute = (int) (mAlarmSettings.snoozeOffset / DateUtils.MINUTE_IN_MILLIS);
				snoozeMinus.setText("-" + offsetMinute);
				snoozePlus.setText("+" + offsetMinute);
				
				// The minus button is hidden when the offset is at least the interval, so a
				// shortened snooze cannot fall to zero or below.
				if (mAlarmSettings.snoozeOffset >= mAlarmSettings.snoozeInterval) {
					snoozeMinus.setVisibility(View.INVISIBLE);
				} else {
					snoozeMinus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snooze(-offsetMinute);
						}
					});
				}
				snoozePlus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						snooze(offsetMinute);
					}
				});
			}
			
			
			TextView snoozeIntervalText = (TextView) contentView.findViewById(R.id.alarm_snooze_interval);
			snoozeIntervalText.setTextColor(textColor);

			snoozeIntervalText.setText(
					getString(R.string.minutes, String.valueOf(mAlarmSettings.snoozeInterval/DateUtils.MINUTE_IN_MILLIS)));

			CircleButtonsLayout circleIconsLayout = (CircleButtonsLayout) contentView.findViewById(R.id.alarm_circle);
			// When the layout has no alarm_label view, zeros are passed for the last two ids;
			// otherwise the label and title ids are registered as well.
			if (contentView.findViewById(R.id.alarm_label) == null) {
				circleIconsLayout.setCircleTimerViewIds(R.id.alarm_time,
						R.id.alarm_left_button, R.id.alarm_right_button,
						R.id.alarm_snooze_interval, R.dimen.plusone_reset_button_padding,
						R.dimen.share_button_padding, 0, 0);
			} else {
				circleIconsLayout.setCircleTimerViewIds(R.id.alarm_time,
						R.id.alarm_left_button, R.id.alarm_right_button,
						R.id.alarm_snooze_interval, R.dimen.plusone_reset_button_padding,
						R.dimen.share_button_padding, R.id.alarm_label, R.id.alert_title);
			}
	
			// The snooze text acts as a virtual button that snoozes with the plain interval, and
			// the interval text is registered with it.
			TextTimerView snoozeText = (TextTimerView) contentView.findViewById(R.id.alarm_snooze);
			snoozeText.setTextColor(textColor);
			snoozeText.setVirtualButtonEnabled(true);
			snoozeText.registerStopTextView(snoozeIntervalText);
			snoozeText.registerVirtualButtonAction(new Runnable() {
				@Override
				public void run() {
					snooze(0);
				}
			});
		}

		View stopBackground = contentView.findViewById(R.id.stop_layout);
		stopBackground.setBackgroundResource(circleTimerFactory.getSlideBarBackspaceResId());
		final ImageButton stopImageButton = (ImageButton) stopBackground.findViewById(R.id.stop_button);
		stopImageButton.setBackgroundResource(circleTimerFactory.getSlideBarStopButtonResId());
		
		// Slide the stop button to the right end to dismiss the alarm.
		stopImageButton.setOnTouchListener(new View.OnTouchListener() {
			// Drag state kept across events: ACTION_DOWN records the starting raw X and margin and
			// computes the bounds from the bar's width at that moment.
			private float downX;
			private int downLeftMargin;
			private int maxMarginX;
			private int stopMarginX;
			// Once set, isStop swallows every later touch, so dismiss is reached only once.
			private boolean isStop = false;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isStop) return true;
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downX = event.getRawX();
					downLeftMargin = layoutParams.leftMargin;
					// maxMarginX is the farthest margin that keeps the button inside the bar, and
					// the stop zone begins one button width before it. Example: a 600 px bar with
					// a 100 px button gives a maximum of 500 and a stop threshold of 400.
					maxMarginX = ((FrameLayout) v.getParent()).getWidth() - v.getWidth();
					stopMarginX = ((FrameLayout) v.getParent()).getWidth() - 2 * v.getWidth();
					// If the bar is narrower than two button widths, stopMarginX is zero or
					// negative, so a single touch starts the dismiss at once.
					isStop = layoutParams.leftMargin >= stopMarginX;
					if (isStop) {
						stopImageButton.setBackgroundResource(circleTimerFactory.getSlideBarStopButtonResId());
						closeAnimation(v, layoutParams);
					} else {
						stopImageButton.setBackgroundResource(circleTimerFactory.getSlideBarStopButtonPressedResId());
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// The zone is checked against the margin from the previous move, so entry is
					// detected on the event after the button crosses the threshold.
					isStop = layoutParams.leftMargin >= stopMarginX;
					if (isStop) {
						stopImageButton.setBackgroundResource(circleTimerFactory.getSlideBarStopButtonResId());
						closeAnimation(v, layoutParams);
						return true;
					}
					// The new margin is the starting margin plus the finger's travel, clamped to
					// 0..maxMarginX. Example: starting at 0 with a maximum of 500, a move of 450
					// gives 450, 700 gives 500, and -30 gives 0.
					int margin = downLeftMargin + (int) (event.getRawX() - downX);
					layoutParams.leftMargin = margin > 0 ? (margin <= maxMarginX ? margin : maxMarginX) : 0;
					layoutParams.topMargin = 0;
					// layout() moves the view immediately instead of waiting for a layout pass,
					// and the updated params are what the next event reads.
					v.layout(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + v.getWidth(), layoutParams.topMargin + v.getHeight());
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					stopImageButton.setBackgroundResource(circleTimerFactory.getSlideBarStopButtonResId());
					layoutParams.leftMargin = 0;
					layoutParams.topMargin = 0;
					v.layout(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.leftMargin + v.getWidth(), layoutParams.topMargin + v.getHeight());
					return true;
				}
				return false;
			}
			
			private void closeAnimation(View v, ViewGroup.MarginLayoutParams layoutParams) {
				// The button slides the remaining distance to maxMarginX over 200 ms and then
				// dismisses; fillAfter keeps it drawn at the end. If nothing remains to slide,
				// dismiss is called at once.
				if (maxMarginX - layoutParams.leftMargin > 0) {
					TranslateAnimation animation = 
							new TranslateAnimation(0, maxMarginX - layoutParams.leftMargin, 0, 0);
					animation.setDuration(200);
					animation.setFillAfter(true);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {
							dismiss();
						}
					});
					v.startAnimation(animation);
				} else {
					dismiss();
				}
			}
		});

	}
	
	/**
	 * Both title views get the label because which one stays visible depends on canSnooze; the
	 * label also becomes the activity title.
	 */
	private void updateTitle(int textColor) {
		String label = mInstance.getLabelOrDefault(this);
		TextView titleText = (TextView) findViewById(R.id.alert_title);
		titleText.setTextColor(textColor);
		titleText.setText(label);
		
		titleText = (TextView) findViewById(R.id.alert_title_no_snooze);
		titleText.setTextColor(textColor);
		titleText.setText(label);
		
		super.setTitle(label);
	}
}
