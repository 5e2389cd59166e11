package com.fentavo.acplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The options menu that the window built for an activity's action bar. ShadowActivity's own
 * getOptionsMenu sees only menus made by Activity.onCreateOptionsMenu, which the app's activities
 * override without calling.
 */
public final class OptionsMenu {
    private OptionsMenu() {
    }

    public static Menu of(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }
}
