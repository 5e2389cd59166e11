/*
 * Keeps one JSON backup of the app's data on external storage and reads it back, from two
 * preference entries. On creation and after each backup, updatePrefs parses the file if it exists.
 * It shows the stored timestamp in the backup summary and enables restore only when that parse
 * succeeds. Backup builds the JSON with BackupUtils.JsonBuilder, writes it and hands the built
 * root to the shared parser. Restore reads the file and applies it through that same parser behind
 * a spinner, then restarts the app on success.
 */
package com.fentavo.acplus;

import android.app.ProgressDialog;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.DateUtils;

import com.fentavo.acplus.utils.BackupUtils;
import com.fentavo.acplus.utils.Log;
import com.fentavo.acplus.utils.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class BackupPreferences extends PreferenceFragment implements
		Preference.OnPreferenceClickListener {

	public static final String KEY_BACKUP = "backup";

	public static final String KEY_RESTROE = "restore";

	private static final String BACKUP_DIR = "AlarmCalendarPlus";

	private static final String FILE_NAME = "AlarmCalendarPlus.bak";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The same
	 * year-to-second pattern writes the stamp in backup and reads it in updatePrefs, so the two
	 * always round-trip.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT_CACHE = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHHmmss");
		}
	};

	private Preference mBackup;

	private Preference mRestore;

	/**
	 * Shared by updatePrefs, restore and backup, it holds whichever JSON was last parsed or built.
	 */
	BackupUtils.JsonParser mParser;

	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.backup_preferences);

		mBackup = findPreference(KEY_BACKUP);
		mRestore = findPreference(KEY_RESTROE);
		mBackup.setOnPreferenceClickListener(this);
		mRestore.setOnPreferenceClickListener(this);

		// Must exist before updatePrefs runs on the next line, which parses through it.
		mParser = new BackupUtils.JsonParser(getActivity());

		this.updatePrefs();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public boolean onPreferenceClick(Preference preference) {
		if (KEY_BACKUP.equals(preference.getKey())) {
			this.backup();
			// Rerun so the summary shows the new timestamp and restore becomes enabled once the
			// file exists.
			this.updatePrefs();
			return true;
		} else if (KEY_RESTROE.equals(preference.getKey())) {
			// The app restarts only when the whole restore completed. Failures are already toasted
			// inside restoreFromFile, which then returns false.
			if (this.restoreFromFile()) {
				Utils.restartApp(getActivity());
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns false when no backup file exists or any read, parse or apply step throws.
	 */
	private boolean restoreFromFile() {
		String jsonFile = this.getBackupFile();
		if (jsonFile != null) {
			try {
				this.restore(this.readJsonFile(jsonFile));
				return true;
			} catch (Exception e) {
				Utils.showUnexceptErrorToast(getActivity(), e);
			}
		}

		return false;
	}

	private void restore(String jsonText) throws JSONException,
			RemoteException, OperationApplicationException {
		this.showProgressDialog();
		try {
			// Parsing replaces the parser's state with the file's contents, then general
			// preferences are restored before specific days. The finally block dismisses the
			// spinner even when a step throws.
			mParser.parse(jsonText).restoreGeneralPreferences()
					.restoreSpecificDays();
		} finally {
			this.dismissProgressDialog();
		}
	}
	
	private void updatePrefs() {
		String jsonFile = this.getBackupFile();
		if (jsonFile != null) {
			try {
				mParser.parse(this.readJsonFile(jsonFile));
				// Reads back the timestamp string that backup stored, using the same pattern that
				// wrote it.
				final long date = DATE_FORMAT_CACHE.get()
						.parse(mParser.getBackupDate()).getTime();
				String dateStr = DateUtils.formatDateTime(getActivity(), date,
						DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_SHOW_WEEKDAY
								| DateUtils.FORMAT_ABBREV_WEEKDAY
								| DateUtils.FORMAT_ABBREV_MONTH);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(date);
				mBackup.setSummary(getActivity().getString(
						R.string.summary_backup_date)
						+ dateStr
						+ " " + Utils.getFormattedTime(getActivity(), calendar));
				mRestore.setEnabled(true);
				return;
			} catch (Exception e) {
				// unreadable backup: fall through to the default summary
			}
		}

		// Reached when there is no file or any parse step threw. Restore stays disabled, so it
		// cannot be clicked without a readable backup.
		mBackup.setSummary(getActivity().getString(R.string.summary_backup));
		mRestore.setEnabled(false);
	}

	/**
	 * Null means the directory or the file is absent, and callers treat null as no backup.
	 */
	private String getBackupFile() {
		File backupDir = this.getBackupDir();

		if (backupDir.isDirectory()) {
			File backupFile = new File(backupDir, FILE_NAME);
			if (backupFile.isFile()) {
				return backupFile.getAbsolutePath();
			}
		}

		return null;
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks and decodes it as UTF-8. The stream is
	 * closed in finally even when a read fails.
	 */
	private String readJsonFile(final String jsonFile) throws IOException {
		InputStream input = null;
		try {
			input = new FileInputStream(jsonFile);

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int count = 0;
			byte[] buffer = new byte[1024];
			while ((count = input.read(buffer)) != -1) {
				byteArrayOutputStream.write(buffer, 0, count);
			}

			return new String(byteArrayOutputStream.toByteArray(), "UTF8");
		} finally {
			if (input != null) {
				input.close();
			}
		}
	}
	
	private void backup() {
		// When storage is not writable, nothing is written or reported, and the caller still
		// refreshes the summary.
		if (!Utils.isExternalStorageWritable())
			return;

		try {
			
			// The current time, formatted here, becomes the backup date that updatePrefs later
			// displays.
			BackupUtils.JsonBuilder builder = new BackupUtils.JsonBuilder(getActivity()).init(DATE_FORMAT_CACHE
					.get().format(new Date()));
			builder.addGeneralPreferences()
					.addAlarmPreferences().addAlarms()
					.addTimeSignalPreferences().addTimeSignals()
					.addTimerPreferences().addTimers().addSPDGroups();

			File backupDir = this.getBackupDir();
			// mkdirs runs only when the directory is absent, and its failure goes to the outer
			// catch, which shows a toast.
			if (!backupDir.isDirectory() && !backupDir.mkdirs()) {
				throw new IOException("Directory not created");
			}
			BufferedWriter writer = null;
			try {
				final String backupPath = backupDir.getPath() + "/" + FILE_NAME;
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(backupPath), "UTF8"));
				writer.write(builder.build());
				writer.flush();
			} finally {
				if (writer != null) {
					writer.close();
				}
			}
			
			// Keeps the parser in step with what was just written without rereading the file.
			mParser.setRootObject(builder.getRootObject());
		} catch (Exception e) {
			Utils.showUnexceptErrorToast(getActivity(), e);
		}
	}

	private File getBackupDir() {
		return new File(Environment.getExternalStorageDirectory(), BACKUP_DIR);
	}
	
	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage(this.getString(R.string.progress_wait));
		mProgressDialog.show();
	}
	
	private void showProgressMseeage(final String message) {
		if (null != mProgressDialog) {
			this.mProgressDialog.setMessage(this.getString(R.string.progress_wait));
		}
	}

	/**
	 * Clears the field on both paths, so a failed dismiss does not leave a stale dialog for the
	 * next show.
	 */
	private void dismissProgressDialog() {
		try {
			if (null != mProgressDialog) {
				this.mProgressDialog.dismiss();
				this.mProgressDialog = null;
			}
		} catch (Exception e) {
			this.mProgressDialog = null;
			Log.e("ProgressDialog dismiss error.", e);
		}
	}
}
