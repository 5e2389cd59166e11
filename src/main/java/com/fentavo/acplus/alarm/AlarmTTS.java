/*
 * Speaks an alarm's label aloud through the platform text-to-speech engine on the alarm stream.
 * speak() resets state, installs a completion listener and speaks once. Each finished alarm
 * utterance calls sendSpeakMsg, which either schedules another speakText through the handler after
 * getTTSInterval or posts the stop callback. The volume of each utterance is recomputed by
 * caculateVolume, which ramps up from mStartTime when crescendo is set. shutdown cancels any
 * pending repeat before the parent shuts the engine down.
 */
package com.fentavo.acplus.alarm;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.TTSUtils;
import com.fentavo.acplus.utils.Utils;

import java.util.Calendar;
import java.util.HashMap;

public class AlarmTTS extends TTSUtils {

    private static final String ALARM_UTTERANCE_ID = "ALARM_CALENDAR_UTTERANCE_ID";
    private static final int SPEAK = 1011;

    private long mStartTime;

    private AlarmInstance mInstance;

    private boolean mIsMute;

    private AlarmSettings mSettings;

    /**
     * A Handler built without a Looper binds to the thread that constructs AlarmTTS, so repeats
     * requested from the binder thread run there and can be cancelled with removeMessages(SPEAK).
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == SPEAK) {
                speakText();
            }
        }
    };

    private Runnable mStopCallback;
    private boolean mIsPreview = false;
    /**
     * Holds the settings volume as a double; caculateVolume uses it as the crescendo target.
     */
    private double mMaxVolume = 1.0f;

    public void setMute(boolean isMute) {
        mIsMute = isMute;
    }

    public AlarmTTS(Context context, Runnable initCallback, Runnable stopCallback){
        super(context, initCallback);
        mStopCallback = stopCallback;
    }

    @Override
    public void shutdown(){
        // Pending SPEAK messages are removed first so a queued repeat cannot call speakText on an
        // engine the parent has already shut down.
        mHandler.removeMessages(SPEAK);
        mIsMute = false;
        super.shutdown();
    }

    private void setTTSListener(){
        mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            // Will be run in a binder thread
            @Override
            public void onDone(String utteranceId) {
                // The shutdown flag stops repeats after shutdown, and the id check ignores
                // utterances not started by this class; Lollipop passes the id as a speak
                // argument, older releases through the params map.
                if (!mIsShutdown && ALARM_UTTERANCE_ID.equals(utteranceId)) {
                    sendSpeakMsg();
                }
            }

            @Override
            public void onError(String utteranceId) {

            }

            @Override
            public void onStart(String utteranceId) {
            }

        });
    }

    /**
     * Speaks the alarm text for the given instance using the given settings
     */
    public void speak(AlarmInstance inst, AlarmSettings s, Runnable errorCallback) {
        try {
            // Current speech and queued repeats are cleared before mInstance and mSettings are
            // replaced, so an earlier alarm's loop cannot continue with the new settings.
            if (mTTS.isSpeaking()) {
                mTTS.stop();
            }
            mHandler.removeMessages(SPEAK);
            mIsMute = false;
            mInstance = inst;
            mSettings = s;
            // alarm type 2 is a preview
            mIsPreview = mInstance.alarmType == 2;
            setTTSListener();
            mTTS.setSpeechRate(getTsSpeechRate());
            mTTS.setPitch(getTsSpeechPitch());
            // Set before the first speakText, so crescendo starts from zero elapsed time.
            mStartTime = System.currentTimeMillis();
            mMaxVolume = getMaxVolume(mSettings);
            speakText();
        } catch (Exception e) {
            Log.e("Create TTS media file error.", e);
            if(errorCallback != null){
                // The error callback runs on the handler's thread, not inside the catch.
                mHandler.post(errorCallback);
            }
        }
    }

    private void speakText() {
        if (Utils.isLollipopOrLater()) {
            speakTextLollipop();
        } else {
            speakTextLessLollipop();
        }
    }

    /**
     * speaks the alarm text using the api available Android 5.0+
     */
    protected void speakTextLollipop() {
        mTTS.speak(convertText(mInstance, mSettings.ringtoneVal), TextToSpeech.QUEUE_ADD, getTTSBundle(),
                ALARM_UTTERANCE_ID);
    }

    /**
     * speaks the alarm text using the api available Android before 5.0
     */
    @SuppressWarnings("deprecation")
    protected void speakTextLessLollipop() {
        HashMap<String, String> map = getTTSParams();
        mTTS.speak(convertText(mInstance, mSettings.ringtoneVal),TextToSpeech.QUEUE_ADD, map);
    }

    private void sendSpeakMsg(){
        // When autoSilentTime is zero the text is spoken once and the stop callback follows; any
        // other value repeats after the interval.
        if(mSettings.autoSilentTime != 0) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(SPEAK), getTTSInterval());
        } else{
            if(mStopCallback != null) {
                try {
                    mHandler.post(mStopCallback);
                } catch (Exception e){ }
            }
        }
    }

    private double getMaxVolume(AlarmSettings s){
        return (double) s.volume;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Bundle getTTSBundle() {
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM);
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (float) caculateVolume());
        return params;
    }

    @SuppressWarnings("deprecation")
    private HashMap<String, String> getTTSParams() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_STREAM,Integer.toString(AudioManager.STREAM_ALARM));
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, ALARM_UTTERANCE_ID);
        map.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Float.toString((float) caculateVolume()));
        return map;
    }

    /**
     * Maps a percentage to a logarithmic gain, 1 - ln(100 - v)/ln(100). For v=50 this is 1 -
     * 3.912/4.605 ≈ 0.151. For v=99 it is 1, because ln(1)=0. v=100 is special-cased because ln(0)
     * is negative infinity.
     */
    private float caculateVolume() {
        if (mIsMute || mSettings.volume == 0) {
            return 0.0f;
        }
        if(mSettings.isCrescendo()) {
            long currTime = System.currentTimeMillis() - mStartTime;

            // Once the ramp time has passed, the gain equals the fixed-volume case.
            if (currTime >= mSettings.maxVolumeTime) {
                if(mSettings.volume == 100) {
                    return 1.0f;
                } else{
                    return (float) (1.0f - Math.log(100 - (double) mSettings.volume) / Math.log(100));
                }
            }

            // The effective percentage grows linearly toward mMaxVolume. For volume 80,
            // maxVolumeTime 60000 and 30000 ms elapsed: 80*30000/60000=40, giving 1 -
            // ln(60)/ln(100) ≈ 0.111. The gain is only computed per utterance, so it rises in
            // steps between repetitions.
            return (float) (1.0f - Math.log(100.0 - mMaxVolume * currTime / (double) mSettings.maxVolumeTime) / Math.log(100));
        } else{
            if(mSettings.volume == 100) {
                return 1.0f;
            } else{
                return (float) (1.0f - Math.log(100 - (double) mSettings.volume) / Math.log(100));
            }
        }
    }

    private String convertText(AlarmInstance inst, String calendar) {
        String text = convertLabel(inst.label, calendar);
        // A preview speaks the alarm's own hour and minute in place of TIME, while a real alarm
        // speaks the current clock time.
        if(text.indexOf("TIME") >= 0){
            Calendar nowCal = Calendar.getInstance();
            if(mIsPreview) {
                nowCal.set(Calendar.HOUR_OF_DAY, inst.hour);
                nowCal.set(Calendar.MINUTE, inst.minutes);
            }
            String time = formatCal(nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE));
            text = text.replaceAll("TIME", time);
        }
        return text;
    }
}
