/*
 * Full-screen alarm alert shared by the alert screens. onCreate looks up the alarm instance named
 * by the intent's data URI, along with its settings, and finishes at once if no instance is found.
 * It then reads the side-button, shake and ad behaviors from preferences and sets window flags so
 * the screen shows over the lock screen. Next it has the subclass build its views through
 * updateLayout and registers for the snooze, dismiss and done broadcasts. Snooze and dismiss
 * requests from buttons, keys, shakes, ad clicks and broadcasts all end in AlarmStateMgr calls;
 * the done broadcast only finishes the screen. onDestroy releases the receiver, shake detector and
 * ad view.
 */
package com.fentavo.acplus.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.fentavo.acplus.GeneralPreferences;
import com.fentavo.acplus.R;
import com.fentavo.acplus.VersionUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.ShakeDetector;
import com.fentavo.acplus.utils.Utils;

public abstract class AlertBaseActivity extends Activity {
	public static final String ALARM_SNOOZE_ACTION = "com.fentavo.acplus.ALARM_SNOOZE";
	public static final String ALARM_DISMISS_ACTION = "com.fentavo.acplus.ALARM_DISMISS";

	protected AlarmInstance mInstance;
	protected AlarmSettings mAlarmSettings;
	private LinearLayout mADLayout;
	private AdView mADView;
	private int mShakeBehavior;
	private int mSideButtonBehavior;
	private int mADBehavior;
	private ShakeDetector mShakeDetector;

