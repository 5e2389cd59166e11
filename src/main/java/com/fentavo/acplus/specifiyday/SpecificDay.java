/*
 * Models one specific day in a group: a date string, a name, a repeat flag, an enabled flag and an
 * optional external id. It can be built from JSON, from a database cursor row, or from explicit
 * values for a new entry; the id stays -1 unless read from a cursor.
 */
package com.fentavo.acplus.specifiyday;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecificDay {

	private long mId = -1;
	private boolean mEnabled = true;
	private String mDateStr;
	private String mName;
	private long mGroupId;
	private boolean mRepeat;
	private String mExternalId;

	/**
	 * "enabled", "date" and "repeat" are required and throw JSONException when missing; "name" and
	 * "externalid" fall back to null.
	 */
	public SpecificDay(JSONObject object ,long groupId) throws JSONException{
		mEnabled = object.getBoolean("enabled");
		mName = object.optString("name", null);
		mDateStr = object.getString("date");
		mRepeat = object.getBoolean("repeat");
		mGroupId = groupId;
		mExternalId = object.optString("externalid", null);
	}

	/**
	 * @param c
	 *            Cursor
	 */
	public SpecificDay(Cursor c) {
		// Columns are read by position (id, enabled, date, repeat, name, group id, external id),
		// so the query's projection must follow this order; flags count as true only when stored
		// as 1.
		mId = c.getLong(0);
		mEnabled = c.getInt(1) == 1;
		mDateStr = c.getString(2);
		mRepeat = c.getInt(3) == 1;
		mName = c.getString(4);
		mGroupId = c.getLong(5);
		mExternalId = c.getString(6);
	}

	public SpecificDay(String name, String date, boolean repeat, long groupId) {
		mName = name;
		mDateStr = date;
		mRepeat = repeat;
		mGroupId = groupId;
		// A new day's external id copies its name.
		mExternalId = mName;
	}

	/**
	 * @return Day of Repeat
	 */
	public boolean isRepeat() {
		return mRepeat;
	}

	/**
	 * @return External ID
	 */
	public String getExternalId() {
		return mExternalId;
	}

	public void setExternalId(String externalid) {
		mExternalId = externalid;
	}

	/**
	 * @return _id
	 */
	public long getId() {
		return mId;
	}

	/**
	 * @return Enabled or not Enabled Day
	 */
	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * @return The Day
	 */
	public String getDateStr() {
		return mDateStr;
	}

	/**
	 * @return The Name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return The Group ID
	 */
	public long getGroupId() {
		return mGroupId;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setGroupId(long groupId) {
		mGroupId = groupId;
	}
	
	public void setDateStr(String dateStr){
		mDateStr = dateStr;
	}
}
