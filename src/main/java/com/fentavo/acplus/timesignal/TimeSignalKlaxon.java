/*
 * Plays a time signal as a built-in sound repeated a set number of times, a user-chosen audio URI,
 * or a TTS announcement, then optionally a closing sound, and finally reports completion. start()
 * always calls stop() first, then prepares players in play()/startTimeSignal() and posts the first
 * PLAY message. The handler chains PLAY messages until mCurrentCount passes mPlayCount, then posts
 * STOPPLAY, which plays the closing sound whose completion posts STOP. mMediaPlayer,
 * mStopMediaPlayer and the counters are shared between these callbacks. In non-preview correction
 * mode the delays are computed backwards from the signal time, so the last play ends on it.
 */
package com.fentavo.acplus.timesignal;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.util.SparseIntArray;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.FileUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.SystemVolumeUtils;
import com.fentavo.acplus.utils.Utils;

import java.io.IOException;

public class TimeSignalKlaxon {
	/**
	 * Sentinel ringtone ids: 98 selects a user audio URI in ringtoneVal, and 99 selects
	 * text-to-speech instead of a raw resource.
	 */
	public static final int RINGTONE_MUSIC = 98;
	public static final int RINGTONE_TTS = 99;
	// Playing time of each built-in ringtone in milliseconds
	private static final SparseIntArray RINGTONE_TIME_MAP = new SparseIntArray();
	/**
	 * Maps a ringtone id to its raw resource; ids not present fall back to ts_beepbeep_252 in
	 * getResourceId.
	 */
	private static final SparseIntArray RINGTONE_MAP;
	/**
	 * Closing sounds exist only for ringtones 0 and 1; other ringtones go straight from STOPPLAY
	 * to STOP.
	 */
	private static final SparseIntArray STOP_RINGTONE_MAP;

	/**
	 * Repeat period used when the user interval is zero or unset; ids not listed default to 1000
	 * ms.
	 */
	private static final SparseIntArray RINGTONE_INTERVAL_MAP;
	static {
		RINGTONE_TIME_MAP.put(0, 501);
		RINGTONE_TIME_MAP.put(1, 614);
		RINGTONE_TIME_MAP.put(2, 155);
		RINGTONE_TIME_MAP.put(3, 252);
		RINGTONE_TIME_MAP.put(4, 1985);
		RINGTONE_TIME_MAP.put(5, 628);
		RINGTONE_TIME_MAP.put(52, 1682);
		RINGTONE_TIME_MAP.put(54, 2579);
		RINGTONE_TIME_MAP.put(56, 2206);
		RINGTONE_TIME_MAP.put(58, 693);
		RINGTONE_TIME_MAP.put(60, 457);
		RINGTONE_TIME_MAP.put(62, 767);
		RINGTONE_TIME_MAP.put(64, 879);
		RINGTONE_TIME_MAP.put(66, 1333);
		RINGTONE_TIME_MAP.put(68, 380);
	}

	/**
	 * Handler message codes; disableHandlingMessage removes all three, so pending steps die on
	 * stop().
	 */
	private static final int PLAY = 11000;
	private static final int STOP = 12000;
	private static final int STOPPLAY = 13000;

	static {
		RINGTONE_MAP = new SparseIntArray();
		RINGTONE_MAP.put(0, R.raw.ts_sound1_501);
		RINGTONE_MAP.put(1, R.raw.ts_sound2_614);
		RINGTONE_MAP.put(2, R.raw.ts_beep_155);
		RINGTONE_MAP.put(3, R.raw.ts_beepbeep_252);
		RINGTONE_MAP.put(4, R.raw.ts_wall_clock_1985);
		RINGTONE_MAP.put(5, R.raw.ts_cuckoo_clock_628);

		RINGTONE_MAP.put(52, R.raw.ts_cat_1682);
		RINGTONE_MAP.put(54, R.raw.ts_cattle_2579);
		RINGTONE_MAP.put(56, R.raw.ts_cock_2206);
		RINGTONE_MAP.put(58, R.raw.ts_crow_693);
		RINGTONE_MAP.put(60, R.raw.ts_dog_457);
		RINGTONE_MAP.put(62, R.raw.ts_frog_767);
		RINGTONE_MAP.put(64, R.raw.ts_hawk_879);
		RINGTONE_MAP.put(66, R.raw.ts_nightingale_1333);
		RINGTONE_MAP.put(68, R.raw.ts_sparrow_380);
		STOP_RINGTONE_MAP = new SparseIntArray();
		STOP_RINGTONE_MAP.put(0, R.raw.ts_sound1_end);
		STOP_RINGTONE_MAP.put(1, R.raw.ts_sound2_end);

		RINGTONE_INTERVAL_MAP = new SparseIntArray();
		RINGTONE_INTERVAL_MAP.put(4, 2000);// ts_wall_clock_1985
		RINGTONE_INTERVAL_MAP.put(52, 2100);// ts_cat_1682
		RINGTONE_INTERVAL_MAP.put(54, 3000);// ts_cattle_2579
		RINGTONE_INTERVAL_MAP.put(56, 2700);// ts_cock_2206
		RINGTONE_INTERVAL_MAP.put(62, 1300);// ts_frog_767
		RINGTONE_INTERVAL_MAP.put(64, 1300);// ts_hawk_879
		RINGTONE_INTERVAL_MAP.put(66, 1800);// ts_nightingale_1333
	}

