package com.fentavo.acplus.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.TTSUtils;
import com.fentavo.acplus.utils.WidgetUtils;

/**
 * The entry values are ringtone types: 0 no sound, 1 a system ringtone, 10 a music file and 99
 * TTS. Types 1 and 10 carry a content URI string as value, TTS the text to speak. A ringtone or
 * music file is chosen in another app; its URI comes back through setPickUri.
 */
public class AlarmRingtonePreference extends ThemeListPreference {

    /**
     * The value of a ringtone that is not set. The klaxon then plays the default alarm sound.
     */
    public static final String NO_RINGTONE = "";
    public static final Uri NO_RINGTONE_URI = Uri.parse(NO_RINGTONE);

    private static final int RINGTONE_SYSTEM = 1;
    private static final int RINGTONE_MUSIC = 10;
    private static final int RINGTONE_TTS = 99;

    /**
     * The request codes that AlarmSettingsPreferences.onActivityResult handles.
     */
    private static final int RINGTONE_REQUEST_CODE = 100;
    private static final int MUSIC_REQUEST_CODE = 200;

    private int mRingtoneType;
    private String mRingtoneValue;

    /**
     * The pending choice, copied into mRingtoneType and mRingtoneValue only by closeDialog.
     */
    private int mNewRingtoneType;
    private String mNewRingtoneValue;

    private TTSUtils mTTSUtils;

    private PreferenceFragment mPreferenceFragment;

    private Runnable mPositiveCallBack = null;

    public AlarmRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        mNewRingtoneType = mRingtoneType;
        mNewRingtoneValue = mRingtoneValue;
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected int getCheckedIndex() {
        return findIndexOfValue(Integer.toString(mRingtoneType));
    }

    @Override
    protected void onItemClick(final DialogInterface dialog, int which) {
        mNewRingtoneType = Integer.parseInt(getEntryValues()[which].toString());

        if (mNewRingtoneType == RINGTONE_TTS) {
            if (mTTSUtils == null
                    || !mTTSUtils.isInitSuccess()
                    || !mTTSUtils.isLanguageInstalled(10)) {
                // Without TTS the list closes with nothing committed and an info dialog is shown.
                dialog.dismiss();
                InfoDialogFragment.showInfo(getContext(), mPreferenceFragment.getFragmentManager(), "tts_not_available",
                        getContext().getString(R.string.title_info), 0, null);
                return;
            }

            final View view = LayoutInflater.from(getContext()).inflate(R.layout.tts_dialog, null);
            TextView ttsLanguage = (TextView) view.findViewById(R.id.tts_language);
            ttsLanguage.setText(mTTSUtils.getDefaultEngineLanguage());

            // Stored text is offered only if TTS is already the committed type. Blank input falls
            // back to "TIME".
            final EditText ttsText = (EditText) view.findViewById(R.id.tts_text);
            String ttsTextStr = mRingtoneType == RINGTONE_TTS ? mRingtoneValue : "";
            ttsText.setText(ttsTextStr.trim().length() == 0 ? "TIME" : ttsTextStr);

            AlertDialog ttsDialog = new AlertDialog.Builder(getContext())
                    .setTitle(R.string.tts_title)
                    .setView(view)
                    .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface di, int w) {
                            mNewRingtoneValue = ttsText.getText().toString().trim();
                            if (mNewRingtoneValue.length() == 0) mNewRingtoneValue = "TIME";
                            closeDialog();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();

            WidgetUtils.brandAlertDialog(ttsDialog);
        } else if (mNewRingtoneType == RINGTONE_SYSTEM || mNewRingtoneType == RINGTONE_MUSIC) {
            // The choice is committed only later, through setPickUri. The list closes even if the
            // picker fails to launch.
            pickRingtone();
            dialog.dismiss();
        } else {
            // No sound keeps the stored value, so it is still there when a sound is chosen again.
            mNewRingtoneValue = mRingtoneValue;
            closeDialog();
            dialog.dismiss();
        }
    }

    private void pickRingtone() {
        Intent intent;
        int requestCode;
        if (mNewRingtoneType == RINGTONE_SYSTEM) {
            intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            if (mRingtoneType == RINGTONE_SYSTEM && mRingtoneValue.length() > 0) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtoneValue));
            }
            requestCode = RINGTONE_REQUEST_CODE;
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("audio/*");
            requestCode = MUSIC_REQUEST_CODE;
        }
        try {
            mPreferenceFragment.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
        }
    }

    public void setAlarmRingtone(int type, String value, PreferenceFragment fragment) {
        mRingtoneType = type;
        mPreferenceFragment = fragment;
        // A null or blank value becomes "TIME" for TTS and NO_RINGTONE otherwise.
        if (value == null || value.trim().length() == 0) {
            mRingtoneValue = type == RINGTONE_TTS ? "TIME" : NO_RINGTONE;
        } else {
            mRingtoneValue = value.trim();
        }
        refreshSummary();
    }

    public void setTTSUils(TTSUtils utils) {
        mTTSUtils = utils;
    }

    public int getRingtoneType() {
        return mRingtoneType;
    }

    public String getRingtoneValue() {
        return mRingtoneValue;
    }

    public void setPositiveCallBack(Runnable callback) {
        mPositiveCallBack = callback;
    }

    /**
     * Commits the pending type with the URI a picker returned.
     */
    public void setPickUri(Uri uri) {
        mNewRingtoneValue = uri.toString();
        closeDialog();
    }

    private void refreshSummary() {
        StringBuilder sb = new StringBuilder();
        int index = getCheckedIndex();
        if (index >= 0) {
            sb.append(getEntries()[index]);
        }

        if (mRingtoneType == RINGTONE_TTS) {
            sb.append(": ").append(mRingtoneValue);
        } else if (mRingtoneType == RINGTONE_SYSTEM || mRingtoneType == RINGTONE_MUSIC) {
            String title = null;
            if (mRingtoneValue.length() > 0) {
                Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(mRingtoneValue));
                if (ringtone != null) {
                    title = ringtone.getTitle(getContext());
                }
            }
            sb.append(": ");
            if (title == null || title.length() == 0) {
                sb.append(getContext().getString(R.string.label_invalid_resource));
            } else {
                sb.append(title);
            }
        }

        // ListPreference uses the summary as a format string, so a '%' in the text is escaped.
        setSummary(sb.toString().replace("%", "%%"));
    }

    private void closeDialog() {
        mRingtoneType = mNewRingtoneType;
        mRingtoneValue = mNewRingtoneValue;
        refreshSummary();
        if (mPositiveCallBack != null) mPositiveCallBack.run();
    }
}
