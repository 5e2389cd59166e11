/*
 * Recolors dialogs and picker widgets to match the current theme from ThemeUtils. Framework views
 * are found by their android resource names through getIdentifier. Each view found gets the theme
 * color or a selectable background, and NumberPickers get a new divider set by reflection on a
 * private field. Views that are not found are skipped. Exceptions are logged, or ignored in the
 * reflection step, rather than thrown, so styling is best effort and may stop partway.
 */
package com.fentavo.acplus.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;

import java.lang.reflect.Field;

public class WidgetUtils {
    /**
     * Tints the title divider background and the title text of a plain dialog with the theme
     * color. AlertDialogs go to brandAlertDialog because their title view has a different id. A
     * null dialog is ignored.
     */
    public static void brandDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (dialog instanceof AlertDialog) {
            brandAlertDialog((AlertDialog) dialog);
            return;
        }
        try {
            ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(dialog.getContext());
            Resources res = dialog.getContext().getResources();
            int color = res.getColor(factory.getThemeColor());
            int viewID = res.getIdentifier("titleDivider", "id", "android");
            View v = dialog.getWindow().getDecorView().findViewById(viewID);
            if (v != null) {
                v.setBackgroundColor(color);
            }
            viewID = res.getIdentifier("title", "id", "android");
            // If the view under this id is not a TextView, the cast throws and the catch logs it;
            // a missing view comes back null and is skipped.
            TextView tv = (TextView) dialog.getWindow().getDecorView().findViewById(viewID);
            if (tv != null) {
                tv.setTextColor(color);
            }
        } catch (Exception e) {
            Log.e("Cannot style alert dialog.", e);
        }
    }

    /**
     * Besides the divider and title colors, gives the list rows and the positive, negative and
     * neutral buttons the theme's selectable item background.
     */
    public static void brandAlertDialog(AlertDialog dialog) {
        if (dialog == null) {
            return;
        }
        try {
            ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(dialog.getContext());
            Resources res = dialog.getContext().getResources();
            int color = res.getColor(factory.getThemeColor());
            int viewID = res.getIdentifier("titleDivider", "id", "android");
            View v = dialog.getWindow().getDecorView().findViewById(viewID);
            // The divider may be missing; the title, list and buttons are styled either way.
            if (v != null) {
                v.setBackgroundColor(color);
            }
            viewID = res.getIdentifier("alertTitle", "id", "android");
            TextView tv = (TextView) dialog.getWindow().getDecorView().findViewById(viewID);
            if (tv != null) {
                tv.setTextColor(color);
            }
            ListView lv = dialog.getListView();
            if (lv != null) {
                lv.setSelector(factory.getActivityTheme().getResTheme().getSelectableItemBackgroundResId());
            }

            // A dialog without one of these buttons returns null for it, and that button is
            // skipped.
            brandButton(dialog.getButton(DialogInterface.BUTTON_POSITIVE), factory.getActivityTheme().getResTheme().getSelectableItemBackgroundResId());
            brandButton(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), factory.getActivityTheme().getResTheme().getSelectableItemBackgroundResId());
            brandButton(dialog.getButton(DialogInterface.BUTTON_NEUTRAL), factory.getActivityTheme().getResTheme().getSelectableItemBackgroundResId());
        } catch (Exception e) {
            Log.e("Cannot style alert dialog.", e);
        }
    }

    private static void brandButton(Button button, int backgroundId) {
        if (button != null) {
            button.setBackgroundResource(backgroundId);
        }
    }

    /**
     * Looks up the year, day and month NumberPickers inside the DatePicker's own view tree. A
     * child that is not found comes back null, and brandNumberPicker skips it.
     */
    public static void brandDatePicker(DatePicker picker) {
        if (picker == null) {
            return;
        }
        try {
            ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(picker.getContext());
            Resources res = picker.getContext().getResources();
            int viewID = res.getIdentifier("year", "id", "android");
            brandNumberPicker((NumberPicker) picker.findViewById(viewID), factory);
            viewID = res.getIdentifier("day", "id", "android");
            brandNumberPicker((NumberPicker) picker.findViewById(viewID), factory);
            viewID = res.getIdentifier("month", "id", "android");
            brandNumberPicker((NumberPicker) picker.findViewById(viewID), factory);
        } catch (Exception e) {
            Log.e("Cannot style DatePicker.", e);
        }
    }

    /**
     * Same as brandDatePicker, for the hour, minute and amPm children of a TimePicker.
     */
    public static void brandTimePicker(TimePicker picker) {
        if (picker == null) {
            return;
        }
        try {
            ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(picker.getContext());
            Resources res = picker.getContext().getResources();
            int viewID = res.getIdentifier("hour", "id", "android");
            brandNumberPicker((NumberPicker) picker.findViewById(viewID), factory);
            viewID = res.getIdentifier("minute", "id", "android");
            brandNumberPicker((NumberPicker) picker.findViewById(viewID), factory);
            viewID = res.getIdentifier("amPm", "id", "android");
            brandNumberPicker((NumberPicker) picker.findViewById(viewID), factory);
        } catch (Exception e) {
            Log.e("Cannot style DatePicker.", e);
        }
    }

    /**
     * Overload that styles a single NumberPicker directly.
     */
    public static void brandTimePicker(NumberPicker picker) {
        if (picker == null) {
            return;
        }
        try {
            ThemeFactory factory = ThemeUtils.getCurrentThemeFactory(picker.getContext());
            brandNumberPicker(picker, factory);
        } catch (Exception e) {
            Log.e("Cannot style NumberPicker.", e);
        }
    }

    /**
     * Loads the theme's divider drawable and writes it into NumberPicker's private
     * mSelectionDivider. The drawable is loaded before the reflection, so a bad resource id throws
     * into the caller's catch.
     */
    private static void brandNumberPicker(NumberPicker picker, ThemeFactory factory) {
        if (picker != null) {
            setFieldDrawable(picker, "mSelectionDivider", picker.getContext().getResources().getDrawable(factory.getActivityTheme().getResTheme().getNumberPickerDividerResId()));
        }
    }

    /**
     * getDeclaredField looks only at the object's own class, so for a NumberPicker subclass the
     * field is not found. That failure and any other reflection failure are swallowed, and the
     * picker keeps its divider.
     */
    private static void setFieldDrawable(Object picker, String fieldName, Drawable colorDrawable) {
        try {
            Field f = picker.getClass().getDeclaredField(fieldName);
            if (f != null) {
                f.setAccessible(true);
                f.set(picker, colorDrawable);
            }
        } catch (Exception e) {
        }
    }
}
