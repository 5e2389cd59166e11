package com.fentavo.acplus.utils;

import android.widget.Toast;

/**
 * Keeps the last toast shown, so a new one replaces it and a closing screen can cancel it.
 */
public class ToastMaster {
    private static Toast sToast = null;

    private ToastMaster() {
    }

    /**
     * Cancels the previous toast; the caller shows the new one.
     */
    public static void setToast(Toast toast) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = toast;
    }

    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = null;
    }
}
