package com.fentavo.acplus;

import android.os.Parcelable;

/**
 * A base class for parcelable items identified by an id.
 */

public abstract class ItemBase implements Parcelable {
    /**
     * Sentinel meaning the item has no valid id.
     */
    public static final long INVALID_ID = -1;
    public static final String INSTANCE_TIME = "instance_time";

    public long id;
}
