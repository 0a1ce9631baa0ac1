/*
 * Shows a preference question as a numbered set of slots, each opening the shared selection picker
 * for its position. The chosen answer for each slot lives in the answers array at that position.
 * setAnswer rebuilds the user's stored list for the question from that array, skipping empty
 * slots, so stored order follows slot order. setupPreferenceQuestion must run before setEnabled or
 * setAnswer, since both use preferenceContainer.
 */
package com.pridenor.rc2module.views.formviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.RC2Answers;
import com.pridenor.rc2module.models.RC2FieldAnswer;
import com.pridenor.rc2module.models.RC2FormQuestion;
import com.pridenor.rc2module.models.RC2User;

import java.util.ArrayList;

public class PreferenceQuestionView extends KioskQuestionView {

	/**
	 * Its length is the number of preference slots; slot i holds the (i+1)th choice or null.
	 */
	private RC2FieldAnswer[] answers;
	private LinearLayout preferenceContainer;

	public PreferenceQuestionView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Inflated in the constructor so the header and layout_preferences exist when setup looks
		// them up.
		LayoutInflater.from(getContext()).inflate(R.layout.kiosk_form_preference_row, this, true);
	}

	public void setupPreferenceQuestion(RC2FormQuestion kioskFormElement, RC2User candidateInfo)
	{
		mKioskFormElement = kioskFormElement;
		mCandidateInfo = candidateInfo;
		answers = new RC2FieldAnswer[mKioskFormElement.getPreferenceSelectNumber()];

		ArrayList<RC2FieldAnswer> startingSelections = mCandidateInfo.getAnswers().get(mKioskFormElement.getQuestionId());

		((TextView) findViewById(R.id.kiosk_field_header)).setText(mKioskFormElement.getLabel());

		preferenceContainer = (LinearLayout) findViewById(R.id.layout_preferences);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		for (int i = 0; i < mKioskFormElement.getPreferenceSelectNumber(); i++) {
			final View preferenceButtonContainerView = inflater.inflate(R.layout.kiosk_form_preference, preferenceContainer, false);

			final TextView label = (TextView) preferenceButtonContainerView.findViewById(R.id.preference_label);
			label.setText(getContext().getString(R.string.preference_string, ordinal(i + 1)));

			final TextView selector = (TextView) preferenceButtonContainerView.findViewById(R.id.kiosk_field_body);

			// Only the first getPreferenceRequired slots show the hint, e.g. 2 required of 3 marks
			// the first and second.
			if (i < mKioskFormElement.getPreferenceRequired() && mKioskFormElement.isRequired()) {
				selector.setHint(RC2Module.getContext().getString(R.string.required));
			}

			// Stored answers fill slots by their list position.
			if (startingSelections != null && startingSelections.size() > i && startingSelections.get(i) != null) {
				selector.setText(startingSelections.get(i).toString());
				answers[i] = startingSelections.get(i);
			}

			final int position = i;
			selector.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					displayQuestionOptions(mKioskFormElement, position);
					label.requestFocus();
				}
			});
			preferenceContainer.addView(preferenceButtonContainerView);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		int preferences = preferenceContainer.getChildCount();
		for (int i = 0; i < preferences; i++) {
			preferenceContainer.getChildAt(i).findViewById(R.id.kiosk_field_body).setEnabled(enabled);
		}
	}

	protected void displayQuestionOptions(RC2FormQuestion entry, int index) {

		// Empty slots are sent to the picker as 0.
		int[] newOptionIds = new int[answers.length];

		for (int j = 0; j < answers.length; j++) {
			if (answers[j] != null) {
				newOptionIds[j] = answers[j].getOptionId();
			}
		}

		mCallback.showSelectionView(entry, newOptionIds, index);
	}

	public void setAnswer(int index, ArrayList<RC2Answers> selectedAnswers) {
		// make new answer
		RC2FieldAnswer newAnswer = null;
		String preferenceString = "";

		// An empty selection clears the slot to null with blank text; otherwise only the first
		// selected answer is used.
		if (selectedAnswers.size() != 0) {
			newAnswer = new RC2FieldAnswer(mCandidateInfo.getUserId(), mKioskFormElement.getQuestionId(), selectedAnswers.get(0).getAnswerId(),
					selectedAnswers.get(0).getLabel(), index);
			newAnswer.setAnswerType(RC2FormQuestion.AnswerType.PREFERENCE);
			preferenceString = selectedAnswers.get(0).getLabel();
		}

		answers[index] = newAnswer;

		// set the text of the view that was selected
		((TextView) preferenceContainer.getChildAt(index).findViewById(R.id.kiosk_field_body)).setText(preferenceString);

		// The list is rebuilt from the slots, e.g. slots [A, null, C] are stored as [A, C].
		mCandidateInfo.getAnswers().remove(mKioskFormElement.getQuestionId());

		for (RC2FieldAnswer preferenceAnswer : answers) {
			if (preferenceAnswer != null) {
				ArrayList<RC2FieldAnswer> allAnswers = mCandidateInfo.getAnswers().get(mKioskFormElement.getQuestionId());
				if (allAnswers == null) {
					allAnswers = new ArrayList<>();
				}
				allAnswers.add(preferenceAnswer);
				mCandidateInfo.getAnswers().put(mKioskFormElement.getQuestionId(), allAnswers);
			}
		}

		// An all-empty question still gets an empty list rather than no entry.
		if (mCandidateInfo.getAnswers().get(mKioskFormElement.getQuestionId()) == null) {
			mCandidateInfo.getAnswers().put(mKioskFormElement.getQuestionId(), new ArrayList<RC2FieldAnswer>());
		}
	}

	/**
	 * Checking i % 100 first gives the teens "th", e.g. 112 becomes "112th" while 22 becomes
	 * "22nd".
	 */
	private String ordinal(int i) {
		String[] sufixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
		switch (i % 100) {
			case 11:
			case 12:
			case 13:
				return i + "th";
			default:
				return i + sufixes[i % 10];
		}
	}
}
