/*
 * Defines the column names of the specific-days table, each column's position in QUERY_COLUMNS,
 * the content URI, an enabled-only filter and a default sort, so cursor readers can use fixed
 * indexes.
 */
package com.fentavo.acplus.specifiyday;

import android.net.Uri;
import android.provider.BaseColumns;

public class SpecificDaysColumns implements BaseColumns {

    public static final String ENABLED = "enabled";

    /**
     * Each *_INDEX constant matches its column's position in QUERY_COLUMNS, so reordering that
     * array requires updating these constants.
     */
    public static final int ENABLED_INDEX = 1;

    public static final String DATE = "date";

    public static final int DATE_INDEX = 2;

    public static final String REPEAT = "repeat";

    public static final int REPEAT_INDEX = 3;

    public static final String NAME = "name";

    public static final int NAME_INDEX = 4;

    public static final String GROUPID = "groupid";

    public static final int GROUPID_INDEX = 5;

    public static final String EXTERNALID = "externalid";

    public static final int EXTERNALID_INDEX = 6;

    public static final Uri CONTENT_URI = Uri.parse(
            "content://com.fentavo.acplus.SpecificDayProvider/specificdays");

    /**
     * This selection keeps only rows whose enabled column equals 1.
     */
    public static final String WHERE_ENABLED = ENABLED + "=1";

    /**
     * Rows are sorted by the date column in ascending order.
     */
    public static final String DEFAULT_SORT_ORDER = DATE + " ASC";

    public static final int ID_INDEX = 0;

    public static final String[] QUERY_COLUMNS = {
            _ID, ENABLED, DATE, REPEAT, NAME, GROUPID, EXTERNALID
    };
}
