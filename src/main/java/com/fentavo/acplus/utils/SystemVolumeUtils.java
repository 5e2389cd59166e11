/*
 * Temporarily takes the alarm stream out of ringer-mode muting and sets its volume to a reference
 * level, undoing both once every caller has restored them. Each change method is paired with a
 * restore method and keeps a static nesting count. Only the first change saves or alters system
 * state, and only the last restore puts it back.
 */
package com.fentavo.acplus.utils;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.fentavo.acplus.GeneralPreferences;

public class SystemVolumeUtils {

    private static int changeStreamAffectedCount;
    private static int changeStreamVolumeCount;
    /**
     * Bit for the alarm stream in the mask of streams that ringer mode mutes.
     */
    private static final int ALARM_STREAM_TYPE_BIT = 1 << AudioManager.STREAM_ALARM;
    private static int oldVolumeValue = -1;

    /**
     * Returns true when the caller shares the override and must later call restroeStreamAffected.
     * Returns false if the bit was already clear with no override active, or if the write is
     * refused.
     */
    public static synchronized boolean changeStreamAffected(Context context) {
        changeStreamAffectedCount = changeStreamAffectedCount < 0 ? 0 : changeStreamAffectedCount;

        int streamMute = Settings.System.getInt(context.getContentResolver(),
                "mode_ringer_streams_affected", 0);
        boolean isChanged = false;

        try {
            if ((streamMute & ALARM_STREAM_TYPE_BIT) != 0) {
                changeStreamAffectedCount++;
                streamMute &= ~ALARM_STREAM_TYPE_BIT;
                Settings.System.putInt(context.getContentResolver(),
                        "mode_ringer_streams_affected", streamMute);
                isChanged = true;

            } else if (changeStreamAffectedCount > 0) {
                changeStreamAffectedCount++;
                isChanged = true;
            }

        } catch (SecurityException e) {
        }

        return isChanged;
    }

    public static synchronized void restroeStreamAffected(Context context) {
        changeStreamAffectedCount--;
        // The last restore sets the alarm bit, whatever its value was before the first change.
        if (changeStreamAffectedCount <= 0) {
            int streamBits = Settings.System.getInt(context.getContentResolver(),
                    "mode_ringer_streams_affected", 0);
            streamBits |= ALARM_STREAM_TYPE_BIT;
            Settings.System.putInt(context.getContentResolver(), "mode_ringer_streams_affected",
                    streamBits);
        }
    }

    public static synchronized int changeStreamVolumeToBase(Context context, AudioManager am) {
        changeStreamVolumeCount = changeStreamVolumeCount < 0 ? 0 : changeStreamVolumeCount;
        changeStreamVolumeCount++;
        // Only the outermost call saves the current volume and applies the reference volume. A
        // preference outside 0 to max falls back to max, so max 7 with preference 10 gives 7.
        if (changeStreamVolumeCount == 1) {
            oldVolumeValue = am.getStreamVolume(AudioManager.STREAM_ALARM);
            int streamMaxBase = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int voluemValue = GeneralPreferences.getReferenceVolume(context);
            if (voluemValue < 0 || voluemValue > streamMaxBase) {
                voluemValue = streamMaxBase;
            }
            am.setStreamVolume(AudioManager.STREAM_ALARM, voluemValue, 0);
        }
        return oldVolumeValue;
    }

    public static synchronized void restoreStreamVolume(AudioManager am) {
        // No volume is saved, so there is nothing to undo and the count stays as it is.
        if (oldVolumeValue < 0) {
            return;
        }

        changeStreamVolumeCount--;
        if (changeStreamVolumeCount <= 0) {
            am.setStreamVolume(AudioManager.STREAM_ALARM, oldVolumeValue, 0);
            oldVolumeValue = -1;
        }
    }
}
