/*
 * Lets the user choose a time-signal sound from a list whose entries can carry an extra value:
 * typed text for the text-to-speech entry, or a content URI for the picked-music entry. The dialog
 * writes the choice into pending fields. Picking text-to-speech opens a second text dialog,
 * picking music launches a content chooser from the host fragment whose result must come back
 * through setPickUri, and any other entry commits at once. closeDialog copies the pending fields
 * into the current ones, rebuilds the summary and runs the optional callback. Current values come
 * in through setRingtone and are read back with the getters.
 */
package com.fentavo.acplus.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fentavo.acplus.InfoDialogFragment;
import com.fentavo.acplus.R;
import com.fentavo.acplus.utils.TTSUtils;
import com.fentavo.acplus.utils.ToastMaster;
import com.fentavo.acplus.utils.WidgetUtils;

public class TimeSignalRingtonePreference extends ListPreference {

	/**
	 * These entry values select the text-to-speech and picked-music branches, and the entry values
	 * array must contain these strings for those branches to be reached.
	 */
	public static final String RINGTONE_TTS = Integer.toString(99);
	public static final String RINGTONE_MUSIC = Integer.toString(98);

	/**
	 * The host fragment receives this request code with the music chooser's result.
	 */
	public static final int MUSIC_REQUEST_CODE = 300;

	/**
	 * The committed choice: the entry value and its extra value, which is the text or URI string,
	 * else empty.
	 */
	private String mRingtone;
	private String mRingtoneValue;

	/**
	 * Pending copies edited while the dialog is open; only closeDialog commits them.
	 */
	protected String mNewRingtone;
	private String mNewRingtoneValue;

	private TTSUtils mTTSUtils;

	protected PreferenceFragment mPreferenceFragment;

	private Runnable mPositiveCallBack = null;

	public TimeSignalRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			closeDialog();
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		// Pending state restarts from the committed values each time the dialog is built.
		mNewRingtone = mRingtone;
		mNewRingtoneValue = mRingtoneValue;

		final SingleChoiceAdapter adapter = new SingleChoiceAdapter(getContext(), getEntries());

