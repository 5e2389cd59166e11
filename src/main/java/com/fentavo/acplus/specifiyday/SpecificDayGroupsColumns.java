/*
 * Defines the column names, content URI, default sort and projection for the groups table of the
 * specific-day provider. Rows sort by ordernum descending, then by _id ascending. The *_INDEX
 * constants give each column's position in QUERY_COLUMNS, which the SpecificDayGroup cursor
 * constructor reads by position.
 */
package com.fentavo.acplus.specifiyday;

import android.net.Uri;
import android.provider.BaseColumns;

public class SpecificDayGroupsColumns implements BaseColumns {

	public static final String TYPE = "type";
	public static final String ORDERNUM = "ordernum";
	public static final String LABEL = "label";
	public static final String KEY1 = "key1";
	public static final String KEY2 = "key2";
	public static final String ENABLED = "enabled";
	public static final String SHOW = "show";
	public static final String UPDATEDATE = "updatedate";
	public static final String EXTERNALID = "externalid";

	/**
	 * The content:// style URL for this table
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.fentavo.acplus.SpecificDayProvider/groups");

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = ORDERNUM + " DESC, " + _ID + " ASC";

	/**
	 * The query columns.
	 */
	public static final String[] QUERY_COLUMNS = new String[] { _ID, TYPE, ORDERNUM, LABEL, KEY1, KEY2, ENABLED, SHOW, UPDATEDATE, EXTERNALID };

	/**
	 * The indices for the {@link #QUERY_COLUMNS}
	 */
	public static final int ID_INDEX = 0;
	/**
	 * Each index must equal its column's position in QUERY_COLUMNS; reordering the array without
	 * updating these constants breaks reads by position.
	 */
	public static final int TYPE_INDEX = 1;
	public static final int ORDERNUM_INDEX = 2;
	public static final int LABEL_INDEX = 3;
	public static final int KEY1_INDEX = 4;
	public static final int KEY2_INDEX = 5;
	public static final int ENABLED_INDEX = 6;
	public static final int SHOW_INDEX = 7;
	public static final int UPDATEDATE_INDEX = 8;
	public static final int EXTERNALID_INDEX = 9;

}
