package com.fentavo.acplus;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run: Robolectric's default ShadowTabHost adds each tab
 * indicator to the TabHost itself instead of its TabWidget and never shows tab content, so the
 * main screen would have no tab bar. Both are registered for all tests in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    /** Lets the framework's own TabSpec run, whose indicator and content the real TabHost uses. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