		// getSelectIndex returns -1 when the current value matches no entry, which leaves no item
		// checked.
		builder.setSingleChoiceItems(adapter, getSelectIndex(),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						mNewRingtone = getEntryValues()[which].toString();

						if(mNewRingtone.equals(RINGTONE_TTS)) {
							// Without a ready helper and an installed language, the list closes
							// and an info dialog appears instead; nothing is committed.
							if(mTTSUtils == null 
									|| !mTTSUtils.isInitSuccess() 
									|| !mTTSUtils.isLanguageInstalled(10)) {
								dialog.dismiss();
								InfoDialogFragment.showInfo(getContext(), mPreferenceFragment.getFragmentManager(), "tts_not_available",
										getContext().getString(R.string.title_info), 0, null);
								return;
							}

							final View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tts_dialog, null);
							TextView ttsLanguage = (TextView) view.findViewById(R.id.tts_language);
							ttsLanguage.setText(mTTSUtils.getDefaultEngineLanguage());
							
							final EditText ttsText = (EditText) view.findViewById(R.id.tts_text);
							// Prefills the earlier text only if text-to-speech was already the
							// committed choice; otherwise, or when that text is blank, the box
							// starts with TIME.
							String ttsTextStr = mNewRingtone.equals(mRingtone) ? mNewRingtoneValue : "";
							ttsText.setText(ttsTextStr.trim().length() == 0 ? "TIME" : ttsTextStr);

							AlertDialog ttsDialog = new AlertDialog.Builder(getContext())
							.setTitle(R.string.tts_title)
							.setView(view)
							.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface di, int w) {
									// Blank input falls back to TIME; the choice is then committed
									// and the list dialog behind this one is closed.
									mNewRingtoneValue = ttsText.getText().toString();
									if(mNewRingtoneValue.trim().length() == 0) mNewRingtoneValue = "TIME";
									closeDialog();
									dialog.dismiss();
								}
							})
							.setNegativeButton(R.string.cancel, null)
							.show();

							WidgetUtils.brandAlertDialog(ttsDialog);
						} else if(isPickedRingtone(mNewRingtone)) {
							// The commit waits for setPickUri, and mNewRingtone already names the
							// music entry.
							pickMusic(dialog);
						} else {
							// Other entries keep the old extra value.
							mNewRingtoneValue = mRingtoneValue;
							closeDialog();
							dialog.dismiss();
						}
					}
				}).setTitle(getContext().getResources().getString(R.string.label_ringtone_timesignal))
				.setPositiveButton(null, null);
	}

	@Override
	public CharSequence getSummary() {
		// ListPreference formats a set summary with String.format, so user text holding format
		// characters can throw; in that case a toast is shown and the summary is empty.
		try {
			return super.getSummary();
		} catch (Exception e) {
			Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.msg_prohibit_char), Toast.LENGTH_LONG);
			ToastMaster.setToast(toast);
			toast.show();
			return "";
		}
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		WidgetUtils.brandDialog(getDialog());
	}

	/**
	 * Any failure to start the chooser is swallowed, and the list dialog is dismissed either way.
	 */
	protected void pickMusic(DialogInterface di) {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("audio/*");
			mPreferenceFragment.startActivityForResult(intent, MUSIC_REQUEST_CODE);
		} catch (Exception e) {}
		di.dismiss();
	}

	/**
	 * Whether the ringtone's value is a URI chosen in another app through pickMusic.
	 */
	protected boolean isPickedRingtone(String ringtone) {
		return RINGTONE_MUSIC.equals(ringtone);
	}

	private int getSelectIndex() {

		CharSequence[] list = getEntryValues();
		for (int index = 0; index < list.length; index++) {
			if (list[index].toString().equals(mRingtone)) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * A blank extra value becomes TIME for the text-to-speech entry and empty for any other; other
	 * values are trimmed. The fragment given here is later used to launch the chooser and to show
	 * the info dialog.
	 */
	public void setRingtone(String ringtone, String ringtoneValue, PreferenceFragment fragment) {
		mRingtone = ringtone;
		mPreferenceFragment = fragment;
		if(ringtoneValue == null || ringtoneValue.trim().length() == 0) {
			mRingtoneValue = RINGTONE_TTS.equals(mRingtone) ? "TIME" : "";
		} else {
			mRingtoneValue = ringtoneValue.trim();
		}
		refreshSummary();
	}

	public void setTTSUils(TTSUtils utils) {
		mTTSUtils = utils;
	}

	public String getRingtone() {
		return mRingtone;
	}

	public String getRingtoneValue() {
		return mRingtoneValue;
	}

	public void setPositiveCallBack(Runnable callback) {
		mPositiveCallBack = callback;
	}
	
	/**
	 * A null result only shows an error toast and leaves the committed choice unchanged; otherwise
	 * the URI string becomes the pending value and is committed.
	 */
	public void setPickUri(Uri uri) {
		if(uri == null) {
			Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.msg_pick_error), Toast.LENGTH_LONG);
			ToastMaster.setToast(toast);
			toast.show();
		} else {
			mNewRingtoneValue = uri.toString();
			closeDialog();
		}
	}

	/**
	 * Starts with the label of the matching entry. Text-to-speech then adds ': ' and the text, and
	 * picked music adds ': ' and the title from RingtoneManager, or the invalid-resource label
	 * when the URI yields none. Text-to-speech with text TIME gives the entry label followed by ':
	 * TIME'.
	 */
	private void refreshSummary() {
		
		String summary = null;
		
		StringBuilder sb = new StringBuilder();
		CharSequence[] entryValues = getEntryValues();
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].toString().equals(mRingtone)) {
				sb.append(getEntries()[i]);
				break;
			}
		}

		if (RINGTONE_TTS.equals(mRingtone)) {
			sb.append(": ").append(mRingtoneValue);
		} else if(isPickedRingtone(mRingtone)) {
			String title = null;
			if(mRingtoneValue != null && mRingtoneValue.length() > 0) {
				Uri uri = Uri.parse(mRingtoneValue);
				Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);
				if(ringtone != null) {
					title = ringtone.getTitle(getContext());
				}
			}
			sb.append(": ");
			if(title == null || title.length() == 0){
				sb.append(getContext().getString(R.string.label_invalid_resource));
			} else {
				sb.append(title);
			}
		}

		summary = sb.toString();

		setSummary(summary);
	}
	
	/**
	 * Commits the pending values even when they equal the current ones, so the callback runs after
	 * every completed choice.
	 */
	private void closeDialog() {
		mRingtone = mNewRingtone;
		mRingtoneValue = mNewRingtoneValue;
		refreshSummary();
		if(mPositiveCallBack != null) mPositiveCallBack.run();
	}

}
