/*
 * Shows a single-line text box in an alert dialog themed from the current activity theme and
 * returns the trimmed text with the caller's tag. The tag, the initial label, the title and the
 * required flag travel in the fragment arguments, which outlive the fragment instance, while
 * mListener is a plain field filled only by newInstance. onCreateDialog builds the view and
 * buttons, and onStart brands the dialog once it exists.
 */
package com.fentavo.acplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.WidgetUtils;

/**
 * Dialog for entering a label. OK hands the text and the caller's tag to the listener. The
 * listener is not kept over a recreation of the dialog, and OK then does nothing.
 */
public class LabelDialogFragment extends DialogFragment {
    /**
     * Argument keys, read back in onCreateDialog and the OK handler.
     */
    private static final String KEY_TAG = "tag";
    private static final String KEY_LABEL = "label";
    private static final String KEY_TITLE = "title";
    private static final String KEY_REQUIRED = "required";

    private LabelDialogListener mListener;
    private EditText mLabelBox;

    /**
     * title null shows the default title. With required, an empty label is not handed on.
     */
    public static LabelDialogFragment newInstance(Parcelable tag, String label, String title, boolean required,
            LabelDialogListener listener) {
        LabelDialogFragment fragment = new LabelDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_TAG, tag);
        args.putString(KEY_LABEL, label);
        args.putString(KEY_TITLE, title);
        args.putBoolean(KEY_REQUIRED, required);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        ContextThemeWrapper context = new ContextThemeWrapper(getActivity(),
                ThemeUtils.getCurrentThemeFactory(getActivity()).getActivityTheme().getThemeResId());
        mLabelBox = new EditText(context);
        // A fixed id lets the framework save and restore the typed text with the view hierarchy; a
        // view without an id keeps no state across recreation.
        mLabelBox.setId(android.R.id.edit);
        mLabelBox.setSingleLine(true);
        // The text restores itself from the saved state; only a new dialog takes the label.
        if (savedInstanceState == null && args.getString(KEY_LABEL) != null) {
            mLabelBox.setText(args.getString(KEY_LABEL));
            // Puts the cursor after the prefilled text, so typing appends to it.
            mLabelBox.setSelection(mLabelBox.getText().length());
        }
        String title = args.getString(KEY_TITLE);
        return new AlertDialog.Builder(context)
                .setTitle(title == null ? getString(R.string.label) : title)
                .setView(mLabelBox)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed first, so with required a label of only spaces, "   ", becomes
                        // "" and is not handed on, and the dialog still closes.
                        String label = mLabelBox.getText().toString().trim();
                        // Cancel has no listener, so it only closes the dialog.
                        if (mListener != null && !(args.getBoolean(KEY_REQUIRED) && TextUtils.isEmpty(label))) {
                            mListener.onDialogLabelSet((Parcelable) args.getParcelable(KEY_TAG), label);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart, where DialogFragment shows the dialog, so the dialog's views
        // exist when they are branded.
        WidgetUtils.brandAlertDialog((AlertDialog) getDialog());
    }

    public interface LabelDialogListener {
        void onDialogLabelSet(Parcelable tag, String label);
    }
}
