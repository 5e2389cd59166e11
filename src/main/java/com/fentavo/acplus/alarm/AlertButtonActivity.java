/*
 * Button-style alarm alert. updateLayout inflates a full-screen layout on each build, including
 * rebuilds after configuration changes. updateButtonView then colors the layout from the current
 * theme, fills in the title and clock, and wires the snooze, offset and stop buttons to the base
 * class snooze and dismiss. When canSnooze is false, the whole snooze area is hidden and only the
 * stop button remains.
 */
package com.fentavo.acplus.alarm;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.CircleTimerTheme;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.widget.TextClock;

public class AlertButtonActivity extends AlertBaseActivity {
	@Override
	protected void updateLayout(Bundle savedInstanceState) {
		View contentView = LayoutInflater.from(this).inflate(R.layout.alarm_alert_button, null);
		// Low-profile and fullscreen flags dim the system bars and hide the status bar while the
		// alert is shown.
		contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);
		setContentView(contentView);
		
		updateButtonView(contentView);
	}
	
	protected void updateButtonView(View contentView) {
		Resources resources = getResources();
		ThemeFactory themeFactory = ThemeUtils.getCurrentThemeFactory(this);
		contentView.setBackgroundColor(resources.getColor(themeFactory.getActivityTheme().
										getFullScreenBackgroundColorId()));
		
		CircleTimerTheme circleTimerFactory = themeFactory.getCircleTimerTheme();
		int textColor = resources.getColor(circleTimerFactory.getCircleTimerColor());
		// The title uses the thinner timer color, while the clock and buttons use the main timer
		// color.
		updateTitle(resources.getColor(circleTimerFactory.getCircleTimerThinColor()));
		
		TextClock timeClock = ((TextClock) findViewById(R.id.digital_clock));
		timeClock.setTextColor(textColor);
		// For alarm type 2, the clock stops ticking and shows the alarm's own hour and minute
		// instead of the current time.
		if (mInstance.alarmType == 2) {
			timeClock.setAlive(false);
			timeClock.setTime(mInstance.hour, mInstance.minutes);
		}

		Button snoozeMinus = (Button) contentView.findViewById(R.id.snooze_minus_button);
		Button snoozePlus = (Button) contentView.findViewById(R.id.snooze_plus_button);
		if (!canSnooze()) {
			View snoozeLayout = contentView.findViewById(R.id.alarm_snooze_layout);
			snoozeLayout.setVisibility(View.GONE);
		} else {
			// A zero offset removes both adjust buttons. Otherwise each button shifts the snooze
			// by the offset in whole minutes: an offset of 300000 ms shows -5 and +5, and passes
			// -5 or 5 to snooze.
			if (mAlarmSettings.snoozeOffset == 0) {
				snoozeMinus.setVisibility(View.GONE);
				snoozePlus.setVisibility(View.GONE);
			} else {
				snoozeMinus.setBackground(resources.getDrawable(themeFactory.getActivityTheme().getResTheme().
									getRectSolidButtonBackgroundResId()));
				snoozePlus.setBackground(resources.getDrawable(themeFactory.getActivityTheme().getResTheme().
									getRectSolidButtonBackgroundResId()));
				final int offsetMinute = (int) (mAlarmSettings.snoozeOffset / DateUtils.MINUTE_IN_MILLIS);
				snoozeMinus.setText("-" + offsetMinute);
				snoozePlus.setText("+" + offsetMinute);
				// The minus button is removed when the offset is at least the interval, so a
				// shortened snooze never reaches zero or less. Example: a 10-minute offset with a
				// 10-minute interval hides it.
				if (mAlarmSettings.snoozeOffset >= mAlarmSettings.snoozeInterval) {
					snoozeMinus.setVisibility(View.GONE);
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
			Button snoozeButton = (Button) contentView.findViewById(R.id.alarm_snooze);
			snoozeButton.setTextColor(textColor);
			snoozeButton.setBackground(resources.getDrawable(themeFactory.getActivityTheme().getResTheme().
									getRectButtonBackgroundResId()));
			
			TextView snoozeIntervalText = (TextView) contentView.findViewById(R.id.alarm_snooze_interval);
			snoozeIntervalText.setTextColor(textColor);
			// The interval is stored in milliseconds and shown in whole minutes. Integer division
			// truncates, so 90000 ms displays as 1.
			snoozeIntervalText.setText(
					getString(R.string.minutes, String.valueOf(mAlarmSettings.snoozeInterval/DateUtils.MINUTE_IN_MILLIS)));
			// For alert type 2, the snooze area is given weight 3 inside its LinearLayout parent
			// and keeps its width and height.
			if (mAlarmSettings.alertType == 2) {
				FrameLayout layout = (FrameLayout) contentView.findViewById(R.id.alarm_snooze_layout);
				ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
				layout.setLayoutParams(new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height, 3f));
			}
			snoozeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					snooze(0);
				}
			});
		}
		Button stopButton = (Button) contentView.findViewById(R.id.alarm_stop);
		stopButton.setTextColor(textColor);
		stopButton.setBackground(resources.getDrawable(themeFactory.getActivityTheme().getResTheme().
									getRectButtonBackgroundResId()));
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressStopButton();
			}

		});
	}

	/**
	 * Subclasses can override this to change what the stop button does; here it simply dismisses.
	 */
	protected void pressStopButton() {
		dismiss();
	}
	
	private void updateTitle(int textColor) {
		String label = mInstance.getLabelOrDefault(this);
		TextView titleText = (TextView) findViewById(R.id.alert_title);
		titleText.setTextColor(textColor);
		titleText.setText(label);
		
		// The label also becomes the activity title.
		super.setTitle(label);
	}
}