	/**
	 * Returns the period between play starts in ms. Example: ringtone 4 with interval 0 gives
	 * 2000, and ringtone 0 with interval 0 gives the 1000 default. Ringtone 1 with interval 500
	 * gives 500 + 614 = 1114, so the gap follows the end of the sound. For music the user interval
	 * is used as is, because the next play waits for completion. TTS (99) has no length entry and
	 * falls back to the interval map.
	 */
	public static int getRingtoneInterval(TimeSignalInstance t) {
		int interval;
		if (t.interval <= 0) {
			interval = RINGTONE_INTERVAL_MAP.get(t.ringtone, 1 * 1000);
		} else {
			if (t.ringtone == RINGTONE_MUSIC) {
				interval = t.interval;
			} else {
				int l = RINGTONE_TIME_MAP.get(t.ringtone, -1);
				if (l < 0) {
					interval = RINGTONE_INTERVAL_MAP.get(t.ringtone, 1 * 1000);
				} else {
					interval = t.interval + l;
				}
			}
		}
		return interval;
	}

	/**
	 * mIsStarted gates player release in stop(); it is set at the end of start() even if playback
	 * failed.
	 */
	private Context mContext;
	private boolean mIsStarted;
	private MediaPlayer mMediaPlayer;
	private MediaPlayer mStopMediaPlayer;
	private Vibrator mVibrator;
	private AudioManager mAudioManager;
	private int mPlayVolume;
	private int mPlayCount;
	private boolean mIsTTS;
	private TimeSignalTTS mTimeSignalTTS;
	/**
	 * True only when changeStreamAffected was applied in start(), so stop() undoes it exactly
	 * once.
	 */
	private boolean mIsRestoreStreamSettiing;
	private boolean mIsPreview;

	public TimeSignalKlaxon(Context context, boolean isPreview) {
		mContext = context;
		mIsStarted = false;
		mMediaPlayer = null;
		mStopMediaPlayer = null;

		mIsRestoreStreamSettiing = false;

		// Get the vibrator and the audio manager
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// A null vibrator means no vibration hardware; startVibrator returns early on null.
		if (!mVibrator.hasVibrator()) {
			mVibrator = null;
		}
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

		mIsPreview = isPreview;
		// -1 marks that no stream volume change is pending restoration.
		mOldVolume = -1;
	}

