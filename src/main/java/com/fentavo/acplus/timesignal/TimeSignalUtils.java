/*
 * Holds one process-wide clipboard of time signal settings. Copying stores the given settings, and
 * pasting applies them to the given ids through the instance or signal updater, then notifies
 * observers of TimeSignal.CONTENT_URI. Paste does nothing unless something was copied first.
 */
package com.fentavo.acplus.timesignal;

import android.content.Context;

import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.Utils;

public class TimeSignalUtils {
    /**
     * Volatile so a copy on one thread is seen by later reads on others; null means nothing is
     * copied.
     */
    private static volatile TimeSignalBase mCopiedSettings = null;

    public TimeSignalUtils() {
    }

    public static boolean hasCopiedSettings() {
        return mCopiedSettings != null;
    }

    public static TimeSignalBase getCopiedSettings() {
        return mCopiedSettings;
    }

    public static void copyTimeSignalSettings(Context context, TimeSignalBase settings) {
        // Storing null clears the clipboard, and no toast is shown.
        mCopiedSettings = settings;
        if(settings != null && context != null) {
            Utils.showToast(context, context.getString(R.string.timesiganl_settings_copied));
        }

    }

    public static void pasteTimeSignalSettings(Context context, TimeSignal signal, long[] ids) {
        // Read once so a concurrent copy can't change the value between the null check and its
        // use.
        TimeSignalBase copiedSettings = mCopiedSettings;
        if(ids != null && ids.length != 0) {
            if(copiedSettings != null) {
                try {
                    // A null signal or a normal item takes the TimeSignal path; only a non-normal
                    // item updates instances.
                    if(signal != null && !signal.isNormalItem()) {
                        TimeSignalInstance.updateInstanceSettings(context, copiedSettings, ids);
                    } else {
                        TimeSignal.updateTimeSignalSettings(context, copiedSettings, ids);
                    }

                    context.getContentResolver().notifyChange(TimeSignal.CONTENT_URI, null);
                    Utils.showToast(context, context.getString(R.string.timesignal_settings_pasted));
                } catch (Exception e) {
                    // Any failure, including a null context, surfaces as an unchecked exception.
                    throw new RuntimeException("Paste time signal settings error!", e);
                }
            }

        }
    }
}
