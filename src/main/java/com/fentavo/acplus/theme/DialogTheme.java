/*
 * Contract for the two color resource ids that a dialog's background layers use.
 */
package com.fentavo.acplus.theme;

public interface DialogTheme {

    int getBackgroundColorId();

    int getContentBackgroundColorId();
}
