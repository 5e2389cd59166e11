/*
 * Provides a dialog preference base whose dialog content is inflated under the current activity
 * theme and whose shown dialog is passed to WidgetUtils.brandDialog.
 */
package com.fentavo.acplus.widget;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.WidgetUtils;

/**
 * Custom dialog preference whose dialog view and dialog follow the current theme.
 */
public class ThemeDialogPreference extends DialogPreference {

    public ThemeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateDialogView() {
        ContextThemeWrapper themeContext = new ContextThemeWrapper(getContext(), ThemeUtils
                .getCurrentThemeFactory(getContext()).getActivityTheme().getThemeResId());
        // With a null root, the layout parameters of the layout's root element are not applied
        // against any parent.
        return LayoutInflater.from(getContext()).cloneInContext(themeContext).inflate(
                getDialogLayoutResource(), null);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // This must follow super.showDialog, since only then has the dialog been created for
        // getDialog to return.
        WidgetUtils.brandDialog(getDialog());
    }
}
