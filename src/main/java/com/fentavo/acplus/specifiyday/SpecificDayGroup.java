/*
 * Models a specific-day group: a type code, a display order, a label, two keys, enabled and show
 * flags, an update time and an external id. It is read either from a JSON object or from a cursor
 * row in the column order of SpecificDayGroupsColumns.QUERY_COLUMNS. The is* methods compare the
 * type with the four type constants.
 */
package com.fentavo.acplus.specifiyday;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecificDayGroup {
	
	/**
	 * Type codes stored in the type column; PersonalGroupSettingsFragment also uses them as
	 * indexes into its group type title array.
	 */
	public static final int GROUP_TYPE_CALENDAR = 0;
    public static final int GROUP_TYPE_API = 1;
    public static final int GROUP_TYPE_PERSONAL = 2;
    public static final int GROUP_TYPE_ALLDAY = 3;
	private long mId;
	private int mType;
	private int mOrderNum;
	private String mLabel;
	private String mKey1;
	private String mKey2;
	private boolean mEnabled;
	private boolean mShow;
	private long mUpdateDate;
	private long mExternalId;
	
	/**
	 * Every field except label, key1 and key2 is required, and a missing or mistyped one throws
	 * JSONException; those three string fields default to null.
	 */
	public SpecificDayGroup(JSONObject obj) throws JSONException{
		mId = obj.getLong("_id");
		mType = obj.getInt("type");
		mOrderNum = obj.getInt("ordernum");
		mLabel = obj.optString("label", null);
		mKey1 = obj.optString("key1" ,null);
		mKey2 = obj.optString("key2" ,null);
		mEnabled = obj.getBoolean("enabled");
		mShow = obj.getBoolean("show");
		mUpdateDate = obj.getLong("updatedate");
		mExternalId = obj.getLong("externalid");
	}
	
	/**
	 * @param c Cursor
	 */
	public SpecificDayGroup(Cursor c){
		// Positions match the *_INDEX constants of SpecificDayGroupsColumns; for example, index 6
		// is enabled, which is true only when stored as 1.
		mId = c.getLong(0);
		mType = c.getInt(1);
		mOrderNum = c.getInt(2);
		mLabel = c.getString(3);
		mKey1 = c.getString(4);
		mKey2 = c.getString(5);
		mEnabled = c.getInt(6) == 1;
		mShow = c.getInt(7) == 1;
		mUpdateDate = c.getLong(8);
		mExternalId = c.getLong(9);
	}
	
	/**
	 * @return _id
	 */
	public long getId(){
		return mId;
	}
	
	/**
	 * @return type
	 */
	public int getType(){
		return mType;
	}
	
	/**
	 * @return OrderNum
	 */
	public int getOrderNum(){
		return mOrderNum;
	}
	
	/**
	 * @return Key1
	 */
	public String getKey1(){
		return mKey1;
	}
	
	/**
	 * @return Key2
	 */
	public String getKey2(){
		return mKey2;
	}
	
	/**
	 * @return Enabled or not Enabled Group
	 */
	public boolean isEnabled(){
		return mEnabled;
	}
	
	/**
	 * @return Date UpdateDate
	 */
	public long getUpdateDate(){
		return mUpdateDate;
	}
	
	/**
	 * @return External ID
	 */
	public long getExternalId(){
		return mExternalId;
	}
	
	/**
	 * @return Label
	 */
	public String getLabel(){
		return mLabel;
	}
	
	/**
	 * @return boolean isShow
	 */
	public boolean isShow(){
		return mShow;
	}
	
    /**
     * True only when the type equals GROUP_TYPE_PERSONAL.
     */
    public boolean isPrivate() {
        return mType == GROUP_TYPE_PERSONAL;
    }
    
    public boolean isGoogleApi() {
        return mType == GROUP_TYPE_API;
    }

    public boolean isGoogleCalendar() {
        return mType == GROUP_TYPE_CALENDAR;
    }
    
    public boolean isAllDay() {
        return mType == GROUP_TYPE_ALLDAY;
    }
    
    public void setLabel(String name){
    	mLabel = name;
    }
    
    public void setShow(boolean bool){
    	mShow = bool;
    }
    
    public void setExternalId(long Id){
    	mExternalId = Id;
    }
}
