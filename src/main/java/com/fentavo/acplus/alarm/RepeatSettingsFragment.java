/*
 * Builds an alert dialog from a day-count picker (type 5 only), a begin and an end date button,
 * and for types 3, 4 and 7 a checklist whose item i stands for bit i of the value. Every widget
 * writes straight into mSettings, which onCreateDialog reads from the saved state or the arguments
 * and onSaveInstanceState writes back under the same key. OK runs set(), which checks the edited
 * repeat before reporting it; Cancel drops the edits.
 */
package com.fentavo.acplus.alarm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;
import com.fentavo.acplus.widget.ThemeDatePickerDialog;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Dialog for the value, begin and end of a repeat of type 2 (every day), 3 (days of the week: bits
 * 0-6 Monday to Sunday), 4 (days of the month: bits 0-30 the days, bit 31 the month end), 5
 * (every value days from begin) or 7 (bits 0-6 the weekdays, bits 7-12 the 1st to 5th and the
 * final week). The result goes to the host activity if it is a RepeatSettingsListener.
 */
public class RepeatSettingsFragment extends DialogFragment {
    /**
     * The one key used both in the arguments and in the saved instance state, so either can feed
     * onCreateDialog.
     */
    private static final String KEY_SETTINGS = "repeat.settings";
    /**
     * Upper bound of the type 5 picker, which offers intervals of 1 to 365 days.
     */
    private static final int MAX_DAYS = 365;

    /**
     * The repeat being edited; every listener in the dialog mutates this object, so its state when
     * OK is pressed is what set() checks and reports.
     */
    private RepeatSettings mSettings;

