package com.fentavo.acplus.timesignal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;

import com.fentavo.acplus.ItemBase;
import com.fentavo.acplus.R;

/**
 * Time, label and play settings shared by a time signal and its instances. The settings columns
 * have the same names in both tables, so reading and writing them lives here.
 */
public abstract class TimeSignalBase extends ItemBase {
    /**
     * Bit positions within extVal. For example, vibrate plus correction gives extVal 3.
     */
    static final int EXT_VIBRATE_INDEX = 0;
    static final int EXT_CORRECTION_INDEX = 1;
    static final int EXT_FIX_NOTIFICATION = 4;
    static final int EXT_NOTIFICATION_SOUND = 5;
    static final int EXT_AUTO_DELETE_INDEX = 6;

    /* public fields */
    public int hour;
    public int minutes;
    public String label;
    public boolean enabled;

    public int volume;
    public int replay;
    /**
     * Milliseconds; 0 means the ringtone's own default spacing.
     */
    public int interval;
    public int manner;
    public int vibratorStrength;
    public int extVal;
    public int ringtone;
    public String ringtoneVal;
    /**
     * Milliseconds before the signal that its notification shows; 0 means none.
     */
    public long notificationTime;

    protected TimeSignalBase() {
        id = INVALID_ID;
    }

    /**
     * Copies the play settings only; id, time, label and enabled are left as they are.
     */
    protected void copySettings(TimeSignalBase settings) {
        volume = settings.volume;
        replay = settings.replay;
        interval = settings.interval;
        manner = settings.manner;
        vibratorStrength = settings.vibratorStrength;
        extVal = settings.extVal;
        ringtone = settings.ringtone;
        ringtoneVal = settings.ringtoneVal;
        notificationTime = settings.notificationTime;
    }

    /**
     * Reads the shared columns by name, so any projection that holds them works.
     */
    protected void readBase(Cursor c) {
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        hour = c.getInt(c.getColumnIndexOrThrow("hour"));
        minutes = c.getInt(c.getColumnIndexOrThrow("minutes"));
        label = c.getString(c.getColumnIndexOrThrow("label"));
        enabled = c.getInt(c.getColumnIndexOrThrow("enabled")) == 1;
        volume = c.getInt(c.getColumnIndexOrThrow("volume"));
        replay = c.getInt(c.getColumnIndexOrThrow("replay"));
        interval = c.getInt(c.getColumnIndexOrThrow("interval"));
        manner = c.getInt(c.getColumnIndexOrThrow("manner"));
        vibratorStrength = c.getInt(c.getColumnIndexOrThrow("vibrate_strength"));
        extVal = c.getInt(c.getColumnIndexOrThrow("ext_value"));
        ringtone = c.getInt(c.getColumnIndexOrThrow("ringtone"));
        ringtoneVal = c.getString(c.getColumnIndexOrThrow("ringtone_value"));
        notificationTime = c.getLong(c.getColumnIndexOrThrow("notification_time"));
    }

    /**
     * The play settings columns, without id, time, label or enabled.
     */
    public ContentValues getSettingsValues() {
        ContentValues values = new ContentValues();
        values.put("volume", volume);
        values.put("replay", replay);
        values.put("interval", interval);
        values.put("manner", manner);
        values.put("vibrate_strength", vibratorStrength);
        values.put("ext_value", extVal);
        values.put("ringtone", ringtone);
        values.put("ringtone_value", ringtoneVal);
        values.put("notification_time", notificationTime);
        return values;
    }

    /**
     * All shared columns except _id, which an insert leaves to the database.
     */
    protected ContentValues getBaseValues() {
        ContentValues values = getSettingsValues();
        values.put("hour", hour);
        values.put("minutes", minutes);
        values.put("label", label);
        values.put("enabled", enabled ? 1 : 0);
        return values;
    }

    /**
     * Read order must mirror writeBase exactly.
     */
    protected void readBase(Parcel p) {
        id = p.readLong();
        hour = p.readInt();
        minutes = p.readInt();
        label = p.readString();
        enabled = p.readInt() == 1;
        volume = p.readInt();
        replay = p.readInt();
        interval = p.readInt();
        manner = p.readInt();
        vibratorStrength = p.readInt();
        extVal = p.readInt();
        ringtone = p.readInt();
        ringtoneVal = p.readString();
        notificationTime = p.readLong();
    }

    protected void writeBase(Parcel dest) {
        dest.writeLong(id);
        dest.writeInt(hour);
        dest.writeInt(minutes);
        dest.writeString(label);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(volume);
        dest.writeInt(replay);
        dest.writeInt(interval);
        dest.writeInt(manner);
        dest.writeInt(vibratorStrength);
        dest.writeInt(extVal);
        dest.writeInt(ringtone);
        dest.writeString(ringtoneVal);
        dest.writeLong(notificationTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.title_timesignal);
        }
        return label;
    }

    /**
     * How many times the ringtone or the text is played; at least once.
     */
    public int getRealReplay() {
        return Math.max(1, replay);
    }

    public boolean isVibrate() {
        return isExtVal(EXT_VIBRATE_INDEX);
    }

    /**
     * Correction starts playback early, so the last play ends on the signal time.
     */
    public boolean isCorrection() {
        return isExtVal(EXT_CORRECTION_INDEX);
    }

    public boolean isFixNotification() {
        return isExtVal(EXT_FIX_NOTIFICATION);
    }

    public boolean isNotificationSound() {
        return isExtVal(EXT_NOTIFICATION_SOUND);
    }

    public void setVibrate(boolean vibrate) {
        setExtVal(EXT_VIBRATE_INDEX, vibrate);
    }

    public void setCorrection(boolean correction) {
        setExtVal(EXT_CORRECTION_INDEX, correction);
    }

    public void setFixNotification(boolean fixNotification) {
        setExtVal(EXT_FIX_NOTIFICATION, fixNotification);
    }

    public void setNotificationSound(boolean notificationSound) {
        setExtVal(EXT_NOTIFICATION_SOUND, notificationSound);
    }

    protected boolean isExtVal(int funcIndex) {
        return (extVal & (1 << funcIndex)) > 0;
    }

    /**
     * Sets or clears one bit and leaves the others as they were.
     */
    protected void setExtVal(int funcIndex, boolean isSet) {
        if (isSet) {
            extVal = (extVal | (1 << funcIndex));
        } else {
            extVal = (extVal & (~(1 << funcIndex)));
        }
    }

    /**
     * Any non-zero manner value means the signal also sounds when the ringer is not normal.
     */
    public boolean isManner() {
        return manner != 0;
    }

    /**
     * True when the spoken text contains "TIME", which is replaced by the signal time.
     */
    public boolean isTTSTime() {
        return ringtoneVal != null && ringtoneVal.indexOf("TIME") >= 0;
    }
}
