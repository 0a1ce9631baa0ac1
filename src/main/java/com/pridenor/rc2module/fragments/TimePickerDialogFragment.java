/*
 * Shows a time picker for one question and sends the chosen time as readable text to a parent
 * fragment or activity implementing TimePickerInterface. getInstance packs the question id, an
 * optional initial time and the hide-clear flag. onCreateDialog seeds the picker from that time,
 * or from the current time. The result comes from onTimeSet, or from the Clear button, which sends
 * an empty string.
 */
package com.pridenor.rc2module.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.TimePicker;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.util.DateUtils;

import java.util.Calendar;

import org.joda.time.DateTime;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private int mQuestionId;
	private TimePickerInterface mListener;

	/**
	 * The initial value is only passed on if it isn't empty
	 */
	public static TimePickerDialogFragment getInstance(int questionId, String initialValue, boolean hideClear) {
		TimePickerDialogFragment fragment = new TimePickerDialogFragment();
		Bundle bundle = new Bundle();

		bundle.putInt("question", questionId);

		if (!TextUtils.isEmpty(initialValue)) {
			bundle.putString("time", initialValue);
		}

		bundle.putBoolean("hide_clear", hideClear);
		fragment.setArguments(bundle);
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

		// Without a "time" argument the picker starts at the current hour and minute.
		Calendar cal = Calendar.getInstance();
		if (getArguments() != null && getArguments().containsKey("time")) {
			DateTime time = DateUtils.fromReadableTimeToDate(getArguments().getString("time"));
			// The date part is a fixed placeholder; only hour and minute are read back.
			cal.set(1,1,1, time.getHourOfDay(), time.getMinuteOfHour());
		}

		TimePickerDialog result = new TimePickerDialog(getActivity(),this,
				cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE),
				false);
		// Touching outside the dialog does not close it.
		result.setCanceledOnTouchOutside(false);
		//add the clear button unless it should be hidden
		if(!getArguments().getBoolean("hide_clear", false)){
			result.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_clear), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An empty string tells the listener the value was cleared.
					mListener.timeSelected(mQuestionId, "");
				}
			});
		}

		return result;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// if this is from a fragment or from an activity
		if(getParentFragment() != null && getParentFragment() instanceof TimePickerInterface){
			mListener = (TimePickerInterface) getParentFragment();
		} else if(activity instanceof TimePickerInterface){
			mListener = (TimePickerInterface) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mListener = null;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// A fixed date with the picked hour and minute; only the time part is formatted.
		DateTime time = new DateTime(1,1,1,hourOfDay, minute);
		mListener.timeSelected(mQuestionId, DateUtils.fromDateToReadableTime(time));
	}

	public interface TimePickerInterface {
		public void timeSelected(int questionId, String time);
	}
}
