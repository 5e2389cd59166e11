/*
 * Holds the name string of a custom permission as a constant.
 */
package com.fentavo.acplus;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.fentavo.acplus.permission.C2D_MESSAGE";
    }
}
