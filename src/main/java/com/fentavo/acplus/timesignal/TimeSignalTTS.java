/*
 * Speaks a time signal's text through the TTS engine on the alarm stream. The text repeats a set
 * number of times with a pause between plays, and an optional short vibration plays with each one.
 * setTTSInfo must run first to prepare the text, volume, play count and vibrator. speak then
 * installs the completion listener, applies rate and pitch, and starts the first play. Each
 * completed utterance either schedules another SPEAK message after getTTSInterval() or posts the
 * caller's callback on the handler once the play count is reached.
 */
package com.fentavo.acplus.timesignal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.TTSUtils;
import com.fentavo.acplus.utils.Utils;

import java.util.HashMap;

public class TimeSignalTTS extends TTSUtils {

    /**
     * Each pattern waits 300 ms, then vibrates 50, 200 or 500 ms, and plays once since repeat is
     * -1. Strength 1 uses 200, 2 uses 500, and any other value uses 50.
     */
    private static final long[] sVibratePattern = new long[] { 300, 50 };
    private static final long[] mVibratePattern = new long[] { 300, 200 };
    private static final long[] wVibratePattern = new long[] { 300, 500 };
    public static final String COMPLETE_UTTERANCE_ID = "COMPLETE_TS_UTTERANCE_ID"; 

    /**
     * Null when vibration is off or the device has no vibrator, and every use checks for null.
     */
    private Vibrator mVibrator;

    /**
     * Each delayed SPEAK message stops any vibration still running, then plays the next
     * repetition.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == SPEAK) {
                if(mVibrator != null) {
                    mVibrator.cancel();
                }
                speakText();
            }
        }
    };

    private static final int SPEAK = 1021;

    private String mTTSText = null;

    private float mVolume = 1.0f;

    private int mVibratorStrength = 0;
    /**
     * mPlayCount is the total number of plays, and mCurCount counts the plays started so far.
     */
    private int mPlayCount = 0;
    private int mCurCount = 0;

    public TimeSignalTTS(Context context, Runnable callback) {
        super(context, callback);
    }

    @Override
    public void shutdown() {
        // Pending repetitions are removed first, so nothing speaks after shutdown.
        mHandler.removeMessages(SPEAK);
        super.shutdown();
    }

    @SuppressWarnings("deprecation")
    private void setCallBack(final Runnable callback) {
        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // Only this class's utterance id counts as a completion. Once shut down, no
                // further repetition is queued.
                if (!mIsShutdown && COMPLETE_UTTERANCE_ID.equals(utteranceId)) {
                    sendSpeakMsg(callback);
                }
            }

            @Override
            public void onError(String utteranceId) {
                // An error ends the run at once: the callback is posted and no repetitions follow.
                if(callback != null) {
                    mHandler.post(callback);
                }
            }
        });
    }

    public void setTTSInfo(TimeSignalInstance instance, String text, int val) {
        if(mTTS.isSpeaking()) {
            mTTS.stop();
        }
        if(mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }

        mVibratorStrength = instance.vibratorStrength;

        mTTSText = convertText(instance, text);

        // Example of the volume mapping: 0 gives 0, 100 or more gives 1, 90 gives 1−ln10/ln100 =
        // 0.5, and 50 gives about 0.15.
        mVolume = 1f;
        if(val == 0) {
            mVolume = 0f;
        } else if(val < 100) {
            mVolume = (float) (1 - Math.log(100 - val) / Math.log(100));
        }

        mPlayCount = instance.getRealReplay();
        // The counter is reset so that each setTTSInfo call starts a fresh run of plays.
        mCurCount = 0;

        if(instance.isVibrate()) {
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if(!mVibrator.hasVibrator()) {
                mVibrator = null;
            }
        }
    }

    public void speak(Runnable callback) {
        try {
            // The listener is installed before the first play so that its completion is caught.
            setCallBack(callback);

            mTTS.setSpeechRate(getTsSpeechRate());
            mTTS.setPitch(getTsSpeechPitch());

            speakText();
        } catch (Exception e) {
            Log.e("Create TTS media file error.", e);
            if(callback != null) {
                mHandler.post(callback);
            }
        }
    }

    private void speakText() {
        // The count is raised before speaking, and sendSpeakMsg compares it after completion.
        // Example with a play count of 3: plays 1, 2 and 3 run, and after the third, 3 ≥ 3 posts
        // the callback.
        mCurCount++;
        if(Utils.isLollipopOrLater()) {
            speakTextLollipop();
        } else {
            speakTextLessLollipop();
        }

        if(mVibrator != null) {
            switch(mVibratorStrength) {
                case 1:
                    mVibrator.vibrate(mVibratePattern, -1);
                    break;
                case 2:
                    mVibrator.vibrate(wVibratePattern, -1);
                    break;
                default:
                    mVibrator.vibrate(sVibratePattern, -1);
            }
        }
    }
    
    protected void speakTextLollipop() {
        // QUEUE_ADD appends to the engine queue. The fixed utterance id lets onDone recognize the
        // completion.
        mTTS.speak(mTTSText, TextToSpeech.QUEUE_ADD, getTTSBundle(), COMPLETE_UTTERANCE_ID);
    }

    protected void speakTextLessLollipop() {
        // On older systems the utterance id travels in the params map from getTTSParams.
        mTTS.speak(mTTSText, TextToSpeech.QUEUE_ADD, getTTSParams());
    }

    private void sendSpeakMsg(Runnable callback) {
        if(mCurCount >= mPlayCount) {
            if(callback != null) {
                mHandler.post(callback);
            }
        } else {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(SPEAK), getTTSInterval());
        }
    }

    @SuppressWarnings("deprecation")
    private Bundle getTTSBundle() {
        Bundle params = new Bundle(); 
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, mVolume);
        return params;
    }
    @SuppressWarnings("deprecation")
    private HashMap<String, String> getTTSParams() {
        HashMap<String, String> params = new HashMap<String, String>();   
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.toString(AudioManager.STREAM_ALARM));
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, COMPLETE_UTTERANCE_ID);
        params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString(mVolume));
        return params;
    }

    private String convertText(TimeSignalInstance ti, String text) {
        String ret = convertLabel(ti.label, text);
        int pos = ret.indexOf("TIME");
        if(pos >= 0) {
            // Every occurrence of TIME is replaced with the formatted hour and minutes.
            ret = ret.replaceAll("TIME", formatCal(ti.hour, ti.minutes));
        }
        return ret;
    }
}