	/**
	 * Snoozing is refused for alarm type 1, when the maximum snooze count is 0, or once a positive
	 * maximum is reached; a negative maximum never blocks. Example: with a maximum of 3, a
	 * snoozeCount of 2 returns true and a snoozeCount of 3 returns false.
	 */
	protected boolean canSnooze() {
		if (mInstance.alarmType == 1 || 
				mAlarmSettings.maxSnoozeCount == 0 || 
				(mAlarmSettings.maxSnoozeCount > 0 && mInstance.snoozeCount >= mAlarmSettings.maxSnoozeCount )) {
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the plain interval (offset 0) when snoozing is allowed. Otherwise it dismisses only if
	 * dismissAlways is true; with false, a refused snooze does nothing.
	 */
	protected void snoozeWithCheckCount(boolean dismissAlways) {
		if (canSnooze()) {
			snooze(0);
		} else if (dismissAlways){
			dismiss();
		}
	}
	
	/**
	 * minute is an offset in minutes handed to AlarmStateMgr. Subclass buttons pass plus or minus
	 * the configured snooze offset, and every other path passes 0.
	 */
	protected void snooze(int minute) {
		AlarmStateMgr.setSnoozeState(this, mInstance, minute);
	}
	
	protected void dismiss() {
		AlarmStateMgr.setDismissState(this, mInstance, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If no instance is found, the activity finishes before any other field is set. onDestroy
		// still runs after this, which is why it tolerates unregistering a receiver that was never
		// registered.
		long instanceId = AlarmInstance.getId(getIntent().getData());
		mInstance = AlarmInstance.getInstance(getContentResolver(), instanceId);
		if (mInstance == null) {
			finish();
			return;
		}
		mAlarmSettings = AlarmSettings.getAvailableAlarmSettings(getContentResolver(), mInstance.alarmId, mInstance.id);
		
		SharedPreferences prefs = AlarmPreferences.getSharedPreferences(this);
		mADBehavior = AlarmPreferences.getADBehavior(prefs);
		// When a subclass turns off other dismiss ways, side keys and shakes do nothing. Any
		// non-zero ad behavior is also forced to 1, so an ad click can only snooze and never
		// dismiss.
		if (supportOtherDismiss()) {
			mSideButtonBehavior = AlarmPreferences.getSideButttonBehavior(prefs);
			mShakeBehavior = AlarmPreferences.getShakeBehavior(prefs);
		} else {
			mSideButtonBehavior = 0;
			mShakeBehavior = 0;
			if(mADBehavior != 0) {
				mADBehavior = 1;
			}
		}
		
		// Show over the lock screen, turn the screen on and keep it on.
		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		// Orientation is locked without the sensor unless both the subclass and the config
		// resource allow rotating.
		if (!supportRotateView() || !getResources().getBoolean(R.bool.config_rotateAlarmAlert)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}

		// The subclass must set its content view first, because the ad container is looked up in
		// whatever layout updateLayout installed.
		updateLayout(savedInstanceState);
		
		mADLayout = (LinearLayout) findViewById(R.id.layout_ad);
		if (mADLayout != null) {
			if (VersionUtils.getAppFeatures(this).isShowAD()) {
				mADView = Utils.getAlertAdView(this, mADLayout, mAdListener);
			} else {
				mADLayout.setVisibility(View.GONE);
			}
		}
		
		// Any part of the app can snooze, dismiss or close this screen by sending one of these
		// broadcasts.
		IntentFilter filter = new IntentFilter("com.fentavo.acplus.ALARM_DONE");
		filter.addAction(ALARM_SNOOZE_ACTION);
		filter.addAction(ALARM_DISMISS_ACTION);
		registerReceiver(mReceiver, filter);

		// The detector is armed only for a positive behavior. It runs until the first shake or
		// until onDestroy.
		if (mShakeBehavior > 0) {
			mShakeDetector = new ShakeDetector(this);
			mShakeDetector.setSensitivity(GeneralPreferences.getShakeSensitivity(this));
			mShakeDetector.start(mShakeListener);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Each configuration change rebuilds the whole layout with a null bundle. The old ad view
		// is destroyed first, and a new one is attached to the freshly inflated container.
		destoryADView();
		updateLayout(null);
		mADLayout = (LinearLayout) findViewById(R.id.layout_ad);
		if (mADLayout != null) {
			if (VersionUtils.getAppFeatures(this).isShowAD()) {
				mADView = Utils.getAlertAdView(this, mADLayout, mAdListener);
			} else {
				mADLayout.setVisibility(View.GONE);
			}
		}
	}

	protected abstract void updateLayout(Bundle savedInstanceState);

	private AdListener mAdListener = new AdListener() {
		@Override
		public void onAdLeftApplication() {
			// Runs when an ad click leaves the app; the ad behavior then picks snooze, dismiss or
			// nothing.
			checkFinishAndDone(mADBehavior);
		}
	};
	
	private ShakeDetector.ShakeListener mShakeListener = new ShakeDetector.ShakeListener() {
		@Override
		public void onShake() {
			// The detector is stopped and cleared on the first shake, so a burst of shake events
			// triggers at most one action and later callbacks are dropped. If that single snooze
			// is refused, shaking stays off for the rest of this screen.
			if (mShakeDetector == null) return;
			mShakeDetector.stop();
			mShakeDetector = null;
			switch(mShakeBehavior) {
			case 1:
				snoozeWithCheckCount(false);
				break;
			case 2:
				dismiss();
				break;
			default:
				break;
			}
		}
	};

	// Behavior values: 1 snoozes, 2 dismisses, anything else does nothing.
	private void checkFinishAndDone(int behavior) {
		switch(behavior) {
		case 1:
			snoozeWithCheckCount(false);
			break;
		case 2:
			dismiss();
			break;
		default:
			return;
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// mADView is non-null only when ads are enabled and the layout had a layout_ad container.
		if (mADView != null) mADView.resume();
	}

	@Override
	protected void onPause(){
		if (mADView != null) mADView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mShakeDetector != null) {
			mShakeDetector.stop();
			mShakeDetector = null;
		}
		destoryADView();
		// Throws IllegalArgumentException when onCreate finished early before registering, so the
		// exception is ignored.
		try {
			unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		
		super.onDestroy();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Do this in dispatch to intercept a few of the system keys.
		Log.v("Alert activity - dispatchKeyEvent - " + event.getKeyCode());
		switch (event.getKeyCode()) {
		// Volume, power, camera and focus keys act per the side button setting
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
		case KeyEvent.KEYCODE_POWER:
		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_FOCUS:
			// Only the key release acts, so one press triggers once. Both down and up events
			// return true, which keeps these keys from the superclass dispatch.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch(mSideButtonBehavior) {
				case 1:
					snoozeWithCheckCount(false);
					break;
				case 2:
					dismiss();
					break;
				default:
					break;
				}
			}
			return true;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Failures while destroying are ignored and the reference is cleared, so a second call does
	 * nothing.
	 */
	private void destoryADView() {
		if (mADView != null) {
			try {
				mADView.destroy();
			} catch(Exception e){}
			mADView = null;
		}

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A broadcast snooze always uses the plain interval and does not check canSnooze or
			// the snooze count.
			if (action.equals(ALARM_SNOOZE_ACTION)) {
				snooze(0);
			} else if (action.equals(ALARM_DISMISS_ACTION)) {
				dismiss();
			} else if (action.equals("com.fentavo.acplus.ALARM_DONE")) {
				finish();
			} else {
				Log.i("Unknown broadcast in alert activity: " + action);
			}
		}
	};
	
	/** Do NOT handle the  Back button. */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Subclasses return false to turn off side-button and shake actions and to limit ad clicks to
	 * snoozing.
	 */
	protected boolean supportOtherDismiss() {
		return true;
	}

	protected boolean supportRotateView() {
		return true;
	}
}
