/*
 * Holds one holiday event parsed from the calendar API reply: its start date string, its summary
 * as the name, and its event id.
 */
package com.fentavo.acplus.specifiyday;

public class GoogleApiHoliday {
	private int id;

	private String mDate;
	private String mName;
	private String mItemid;
	
	public GoogleApiHoliday(String date , String name ,String itemid){
		mDate = date;
		mName = name;
		mItemid = itemid;
	}
	
	public int getId() {
		return id;
	}

	public String getDate() {
		return mDate;
	}
	
	public String getName() {
		return mName;
	}	
	
	public String getItemid() {
		return mItemid;
	}
}