	/**
	 * Players are released only if started, but volume and stream settings are restored and
	 * pending messages removed on every call. This makes stop() usable as a reset at the start of
	 * start().
	 */
	public void stop() {
		boolean stop = mIsStarted;
		if (stop) {
			mIsStarted = false;
			if (mStopMediaPlayer != null) {
				mStopMediaPlayer.stop();
				mStopMediaPlayer.release();
				mStopMediaPlayer = null;
			}
			if (mMediaPlayer != null) {
				// Stop audio playing
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			if (mTimeSignalTTS != null) {
				mTimeSignalTTS.shutdown();
				mTimeSignalTTS = null;
			}
			if (mVibrator != null) {
				mVibrator.cancel();
			}
		}

		if (mOldVolume != -1) {
			SystemVolumeUtils.restoreStreamVolume(mAudioManager);
			mOldVolume = -1;
		}

		if (mIsRestoreStreamSettiing) {
			mIsRestoreStreamSettiing = false;
			SystemVolumeUtils.restroeStreamAffected(mContext);
		}

		disableHandlingMessage();
	}

	/**
	 * Holds the return value of changeStreamVolumeToBase, or -1 when there is nothing to restore.
	 */
	private int mOldVolume;

	public void start(final TimeSignalInstance instance) {
		stop();

		// getRealReplay gives how many PLAY messages are sent before STOPPLAY.
		mPlayCount = instance.getRealReplay();
		mCurrentCount = 0;
		mIsTTS = (instance.ringtone == RINGTONE_TTS);
		mPlayVolume = instance.volume;
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Without manner mode, any non-normal ringer mode silences the signal (volume 0). With
		// manner mode, playback keeps its volume by changing the affected streams, which must be
		// restored later.
		if (!instance.isManner()) {
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				mPlayVolume = 0;
			}
		} else {
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && mPlayVolume > 0) {
				mIsRestoreStreamSettiing = SystemVolumeUtils.changeStreamAffected(mContext);
			}
		}

