/*
 * Shows a date picker for one question and reports the result as text to a DatePickerInterface
 * that onAttach finds on the parent fragment or else on the activity. The question id and an
 * optional earlier date travel in the arguments. onCreateDialog opens the picker on that date or
 * on today. OK reports the picked date formatted as MM/dd/yyyy, and an optional Clear button
 * reports an empty string.
 */
package com.pridenor.rc2module.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.DatePicker;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class DatePickerDialogFragment extends DialogFragment {

    private DatePickerInterface mListener;
    private int mQuestionId;

    public static DatePickerDialogFragment getInstance(int question, String previousDateString) {
        return DatePickerDialogFragment.getInstance(question, previousDateString, false);
    }

    public static DatePickerDialogFragment getInstance (int question, String previousDateString, boolean hideClearButton) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("question", question);
        // A null or empty earlier date is not stored, so the picker then opens on the current
        // date.
        if (!TextUtils.isEmpty(previousDateString)) {
            args.putString("date", previousDateString);
        }
        args.putBoolean("hide_clear", hideClearButton);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mQuestionId = getArguments().getInt("question");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        if (getArguments() != null && getArguments().containsKey("date")) {
            int month, day, year;
            DateTime dateTime = DateUtils.fromDatabaseToDate(getArguments().getString("date"));
            year = dateTime.getYear();
            // Joda-Time months run from 1 to 12 while Calendar uses 0 to 11, hence the minus one:
            // a stored March gives 3 from getMonthOfYear and 2 here.
            month = dateTime.getMonthOfYear() - 1;
            day = dateTime.getDayOfMonth();
            calendar.set(year, month, day);
        }

        // No date-set listener is passed; the OK button below reads the picker itself, so nothing
        // is reported until it is pressed.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(
                getActivity(),
                null,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        // Hides the calendar view so that only the picker fields are shown.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        // keep the keyboard away from the picker fields
        datePickerDialog.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // Touches outside the dialog don't dismiss it.
        datePickerDialog.setCanceledOnTouchOutside(false);
        if (!getArguments().getBoolean("hide_clear", false)) {
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener receives an empty string as the cleared value.
                    mListener.dateSelected(mQuestionId, "");
                }
            });
        }
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Use the exact date the user set in the picker
                datePickerDialog.getDatePicker().getYear();
                calendar.set(Calendar.YEAR, datePickerDialog.getDatePicker().getYear());
                // The picker's month is already 0-based like Calendar.MONTH, so unlike the parsing
                // above no shift is applied.
                calendar.set(Calendar.MONTH, datePickerDialog.getDatePicker().getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDatePicker().getDayOfMonth());

                // The pattern pads month and day to two digits, so month index 2 and day 5 format
                // as 03/05 followed by the four-digit year.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                String returnDate = sdf.format(calendar.getTime());
                mListener.dateSelected(mQuestionId, returnDate);
            }
        });

        return datePickerDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // As in the alert dialog, a parent fragment that implements the interface takes precedence
        // over the activity.
        if(getParentFragment() != null && getParentFragment() instanceof DatePickerInterface) {
            mListener = (DatePickerInterface) getParentFragment();
        } else if(activity instanceof DatePickerInterface) {
            mListener = (DatePickerInterface)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface DatePickerInterface {
        void dateSelected(int question, String date);
    }
}
