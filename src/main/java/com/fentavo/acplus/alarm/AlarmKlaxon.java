/*
 * Plays an alarm as a media ringtone or as spoken text-to-speech, and vibrates the device
 * according to the alarm's AlarmSettings. start() first calls stop(), adjusts the settings to the
 * ringer mode, raises the stream volume, then picks the speech path or the MediaPlayer path; the
 * speech path falls back to the MediaPlayer when speech can't start and after speaking finishes.
 * Player volume follows a logarithmic curve, and crescendo steps are scheduled once a second
 * through mHandler. mute() and replay() only flip mIsMute and post a message that reapplies the
 * volume. stop() releases the player and speech and restores the system volume and stream
 * settings.
 */
package com.fentavo.acplus.alarm;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.DocumentsContract;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.FileUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.SystemVolumeUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.widget.AlarmRingtonePreference;

import java.io.IOException;

/**
 * Manages playing ringtone and vibrating the device.
 */
public class AlarmKlaxon {

	/**
	 * Ringtone value that selects speech instead of media playback.
	 */
	public static final int RINGTONE_TTS = 99;

	private Context mContext;

	private boolean mIsStarted;
	private boolean mIsInCall;

	private Vibrator mVibrator;
	/**
	 * Vibrator patterns alternate wait and vibrate times in ms, so this one waits 500 and vibrates
	 * 500, repeating from index 0 until cancelled.
	 */
	private static final long[] sVibratePattern = new long[] { 500, 500 };
	private static final long[] mVibratePattern = new long[] { 1000, 200 };
	private static final long[] wVibratePattern = new long[] { 50, 2000 };// Strong

	private AudioManager mAudioManager;
	/**
	 * Written by mute() and replay() and read by setMediaPlayerVolume() when the handler runs.
	 */
	private volatile boolean mIsMute;
	private MediaPlayer mMediaPlayer;
	private AlarmTTS mAlarmTTS;
	private boolean mIsRestoreStreamSettiing;
	/**
	 * -1 means the stream volume was not changed, so stop() has nothing to restore.
	 */
	private int mOldVolume;

	/**
	 * mCurVolume is the crescendo position on a 0 to 100 scale, mCurVolumeOffset is added once per
	 * step, and mVolume keeps the last computed player volume so a message can reapply it after
	 * muting.
	 */
	private double mCurVolume;
	private double mMaxVolume;
	private double mCurVolumeOffset;
	private float mVolume;

	private final static double START_VOLUME = 1;
	private final static double MAX_VOLUME = 100;

	private static final int VOLUME = 5100;
	private static final int MUTE = 5200;
	private static final int REPLAY = 5300;