		try {
			if (mPlayVolume > 0) {
				mOldVolume = SystemVolumeUtils.changeStreamVolumeToBase(mContext, mAudioManager);
			}
			if (mIsTTS) {
				// The callback runs once TTS initialization finishes. If init failed, or the time
				// is spoken and isLanguageInstalled(25) is false, the built-in sound plays
				// instead. Otherwise speech completion posts STOP.
				mTimeSignalTTS = new TimeSignalTTS(mContext, new Runnable() {

					@Override
					public void run() {
						boolean isTTSFailed = !mTimeSignalTTS.isInitSuccess();
						if (instance.isTTSTime()) {
							isTTSFailed = isTTSFailed || !mTimeSignalTTS.isLanguageInstalled(25);
						}
						if (isTTSFailed) {
							try {
								play(instance);
							} catch (Exception e) {
								Log.e("Failed to play fallback ringtone", e);
								sendStopMessage(instance);
							}
						} else {
							mTimeSignalTTS.setTTSInfo(instance, instance.ringtoneVal, mPlayVolume);
							mTimeSignalTTS.speak(new Runnable() {

								@Override
								public void run() {
									sendStopMessage(instance);
								}
							});
						}
					}
				});
			} else {
				play(instance);
			}
		} catch (Exception e) {
			Log.e("Failed to play fallback ringtone", e);
			sendStopMessage(instance);
		}
		mIsStarted = true;
	}

	/**
	 * Builds the main player, and the closing player when the ringtone has one. The error
	 * listeners release the failing player and post STOP, so the PLAY handler sees a null player.
	 * If setting up the URI or resource throws, the player is reset and loaded with the built-in
	 * resource for the same id. For music (98) that is ts_beepbeep_252.
	 */
	private void play(final TimeSignalInstance instance) throws IOException {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("Error occurred while playing audio.");
				mp.stop();
				mp.release();
				mMediaPlayer = null;
				sendStopMessage(instance);
				return true;
			}
		});

		Integer stopResId = getStopResourceId(instance.ringtone);
		if (stopResId != null) {
			mStopMediaPlayer = new MediaPlayer();
			mStopMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("Error occurred while playing audio.");
					mp.stop();
					mp.release();
					mStopMediaPlayer = null;
					sendStopMessage(instance);
					return true;
				}
			});

			setDataSourceFromResource(mContext.getResources(), mStopMediaPlayer, stopResId);
		}

		try {
			if (instance.ringtone == RINGTONE_MUSIC) {
				// For music, each repeat is triggered by completion plus the delay, not by the
				// PLAY handler.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						sendTimesignalMessage(instance, false);
					}
				});

				Uri ringtoneUri = Uri.parse(instance.ringtoneVal);
				// Document URIs are resolved to a file path when possible; otherwise the URI is
				// passed to the player.
				if (Utils.isKitKatOrLater() && DocumentsContract.isDocumentUri(mContext, ringtoneUri)) {
					String path = FileUtils.getPath(mContext, ringtoneUri);
					if (path != null) {
						mMediaPlayer.setDataSource(path);
					} else {
						mMediaPlayer.setDataSource(mContext, ringtoneUri);
					}
				} else {
					mMediaPlayer.setDataSource(mContext, ringtoneUri);
				}
			} else {
				mMediaPlayer.setOnCompletionListener(null);
				int resId = getResourceId(instance.ringtone);
				setDataSourceFromResource(mContext.getResources(), mMediaPlayer, resId);
			}
			startTimeSignal(instance);
		} catch (Exception e) {
			try {
				mMediaPlayer.reset();
				int resId = getResourceId(instance.ringtone);
				// Must reset the media player to clear the error state.
				setDataSourceFromResource(mContext.getResources(), mMediaPlayer, resId);
				startTimeSignal(instance);
			} catch (Exception ex) {
				// Log the error and stop the time signal.
				Log.e("Failed to play default time signal ringtone", ex);
				sendStopMessage(instance);
			}
		}
	}

	private int mCurrentCount;

	/**
	 * Maps the 0..100 percentage to a logarithmic gain. Example: 90 gives 1 - log(10)/log(100) =
	 * 0.5, and 50 gives about 0.15. 100 is special-cased because log(0) is negative infinity.
	 */
	private void startTimeSignal(final TimeSignalInstance instance) throws IllegalStateException, IOException {
		float volume = 0.0f;
		if (mPlayVolume > 0) {
			if (mPlayVolume == 100) {
				volume = 1.0f;
			} else {
				volume = (float) (1 - (Math.log(100 - mPlayVolume) / Math.log(100)));
			}
		}

		if (mStopMediaPlayer != null) {
			mStopMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mStopMediaPlayer.setLooping(false);
			mStopMediaPlayer.setVolume(volume, volume);
			mStopMediaPlayer.prepare();
			// Completion of the closing sound is what ends the signal.
			mStopMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					sendStopMessage(instance);
				}
			});

		}

		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		mMediaPlayer.setLooping(false);
		mMediaPlayer.setVolume(volume, volume);
		mMediaPlayer.prepare();
		// immediate is true, so the first PLAY posts with no delay unless correction mode computes
		// a lead time.
		sendTimesignalMessage(instance, true);
	}

	private int getResourceId(int ringtone) {
		int resId = RINGTONE_MAP.get(ringtone, -1);
		if (resId == -1)
			resId = R.raw.ts_beepbeep_252;
		return resId;
	}

	private Integer getStopResourceId(int ringtone) {
		int resId = STOP_RINGTONE_MAP.get(ringtone, -1);
		if (resId == -1)
			return null;
		return resId;
	}

	/***** Setting the Time Signal's data source *****/

	/**
	 * Sets a raw resource as the data source of the given media player.
	 */
	private void setDataSourceFromResource(Resources resources, MediaPlayer player, int res) throws IOException {
		// The descriptor is closed after setDataSource, which needs the offset and length because
		// raw resources share one packed file.
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	private void disableHandlingMessage() {
		mHandler.removeMessages(PLAY);
		mHandler.removeMessages(STOP);
		mHandler.removeMessages(STOPPLAY);
	}

	private void sendStopMessage(TimeSignalInstance instance) {
		long delayedTime = 0;
		if (!mIsPreview) {
			// Non-preview signals end 10 ms after the signal time; a time already passed clamps to
			// 0.
			delayedTime = instance.getTimeSignalTimeMillis(mContext) - System.currentTimeMillis() + 10;
		}
		mHandler.sendMessageDelayed(mHandler.obtainMessage(STOP, instance), delayedTime >= 0 ? delayedTime : 0);
	}

	private void sendStopTimesignalMessage(TimeSignalInstance instance, boolean immediate) {
		mHandler.sendMessageDelayed(mHandler.obtainMessage(STOPPLAY, instance), getDelayedTime(instance, immediate));

	}

	/**
	 * Counts plays. With mPlayCount 3, calls 1 to 3 post PLAY and the fourth posts STOPPLAY.
	 */
	private void sendTimesignalMessage(TimeSignalInstance instance, boolean immediate) {
		mCurrentCount++;
		if (mCurrentCount > mPlayCount) {
			sendStopTimesignalMessage(instance, immediate);
		} else {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(PLAY, instance), getDelayedTime(instance, immediate));
		}

	}

	/**
	 * In correction mode the delay leaves room for the remaining plays before the signal time.
	 * Example: mPlayCount 3, mCurrentCount 1, interval 1000, signal 5000 ms away gives 5000 - 10 -
	 * 3 * 1000 = 1990. A negative result falls back to the default spacing.
	 */
	private long getDelayedTime(TimeSignalInstance instance, boolean immediate) {
		if (mIsPreview || instance.ringtone == RINGTONE_MUSIC) {
			return getDefaultDelayedTime(immediate, instance);
		} else {
			if (instance.isCorrection()) {
				long time = instance.getTimeSignalTimeMillis(mContext) - System.currentTimeMillis() - 10
						- (mPlayCount + 1 - mCurrentCount) * getRingtoneInterval(instance);
				if (time < 0) {
					return getDefaultDelayedTime(immediate, instance);
				}
				return time;
			} else {
				return getDefaultDelayedTime(immediate, instance);
			}
		}
	}

	private long getDefaultDelayedTime(boolean immediate, TimeSignalInstance instance) {
		// The 10 ms subtracted offsets the +10 added to the STOP delay.
		return immediate ? 0 : getRingtoneInterval(instance) - 10;
	}

	/**
	 * A Handler built without a Looper runs on the creating thread's looper, so all steps run on
	 * that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case STOP:
					if (mIsPreview) {
						stop();
						mContext.sendBroadcast(new Intent("com.fentavo.acplus.timesignal.TIMESIGNAL_KILLED"));
					} else {
						TimeSignalInstance instance = (TimeSignalInstance) msg.obj;
						// Within 3 s of the signal time, the handler thread blocks until it
						// arrives before setting state 5.
						long delay = instance.getTimeSignalTimeMillis(mContext) - System.currentTimeMillis() + 10;
						if (delay > 0 && delay < 3000) {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e) {
							}
						}
						TimeSignalStateMgr.setTimeSignalState(mContext, instance, 5);
					}
					break;
				case PLAY:
					TimeSignalInstance timeSignal = (TimeSignalInstance) msg.obj;
					// Built-in ringtones vibrate once for the whole series with a multi-pulse
					// pattern; music vibrates on every play.
					if (mCurrentCount == 1 || timeSignal.ringtone == RINGTONE_MUSIC)
						startVibrator(timeSignal);
					if (mMediaPlayer != null) {
						mMediaPlayer.seekTo(0);
						mMediaPlayer.start();
					}
					// For built-in sounds the next step is posted right away, since
					// getRingtoneInterval already includes the sound length.
					if (timeSignal.ringtone != RINGTONE_MUSIC) {
						sendTimesignalMessage(timeSignal, false);
					} else {
						if (mMediaPlayer == null) {
							sendStopMessage((TimeSignalInstance) msg.obj);
						}
					}
					break;
				case STOPPLAY:
					if (mMediaPlayer != null) {
						mMediaPlayer.stop();
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
					if (mStopMediaPlayer != null) {
						mStopMediaPlayer.seekTo(0);
						mStopMediaPlayer.start();
					} else {
						sendStopMessage((TimeSignalInstance) msg.obj);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// Any failure in a step ends the signal instead of leaving it stalled.
				sendStopMessage((TimeSignalInstance) msg.obj);
			}
		}
	};

	private void startVibrator(TimeSignalInstance timeSignal) {
		if (mVibrator == null) {
			return;
		}

		if (timeSignal.isVibrate()) {
			long time;
			switch (timeSignal.vibratorStrength) {
			case 1:
				time = 200;
				break;
			case 2:
				time = 50;
				break;
			default:
				time = 500;
			}
			long[] pattern;
			if (timeSignal.ringtone == RINGTONE_MUSIC) {
				pattern = new long[] { 0, time };
			} else {
				// Pairs of wait and buzz line up with each play start. Example: mPlayCount 3,
				// interval 1000, strength 1 gives {0,200,800,200,800,200}; a repeat index of -1
				// plays it once.
				pattern = new long[mPlayCount * 2];
				for (int i = 0; i < mPlayCount; i++) {
					if (i == 0) {
						pattern[0] = 0;
						pattern[1] = time;
					} else {
						pattern[i * 2] = getRingtoneInterval(timeSignal) - time;
						pattern[i * 2 + 1] = time;
					}
				}
			}
			mVibrator.vibrate(pattern, -1);
		} else {
			mVibrator.cancel();
		}
	}

}
