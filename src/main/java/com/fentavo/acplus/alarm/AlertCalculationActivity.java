package com.fentavo.acplus.alarm;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fentavo.acplus.R;

import java.util.Random;

/**
 * Dismiss screen that needs sums answered to stop the alarm. alertTypeExt holds "degree,count"
 * (arrays caculation_degree_values and caculation_num): degree 0, 1 or 2 gives operands of one,
 * two or three digits, and count sums must be answered right.
 */
public class AlertCalculationActivity extends AlertWakeupBaseActivity {
    private final Random mRandom = new Random();
    private TextView mInfo;
    private TextView mQuestion;
    private EditText mAnswer;
    private int mMin;
    private int mCount;
    private int mCurCount;
    private int mResult;

    @Override
    protected int getLayoutId() {
        return R.layout.alarm_alert_wakeup_calculation;
    }

    @Override
    protected void updateWakeupLayout(ViewGroup wakeupLayout) {
        String[] datas = mAlarmSettings.alertTypeExt.split(",");
        // Degree 0 gives 1 to 9, degree 1 gives 10 to 99, degree 2 gives 100 to 999.
        mMin = (int) Math.pow(10, Integer.parseInt(datas[0]));
        mCount = Integer.parseInt(datas[1]);
        mCurCount = 0;

        int themeColor = getResources().getColor(mThemeFactory.getThemeColor());
        mInfo = (TextView) wakeupLayout.findViewById(R.id.calculation_info);
        mInfo.setTextColor(themeColor);
        mQuestion = (TextView) wakeupLayout.findViewById(R.id.calculation_question);
        mQuestion.setTextColor(themeColor);
        mAnswer = (EditText) wakeupLayout.findViewById(R.id.calculation_answer);
        nextQuestion();

        wakeupLayout.findViewById(R.id.calculation_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAnswer();
            }
        });
        Button back = (Button) wakeupLayout.findViewById(R.id.back_button);
        back.setTextColor(themeColor);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoButtonView(true);
            }
        });
    }

    /**
     * A right answer counts and, once count sums are answered, stops the alarm; a wrong one is
     * cleared and the same sum stays.
     */
    private void checkAnswer() {
        if (!mAnswer.getText().toString().equals(String.valueOf(mResult))) {
            mAnswer.setText("");
            return;
        }
        mCurCount++;
        if (mCurCount >= mCount) {
            dismiss();
        } else {
            nextQuestion();
        }
    }

    private void nextQuestion() {
        int a = mMin + mRandom.nextInt(mMin * 9);
        int b = mMin + mRandom.nextInt(mMin * 9);
        mResult = a + b;
        mQuestion.setText(a + " + " + b + " =");
        mAnswer.setText("");
        mInfo.setText(getString(R.string.label_number) + " " + mCurCount + " / " + mCount);
    }

    @Override
    protected void onShowButton() {
        // The sums answered so far are kept while the buttons show.
    }

    @Override
    protected void onShowDismiss() {
        mAnswer.requestFocus();
    }
}
