/*
 * Shows a themed dialog in which the user picks one day, or a start and an end day, along with a
 * name and a yearly-repeat flag, and hands the result to a listener. A spinner chooses the mode:
 * position 0 means a single day, and any other position means a range entered in two steps, start
 * first and end second. The picker's change listener, the Set button and the spinner all share
 * mStartDate, mEndDate, isEndDate and mInputType. Of these, isEndDate decides which calendar the
 * picker edits. The initial date and the listener live only in fields, while the label travels in
 * the arguments bundle.
 */
package com.fentavo.acplus.specifiyday;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fentavo.acplus.R;
import com.fentavo.acplus.theme.ThemeFactory;
import com.fentavo.acplus.theme.ThemeUtils;
import com.fentavo.acplus.utils.Utils;
import com.fentavo.acplus.utils.WidgetUtils;

import java.util.Calendar;

public class SpecificDayPickerFragment extends DialogFragment {
	/**
	 * Receives the chosen days; when the end step was never reached, start and end are the same
	 * Calendar object.
	 */
	public interface SingleDatePickerDialogListener {
		public void onDialogDateSet(Calendar start, Calendar end, String name, boolean repeatYear);
	}

	private static final String KEY_LABEL = "label";

	private Calendar mStartDate;
	private Calendar mEndDate;
	/**
	 * True while the second step of a range is shown; the picker then writes into mEndDate instead
	 * of mStartDate.
	 */
	private boolean isEndDate;
	/**
	 * Spinner position: 0 means a single day, and any other value means a range.
	 */
	private int mInputType;
	private SingleDatePickerDialogListener mListener;
	private EditText mLabelBox;
	private CheckBox mRepeatYear;
	private TextView mFromTo;

	/**
	 * The date is kept by reference and may be null, in which case the view falls back to
	 * tomorrow. The picker later changes the caller's Calendar in place.
	 */
	public static SpecificDayPickerFragment newInstance(Calendar date, final String label, SingleDatePickerDialogListener listener) {
		SpecificDayPickerFragment frag = new SpecificDayPickerFragment();

		final Bundle args = new Bundle();
		args.putString(KEY_LABEL, label);

		frag.setCurrentDate(date);
		frag.setListener(listener);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NO_TITLE, 0);
		// The date and the listener are only fields, so the fragment is kept over a
		// configuration change.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Bundle args = getArguments();

		ThemeFactory tf = ThemeUtils.getCurrentThemeFactory(getActivity());
		Resources res = getActivity().getResources();
		String label = args.getString(KEY_LABEL);

		inflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), tf.getActivityTheme().getThemeResId()));
		final View dialogView = inflater.inflate(R.layout.specific_day_picker_dialog, container, false);

		dialogView.setBackgroundColor(res.getColor(
				tf.getDialogTheme().getBackgroundColorId()));

		dialogView.findViewById(R.id.dialog_content).setBackgroundColor(
				res.getColor(tf.getDialogTheme().getContentBackgroundColorId()));

		// Only the no-date case builds an end calendar here; otherwise mEndDate is first built by
		// the Set button when the end step begins.
		if (mStartDate == null) {
			mStartDate = Utils.getTomorrow();
			mEndDate = (Calendar)mStartDate.clone();
		}

		mLabelBox = dialogView.findViewById(R.id.specific_day_name);
		mFromTo = dialogView.findViewById(R.id.from_to);
		mRepeatYear = dialogView.findViewById(R.id.year_repeat_onoff);
		mRepeatYear.setTextColor(res.getColor(tf.getThemeColor()));
		Spinner inputType = dialogView.findViewById(R.id.input_type);
		// Each new view starts in single-day mode on the start step, even when the kept fragment
		// had been in the middle of a range.
		inputType.setSelection(0);
		isEndDate = false;
		mInputType = 0;
		mFromTo.setVisibility(View.GONE);
		if (label != null && label.length() > 0) {
			mLabelBox.setText(label);
		}

		mLabelBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					final InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mLabelBox.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		final TextView dateDisplay = dialogView.findViewById(R.id.date_display);
		final DatePicker picker = dialogView.findViewById(R.id.date_picker);

		WidgetUtils.brandDatePicker(picker);

		// Selectable range: today up to one year ahead
		final Calendar ca = Utils.getToday();
		picker.setMinDate(ca.getTimeInMillis());
		// Example: with today at 10 March 2024, adding a year and going back a day makes 9 March
		// 2025 the last selectable day.
		ca.add(Calendar.YEAR, 1);
		ca.add(Calendar.DAY_OF_MONTH, -1);
		picker.setMaxDate(ca.getTimeInMillis());

		final DatePicker.OnDateChangedListener ls = new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int month, int day) {
				// The picker edits the calendar owned by the current step in place, so the stored
				// Calendar objects carry the selection.
				if(isEndDate){
					mEndDate.set(year, month, day);
					setDateDisplay(dateDisplay, mEndDate);
				} else {
					mStartDate.set(year, month, day);
					setDateDisplay(dateDisplay, mStartDate);
				}
			}
		};

		setDateDisplay(dateDisplay, mStartDate);
		picker.init(mStartDate.get(Calendar.YEAR), mStartDate.get(Calendar.MONTH),
				mStartDate.get(Calendar.DAY_OF_MONTH), ls);

		Button cancelButton = dialogView.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SpecificDayPickerFragment.this.dismiss();
			}
		});

		final Button setButton = dialogView.findViewById(R.id.setButton);
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Single-day mode, or the end step of a range, finishes the dialog; otherwise the
				// first press moves from the start step to the end step.
				if (mInputType == 0 || isEndDate) {
					set();
				} else {
					// The end starts one day after the start, so a start of 5 May gives an end of
					// 6 May. The start then becomes the earliest pickable day.
					mEndDate = (Calendar)mStartDate.clone();
					mEndDate.add(Calendar.DAY_OF_MONTH, 1);
					Calendar temp = Utils.getToday();
					temp.add(Calendar.YEAR, - 1);
					picker.setMinDate(temp.getTimeInMillis());
					picker.setMinDate(mStartDate.getTimeInMillis());
					// Only now: a new min date reports the picker's day, still the start, to the
					// listener.
					isEndDate = true;
					picker.init(mEndDate.get(Calendar.YEAR), mEndDate.get(Calendar.MONTH),
							mEndDate.get(Calendar.DAY_OF_MONTH), ls);
					setDateDisplay(dateDisplay, mEndDate);
					// The button now reads Set, because the next press finishes the range.
					setButton.setText(R.string.picker_set);
				}
			}
		});

		inputType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any change of mode returns to the start step and restores today as the earliest
				// day, undoing the start-date minimum set for an end step.
				mInputType = position;
				isEndDate = false;
				if (mInputType == 0) {
					mFromTo.setVisibility(View.GONE);
					setButton.setText(R.string.picker_set);
				} else {
					mFromTo.setVisibility(View.VISIBLE);
					setButton.setText(R.string.picker_next);
				}

				Calendar tempMax = Utils.getToday();
				tempMax.add(Calendar.YEAR, -1);
				picker.setMinDate(tempMax.getTimeInMillis());
				picker.setMinDate(Utils.getToday().getTimeInMillis());
				picker.init(mStartDate.get(Calendar.YEAR), mStartDate.get(Calendar.MONTH),
						mStartDate.get(Calendar.DAY_OF_MONTH), ls);
				setDateDisplay(dateDisplay, mStartDate);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return dialogView;
	}

	@Override
	public void onDestroyView() {
		// The kept fragment outlives this dialog; its dismissal must not remove the fragment.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	private void setDateDisplay(TextView dateDisplay, Calendar date) {
		if (mInputType != 0) {
			// Labels the shown date as the from or the to end of a range; in single-day mode the
			// label stays hidden.
			mFromTo.setText(isEndDate ? R.string.label_to: R.string.label_from);
		}
		dateDisplay.setText(DateUtils.formatDateTime(getActivity(),
				date.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_SHOW_YEAR
						| DateUtils.FORMAT_SHOW_WEEKDAY));
	}

	private void setCurrentDate(Calendar date) {
		mStartDate = date;
	}

	private void setListener(SingleDatePickerDialogListener listener) {
		mListener = listener;
	}

	/**
	 * Dismisses first, then reports. The end passed is mEndDate only once the end step was
	 * reached, so single-day mode yields the start for both.
	 */
	private void set() {
		dismiss();

		if(mListener != null)
			mListener.onDialogDateSet(mStartDate, isEndDate? mEndDate: mStartDate, mLabelBox.getText().toString(), mRepeatYear.isChecked());
	}
}