	public AlarmKlaxon(Context context) {

		mContext = context;

		mIsStarted = false;
		mIsMute = false;
		mMediaPlayer = null;
		mAlarmTTS = null;
		mIsRestoreStreamSettiing = false;
		mOldVolume = -1;

		mCurVolume = START_VOLUME;
		mMaxVolume = MAX_VOLUME;

		mCurVolumeOffset = 2.0;
		mVolume = 1;

		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// A device without a vibrator keeps null here, so every vibrate and cancel call is
		// skipped.
		if (!mVibrator.hasVibrator())
			mVibrator = null;

		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void mute() {

		mIsMute = true;

		if (mMediaPlayer != null) {

			// The volume change is posted so it runs on the handler's thread, not the caller's.
			mHandler.sendMessage(mHandler.obtainMessage(MUTE));

		} else if (mAlarmTTS != null) {

			mAlarmTTS.setMute(mIsMute);
		}
	}

	public void replay() {

		mIsMute = false;

		if (mMediaPlayer != null) {

			mHandler.sendMessage(mHandler.obtainMessage(REPLAY));

		} else if (mAlarmTTS != null) {

			mAlarmTTS.setMute(mIsMute);
		}
	}

	public void stop() {

		// Teardown only happens after a successful start, but the volume and stream restore below
		// runs on every call.
		if (mIsStarted) {

			mIsStarted = false;
			mIsInCall = false;
			mIsMute = false;

			// Stop audio
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

			if (mAlarmTTS != null) {

				mAlarmTTS.shutdown();
				mAlarmTTS = null;
			}

			// Stop vibrator
			if (mVibrator != null)
				mVibrator.cancel();
		}

		if (mOldVolume != -1) {
			SystemVolumeUtils.restoreStreamVolume(mAudioManager);
			mOldVolume = -1;
		}

		if (mIsRestoreStreamSettiing) {
			mIsRestoreStreamSettiing = false;
			SystemVolumeUtils.restroeStreamAffected(mContext);
		}

		// Drops any pending crescendo step so the volume stops changing after the alarm ends.
		mHandler.removeMessages(VOLUME);
	}

	public void start(final AlarmInstance instance, boolean isInCall) {

		final AlarmSettings settings = AlarmSettings.getAvailableAlarmSettings(mContext.getContentResolver(),
				instance.alarmId, instance.id);

		// Returns before stop(), so an alarm that is already sounding keeps going.
		if (settings == null) {
			return;
		}

		stop();

		mIsInCall = isInCall;
		mIsMute = false;

		final int ringerMode = mAudioManager.getRingerMode();

		// Without manner mode, a silent or vibrate ringer forces volume 0. With manner mode, the
		// stream change is recorded so stop() can revert it.
		if (!settings.isManner()) {

			if (ringerMode != AudioManager.RINGER_MODE_NORMAL)
				settings.volume = 0;

		} else if (ringerMode != AudioManager.RINGER_MODE_NORMAL && settings.volume > 0) {

			mIsRestoreStreamSettiing = SystemVolumeUtils.changeStreamAffected(mContext);
		}

		// Ringtone 0 means no sound at all, only the vibration below.
		if (settings.ringtone != 0) {

			if (settings.volume > 0)
				mOldVolume = SystemVolumeUtils.changeStreamVolumeToBase(mContext, mAudioManager);

			if (settings.ringtone == RINGTONE_TTS) {
				startAlarmByTTS(instance, settings);

			} else {
				startAlarmByMediaPlayer(instance, settings);
			}
		}

		// Repeat index 0 loops the pattern until stop() or a later start() cancels it.
		if (settings.isVibrate() && mVibrator != null) {
			switch (settings.vibratorStrength) {
			case 1: // Middle
				mVibrator.vibrate(mVibratePattern, 0);
				break;
			case 2: // Strong
				mVibrator.vibrate(wVibratePattern, 0);
				break;
			case 0: // Weak
			default:
				mVibrator.vibrate(sVibratePattern, 0);
				break;
			}

		} else if (mVibrator != null)
			mVibrator.cancel();

		mIsStarted = true;
	}

	/**
	 * Starts playback of the alert so that it can be toggled.
	 */
	private void startAlarmByTTS(final AlarmInstance instance, final AlarmSettings settings) {

		mAlarmTTS = new AlarmTTS(mContext, new Runnable() {

			@Override
			public void run() {

				// The && binds first, so the player is used if speech failed to initialise, or if
				// the time is to be spoken and the language check fails.
				if (!mAlarmTTS.isInitSuccess() || settings.isTTSTime() && !mAlarmTTS.isLanguageInstalled(25)) {

					startAlarmByMediaPlayer(instance, settings);

				} else {

					// The completion runnable starts the ringtone once speaking ends.
					mAlarmTTS.speak(instance, settings, new Runnable() {

						@Override
						public void run() {

							startAlarmByMediaPlayer(instance, settings);
						}
					});
				}
			}

		}, new Runnable() {

			@Override
			public void run() {

				AlarmStateMgr.setAutoSilentState(mContext, instance, settings, true);
			}
		});
	}

	/**
	 * Starts playback of the alert so that it can be toggled.
	 */
	private void startAlarmByMediaPlayer(final AlarmInstance instance, final AlarmSettings settings) {

		Uri alert;

		// A speech alarm that falls back here, or one with an empty ringtone value, plays the
		// system default alarm sound.
		if (settings.ringtone == RINGTONE_TTS || settings.ringtoneVal == null || settings.ringtoneVal.length() == 0) {
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

		} else {
			alert = Uri.parse(settings.ringtoneVal);
		}

		// If not set, try the system default
		if (AlarmRingtonePreference.NO_RINGTONE_URI.equals(alert)) {

			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		}

		mMediaPlayer = new MediaPlayer();

		// Returning true marks the error as handled, so MediaPlayer does not also call the
		// completion listener.
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				Log.e("Error occurred while playing audio. Stopping AlarmKlaxon.");

				stop();
				return true;
			}
		});

		try {

			// On KitKat and later, a ringtone of type 10 given as a document URI is turned into a
			// file path when possible; otherwise the URI itself is used.
			if (Utils.isKitKatOrLater() && settings.ringtone == 10
					&& DocumentsContract.isDocumentUri(mContext, alert)) {

				String path = FileUtils.getPath(mContext, alert);

				if (path != null) {
					mMediaPlayer.setDataSource(path);

				} else
					mMediaPlayer.setDataSource(mContext, alert);

			} else {

				mMediaPlayer.setDataSource(mContext, alert);
			}

			startAlarmImpl(instance, settings);

		} catch (Exception ex) {
			Log.v("Using the fallback ringtone");
			try {
				mMediaPlayer.reset();
				setDataSourceFromResource(mMediaPlayer, R.raw.fallbackring);

				startAlarmImpl(instance, settings);

			} catch (Exception e) {
				Log.e("Failed to play fallback ringtone", e);
			}
		}
	}

	private void startAlarmImpl(final AlarmInstance instance, final AlarmSettings settings) throws IllegalStateException, IOException {

		// Caps the target at 100, the top of the volume scale.
		mMaxVolume = settings.volume < 100 ? settings.volume : MAX_VOLUME;

		if (settings.volume == 0) {
			mVolume = 0;
			setMediaPlayerVolume(mVolume);

		} else if (settings.isCrescendo() || mIsInCall) {

			// Raise the volume step by step up to the maximum
			mCurVolume = START_VOLUME;

			// Example: volume 80 with maxVolumeTime 20000 gives 80 / 20 = 4 added each second.
			mCurVolumeOffset = mMaxVolume / (settings.maxVolumeTime / 1000L);

			adjustAlarmVolume();

		} else if (settings.volume < 100) {

			// Logarithmic curve: volume 90 gives 1 - ln10/ln100 = 0.5, and volume 50 gives about
			// 0.15.
			mVolume = (float) (1 - Math.log(100 - settings.volume) / Math.log(100));

			setMediaPlayerVolume(mVolume);

		} else {

			// Full volume needs no setVolume call, but mVolume is kept at 1 so mute and replay
			// restore it.
			mVolume = 1;
		}

		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

		// With an auto-silent time the sound loops; otherwise it plays once and then marks the
		// alarm auto-silent.
		if (settings.autoSilentTime > 0L) {

			mMediaPlayer.setLooping(true);
			mMediaPlayer.setOnCompletionListener(null);

		} else {

			mMediaPlayer.setLooping(false);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					AlarmStateMgr.setAutoSilentState(mContext, instance, settings, true);
				}
			});
		}

		// prepare() is synchronous and must finish before start().
		mMediaPlayer.prepare();
		mMediaPlayer.start();
	}

	private void setDataSourceFromResource(MediaPlayer player, int resid) throws IOException {

		AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resid);

		if (afd != null) {

			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// The descriptor is closed once the player has been given its file descriptor, offset
			// and length.
			afd.close();
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {

			if (message.what == VOLUME) {

				adjustAlarmVolume();

			} else if ((message.what == MUTE || message.what == REPLAY) && mMediaPlayer != null) {

				// The same call serves both messages because setMediaPlayerVolume() checks mIsMute
				// itself.
				setMediaPlayerVolume(mVolume);
			}
		}
	};

	private void adjustAlarmVolume() {

		try {

			// Example: the first step at 1 gives 1 - ln99/ln100, about 0.002. With max 100 and
			// offset 4 the steps run 1, 5, ... 97, then 101 ends the loop.
			mVolume = (float) (1 - Math.log(100 - mCurVolume) / Math.log(100));

			setMediaPlayerVolume(mVolume);

			mCurVolume += mCurVolumeOffset;

			if (mCurVolume <= mMaxVolume) {

				mHandler.sendMessageDelayed(mHandler.obtainMessage(VOLUME), 1000L);
			}

		} catch (Exception e) {
		}
	}

	private void setMediaPlayerVolume(float log) {

		if (mIsMute) {

			// Muting leaves mVolume unchanged, so replay can restore the level it had before.
			mMediaPlayer.setVolume(0, 0);

		} else {

			mMediaPlayer.setVolume(log, log);
		}
	}
}