    /**
     * The dialog edits a copy kept in the arguments, so the caller's settings stay unchanged.
     */
    public static RepeatSettingsFragment newInstance(RepeatSettings settings) {
        RepeatSettingsFragment fragment = new RepeatSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_SETTINGS, settings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved state comes first, so edits made before the activity is recreated survive;
        // only a first creation reads the arguments.
        mSettings = (savedInstanceState != null ? savedInstanceState : getArguments()).getParcelable(KEY_SETTINGS);
        // Dialog widgets are built on a context wrapped in the app's current activity theme so
        // that they follow it.
        Context context = new ContextThemeWrapper(getActivity(),
                ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme().getThemeResId());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Only type 5 needs a count of days; the other types carry their value as bits or, for
        // type 2, ignore it.
        if (mSettings.type == 5) {
            NumberPicker days = new NumberPicker(context);
            days.setMinValue(1);
            days.setMaxValue(MAX_DAYS);
            days.setValue(mSettings.value);
            days.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mSettings.value = newVal;
                }
            });
            content.addView(days);
        }
        addDateButton(context, content, true);
        addDateButton(context, content, false);

        // The type is used as an index into repeat_types_entries, so that array must list the
        // types in their numeric order.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(getResources().getStringArray(R.array.repeat_types_entries)[mSettings.type])
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        set();
                    }
                });
        // Item i of the list stands for bit i of the value.
        String[] items = getItems();
        // Types 2 and 5 get no list, so their value is never changed here except by the type 5
        // picker.
        if (items != null) {
            boolean[] checked = new boolean[items.length];
            for (int i = 0; i < items.length; i++) {
                // For example type 3 with value 5 (binary 101) checks item 0 and item 2, Monday
                // and Wednesday.
                checked[i] = (mSettings.value & (1 << i)) != 0;
            }
            builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Each tick sets or clears one bit: checking item 1 on value 5 gives 7, and
                    // unchecking it again gives 5 & ~2 = 5.
                    mSettings.value = isChecked ? mSettings.value | (1 << which) : mSettings.value & ~(1 << which);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart, when the dialog built in onCreateDialog already exists.
        WidgetUtils.brandAlertDialog((AlertDialog) getDialog());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited object, not the arguments, so a recreated dialog resumes with the
        // user's unconfirmed changes.
        outState.putParcelable(KEY_SETTINGS, mSettings);
    }

    /**
     * The names of the value bits, or null for the types that have none.
     */
    private String[] getItems() {
        // getWeekdays is indexed by the Calendar day constants, Sunday = 1 to Saturday = 7, with
        // index 0 unused.
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        String[] items;
        switch (mSettings.type) {
            case 3:
            case 7:
                // Type 3 needs only the seven weekday names; type 7 adds six week names after
                // them, items 7 to 12.
                items = new String[mSettings.type == 3 ? 7 : 13];
                break;
            case 4:
                // Items 0 to 30 are the day numbers 1 to 31 and item 31 is the month end, matching
                // bit 31; the weekday loops below are skipped by returning here.
                items = new String[32];
                for (int i = 0; i < 31; i++) {
                    items[i] = Integer.toString(i + 1);
                }
                items[31] = getString(R.string.month_end);
                return items;
            default:
                return null;
        }
        // Bit 0 is Monday (Calendar.MONDAY = 2) and bit 6 Sunday (1).
        for (int i = 0; i < 7; i++) {
            // Traced: i = 0 gives weekdays[2], Monday; i = 5 gives weekdays[7], Saturday; i = 6
            // gives 7 % 7 + 1 = 1, Sunday.
            items[i] = weekdays[(i + 1) % 7 + 1];
        }
        int[] weeks = {R.string.first, R.string.second, R.string.third, R.string.fourth, R.string.fifth,
                R.string.final_week};
        for (int i = 7; i < items.length; i++) {
            // Item 7 gets weeks[0] and item 12 weeks[5]; for type 3 the array has length 7, so
            // this loop does not run.
            items[i] = getString(weeks[i - 7]);
        }
        return items;
    }

    /**
     * A button that shows the begin or end date and picks it. Only the begin of every few days
     * cannot be cleared.
     */
    private void addDateButton(Context context, LinearLayout content, final boolean begin) {
        final Button button = new Button(context);
        // Sets both the field and the label from the current value; the field is rewritten with
        // the same value.
        setDate(button, begin, begin ? mSettings.begin : mSettings.end);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar date = Calendar.getInstance();
                long current = begin ? mSettings.begin : mSettings.end;
                // A begin or end of 0 or less means not set, and the picker then opens on today.
                if (current > 0) {
                    date.setTimeInMillis(current);
                }
                DatePickerDialog dialog = new ThemeDatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                date.set(year, monthOfYear, dayOfMonth);
                                // The picked day, passed through Utils.truncDate, becomes the
                                // stored value and the button text at once.
                                setDate(button, begin, Utils.truncDate(date).getTimeInMillis());
                            }
                        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                // The begin of type 5 is the day the interval counts from, so its picker gets no
                // "not set" button.
                if (!begin || mSettings.type != 5) {
                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.not_set),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface d, int which) {
                                    // Storing 0 marks the date as unset; set() accepts an end of 0
                                    // or less as an open end.
                                    setDate(button, begin, 0);
                                }
                            });
                }
                dialog.show();
            }
        });
        content.addView(button);
    }

    private void setDate(Button button, boolean begin, long time) {
        if (begin) {
            mSettings.begin = time;
        } else {
            mSettings.end = time;
        }
        // A time of 0 or less shows the not_set text instead of a date with year.
        button.setText(getString(begin ? R.string.label_from : R.string.label_to) + " "
                + (time > 0 ? DateUtils.formatDateTime(getActivity(), time,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) : getString(R.string.not_set)));
    }

    /**
     * Hands the repeat on only if it can ring: some bit set (for type 7 a weekday and a week) and
     * no end before the begin.
     */
    private void set() {
        int value = mSettings.value;
        // Type 2 needs no bits; type 7 needs a weekday bit and a week bit, so 0x81 (Monday, first
        // week) passes while 0x01 gives value >> 7 == 0 and fails. An end earlier than the begin
        // also fails.
        boolean valid = (mSettings.type == 2 || (mSettings.type == 7 ? (value & 0x7F) != 0 && (value >> 7) != 0 : value != 0))
                && (mSettings.end <= 0 || mSettings.end >= mSettings.begin);
        // On invalid input, or a host activity that is not a listener, the dialog closes with
        // nothing reported.
        if (valid && getActivity() instanceof RepeatSettingsListener) {
            ((RepeatSettingsListener) getActivity()).onRepeatSet(mSettings.type, value, mSettings.begin, mSettings.end);
        }
    }

    /**
     * Receives the checked repeat: begin and end are day times in milliseconds, 0 when not set.
     */
    public interface RepeatSettingsListener {
        void onRepeatSet(int type, int value, long begin, long end);
    }
}
