package com.fentavo.acplus.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;

/**
 * The ringtone of an alarm. The entry values are ringtone types: 0 no sound, 1 a system ringtone,
 * 10 a music file and 99 TTS. Types 1 and 10 carry a content URI string as value, TTS the text to
 * speak. The list, the TTS dialog and the summary are those of TimeSignalRingtonePreference; a
 * ringtone or music file is chosen in another app and its URI comes back through setPickUri.
 */
public class AlarmRingtonePreference extends TimeSignalRingtonePreference {

    /**
     * The value of a ringtone that is not set. The klaxon then plays the default alarm sound.
     */
    public static final String NO_RINGTONE = "";
    public static final Uri NO_RINGTONE_URI = Uri.parse(NO_RINGTONE);

    private static final String RINGTONE_SYSTEM = "1";
    private static final String RINGTONE_FILE = "10";

    /**
     * The request codes that AlarmSettingsPreferences.onActivityResult handles.
     */
    private static final int RINGTONE_REQUEST_CODE = 100;
    private static final int FILE_REQUEST_CODE = 200;

    public AlarmRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setTitle(getDialogTitle());
    }

    @Override
    protected boolean isPickedRingtone(String ringtone) {
        return RINGTONE_SYSTEM.equals(ringtone) || RINGTONE_FILE.equals(ringtone);
    }

    @Override
    protected void pickMusic(DialogInterface di) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*");
        int requestCode = FILE_REQUEST_CODE;
        if (RINGTONE_SYSTEM.equals(mNewRingtone)) {
            intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            if (RINGTONE_SYSTEM.equals(getRingtone()) && getRingtoneValue().length() > 0) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(getRingtoneValue()));
            }
            requestCode = RINGTONE_REQUEST_CODE;
        }
        try {
            mPreferenceFragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
        di.dismiss();
    }

    /**
     * A null or blank value becomes "TIME" for TTS and NO_RINGTONE otherwise.
     */
    public void setAlarmRingtone(int type, String value, PreferenceFragment fragment) {
        setRingtone(Integer.toString(type), value, fragment);
    }

    public int getRingtoneType() {
        return Integer.parseInt(getRingtone());
    }
}
