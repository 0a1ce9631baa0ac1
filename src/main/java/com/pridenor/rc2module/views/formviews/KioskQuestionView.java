/*
 * Builds one form-question row bound to a user record and keeps the two in step. The static
 * factory either returns the preference subclass or inflates the question's own layout, and
 * setupDefaultQuestion prefills the input from the user's main fields or stored answers before
 * wiring listeners. Typed text goes back through afterTextChanged, either to the user's field
 * setters or to updateAnswer, which keeps one answer at index 0 of the question's list. Select and
 * date questions go to the callback, so setCallback must run before those inputs are tapped.
 */
package com.pridenor.rc2module.views.formviews;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.RC2FieldAnswer;
import com.pridenor.rc2module.models.RC2FormQuestion;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.FieldUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KioskQuestionView extends LinearLayout implements Serializable {

	protected KioskQuestionCallback mCallback;
	protected RC2FormQuestion mKioskFormElement;
	protected RC2User mCandidateInfo;

	protected TextView mInput;

	/**
	 * When true, an already answered question stays visible even if "collect_forms_show_completed"
	 * is off; it must be set before setViewOptions, because setupDefaultQuestion reads it, which
	 * is why the factory sets it first.
	 */
	private Boolean ignoreHideFlag = false;

	public KioskQuestionView(Context context) {
		super(context);
	}

	public KioskQuestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static KioskQuestionView getView(Context context, RC2FormQuestion kioskFormElement, RC2User candidateInfo,
											boolean ignoreHideFlag) {
		return getView(context, kioskFormElement, candidateInfo, ignoreHideFlag, false);
	}

	/**
	 * PREFERENCE questions get the subclass and never see ignoreHideFlag or removeAutosuggest;
	 * every other type gets a plain row. The tag is the question id, so a caller can find the row
	 * for a question.
	 */
	public static KioskQuestionView getView(Context context, RC2FormQuestion kioskFormElement, RC2User candidateInfo,
											boolean ignoreHideFlag, boolean removeAutosuggest) {
		KioskQuestionView toReturn;
		if (kioskFormElement.getAnswerType().equals(RC2FormQuestion.AnswerType.PREFERENCE)) {
			toReturn = new PreferenceQuestionView(context);
			((PreferenceQuestionView) toReturn).setupPreferenceQuestion(kioskFormElement, candidateInfo);
		}
		else {
			toReturn = new KioskQuestionView(context);
			toReturn.setIgnoreHideFlag(ignoreHideFlag);
			toReturn.setViewOptions(kioskFormElement, candidateInfo, removeAutosuggest);
		}

		toReturn.setTag(kioskFormElement.getQuestionId());
		return toReturn;
	}

	public void setViewOptions(RC2FormQuestion kioskFormElement, RC2User candidateInfo, boolean removeAutosuggest)
	{
		mKioskFormElement = kioskFormElement;
		mCandidateInfo = candidateInfo;

		// The question picks the layout; it must contain kiosk_field_header and kiosk_field_body,
		// since setupDefaultQuestion looks both up with no null check.
		LayoutInflater.from(getContext()).inflate(mKioskFormElement.getViewId(), this, true);

		setupDefaultQuestion(removeAutosuggest);
	}

	public void setCallback(KioskQuestionCallback callback) {
		mCallback = callback;
	}

	public void setIgnoreHideFlag(Boolean ignoreHideFlag) {
		this.ignoreHideFlag = ignoreHideFlag;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// mInput stays null until setViewOptions has run, and in the preference subclass it is
		// never set.
		if (mInput != null) {
			mInput.setEnabled(enabled);
		}
	}

	private void setupDefaultQuestion(boolean removeAutosuggest)
	{
		TextView header = (TextView) findViewById(R.id.kiosk_field_header);
		mInput = (TextView) findViewById(R.id.kiosk_field_body);

		if (removeAutosuggest) {
			FieldUtils.removeAutoSuggestFromEditTexts(this);
		}
		// With removeAutosuggest false, every question gets the wrapping flags, not only LONG_TEXT
		// ones.
		if (mKioskFormElement.getAnswerType().equals(RC2FormQuestion.AnswerType.LONG_TEXT) || !removeAutosuggest) {
			addLongTextFlags();
		}

		header.setText(mKioskFormElement.getLabel());

		if (!mKioskFormElement.getMainFieldType().equals(RC2FormQuestion.MainFieldType.UNKNOWN)) {
			switch (mKioskFormElement.getMainFieldType()) {
				case FIRST_NAME:
					mInput.setText(mCandidateInfo.getFirstName());
					break;
				case LAST_NAME:
					mInput.setText(mCandidateInfo.getLastName());
					break;
				case PHONE_NUMBER:
					mInput.setText(mCandidateInfo.getPhoneNumber());
					break;
				case EMAIL_ADDRESS:
					mInput.setText(mCandidateInfo.getEmailAddress());
					break;
			}
		}
		else
		{
			// Stored answers are joined with ", " and HTML-decoded, e.g. "A &amp; B" and "C"
			// become "A & B, C".
			ArrayList<RC2FieldAnswer> answers = mCandidateInfo.getAnswers().get(mKioskFormElement.getQuestionId());
			if (answers != null) {
				String answerText = Html.fromHtml(TextUtils.join(", ", answers)).toString();
				mInput.setText(answerText);

				boolean showCompleted = RC2Module.getSharedPreferences().getBoolean("collect_forms_show_completed", false);

				// Hiding also writes the joined text into the first stored answer through
				// updateAnswer, so a two-answer list ends up with "A, B" as its first answer's
				// text.
				if (!showCompleted && !ignoreHideFlag) {
					setVisibility(GONE);
					updateAnswer(answerText);
				}

				// A non-null, non-zero option id marks a choice answer; the list is retyped as
				// multi-select when it has more than one entry.
				if (answers.get(0).getOptionId() != null && answers.get(0).getOptionId() != 0) {
					boolean isMultiSelect = (answers.size() > 1);
					for (RC2FieldAnswer answer: answers) {
						answer.setAnswerType(isMultiSelect ? RC2FormQuestion.AnswerType.MULTIPLE_SELECT : RC2FormQuestion.AnswerType.SINGLE_SELECT);
					}
				}
			}
		}

		if (mKioskFormElement.isRequired()) {
			mInput.setHint(RC2Module.getContext().getString(R.string.required));
		}

		// For BUTTON rows the row itself takes focus and hides the keyboard, and taps on the input
		// open a picker instead of editing; clearing focus afterwards keeps the input from staying
		// focused.
		if (mKioskFormElement.getDisplayType().equals(RC2FormQuestion.DisplayType.BUTTON)) {
			setFocusable(true);
			setFocusableInTouchMode(true);

			setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});

			mInput.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					RC2FormQuestion.AnswerType answerType = mKioskFormElement.getAnswerType();

					if (answerType == RC2FormQuestion.AnswerType.MULTIPLE_SELECT
							|| answerType == RC2FormQuestion.AnswerType.SINGLE_SELECT
							|| answerType == RC2FormQuestion.AnswerType.DATE) {
						displayQuestionOptions(mKioskFormElement);
					}
					mInput.clearFocus();
				}
			});
		}

		mInput.addTextChangedListener(new TextWatcher() {
			private String original;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Captured before each edit so the callback fires only when the text really
				// differs; setting the same text again does not notify.
				original = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For NUMBER questions every non-digit is removed wherever it was typed, e.g. "1a2"
				// becomes "12".
				if (mKioskFormElement.getAnswerType().equals(RC2FormQuestion.AnswerType.NUMBER) && !TextUtils.isDigitsOnly(s)) {
					String digits = s.toString().replaceAll("\\D", "");
					// This setText runs the watcher again; the second pass sees only digits, which
					// ends the recursion. The cast needs the body to be an EditText for NUMBER
					// questions.
					mInput.setText(digits);
					((EditText) mInput).setSelection(digits.length());
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				switch (mKioskFormElement.getMainFieldType()) {
					case FIRST_NAME:
						mCandidateInfo.setFirstName(s.toString());
						break;
					case LAST_NAME:
						mCandidateInfo.setLastName(s.toString());
						break;
					case PHONE_NUMBER:
						mCandidateInfo.setPhoneNumber(s.toString());
						break;
					case EMAIL_ADDRESS:
						mCandidateInfo.setEmailAddress(s.toString());
						break;
					default:
						// BUTTON answers come from the picker, so the text shown on screen must
						// not overwrite them.
						if (!mKioskFormElement.getDisplayType().equals(RC2FormQuestion.DisplayType.BUTTON)) {
							updateAnswer(s.toString()); // only text answers should be updated from live text input field
						}
				}
				if (mCallback != null && !original.equals(s.toString())) {
					mCallback.textChanged();
				}
			}
		});

		mInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// check for url answer type, add formatting
					if (mKioskFormElement.getAnswerType().equals(RC2FormQuestion.AnswerType.URL)) {
						String url = mInput.getText().toString();

						if (!url.contains(":") && url.length() > 0) {
							url = "http://" + url;
							mInput.setText(url);
						}

						// Only the scheme and host are lowercased; path and query keep their case.
						Matcher schemeAndHost = Pattern.compile("^[^/?#]*(//[^/?#]*)?").matcher(url);
						schemeAndHost.find();
						mInput.setText(schemeAndHost.group().toLowerCase() + url.substring(schemeAndHost.end()));
					}
				}
			}
		});

		if (mKioskFormElement.getMainFieldType().equals(RC2FormQuestion.MainFieldType.PHONE_NUMBER)) {
			mInput.setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}

	protected void displayQuestionOptions(RC2FormQuestion entry) {
		if (entry.getAnswerType().equals(RC2FormQuestion.AnswerType.DATE)) {
			showDateDialog();
		}
		else {
			// Stored option ids become the picker's starting selections; -1 is passed where the
			// preference subclass passes a slot index.
			ArrayList<RC2FieldAnswer> selections = mCandidateInfo.getAnswers().get(entry.getQuestionId());
			ArrayList<Integer> startingSelections = new ArrayList<>();
			if (selections != null) {
				for (RC2FieldAnswer answer : selections) {
					startingSelections.add(answer.getOptionId());
				}
			}

			int[] startingSelectionArray = new int[startingSelections.size()];

			for (int i = 0; i < startingSelections.size(); i++) {
				startingSelectionArray[i] = startingSelections.get(i);
			}

			mCallback.showSelectionView(entry, startingSelectionArray, -1);
		}
	}

	private void showDateDialog() {
		mCallback.showDateSelectionView(mKioskFormElement.getQuestionId());
	}

	/**
	 * When nothing is stored yet, a single answer with option id 0 is created; otherwise the first
	 * answer is overwritten. The put is what stores a new list.
	 */
	public void updateAnswer(String answerValue)
	{
		ArrayList<RC2FieldAnswer> answers = mCandidateInfo.getAnswers().get(mKioskFormElement.getQuestionId());
		RC2FieldAnswer answer;
		if (answers == null) {
			answers = new ArrayList<>();  // only one answer for this type
			answer = new RC2FieldAnswer(mCandidateInfo.getUserId(), mKioskFormElement.getQuestionId(), 0, null);
			answers.add(answer);
		}
		else {
			answer = answers.get(0);
		}
		answer.setAnswer(answerValue);
		mCandidateInfo.getAnswers().put(mKioskFormElement.getQuestionId(), answers);
	}

	/**
	 * Setting text goes through the watcher, so it also updates the user record.
	 */
	public void setAnswer(String string) {
		if (mInput != null) {
			mInput.setText(string);
		}
	}

	/**
	 * Turning off horizontal scrolling and lifting the line cap lets long answers wrap onto as
	 * many lines as needed.
	 */
	public void addLongTextFlags() {
		if (mInput != null) {
			mInput.setHorizontallyScrolling(false);
			mInput.setMaxLines(Integer.MAX_VALUE);
		}
	}

	public interface KioskQuestionCallback {
		void showSelectionView(RC2FormQuestion formQuestion, int[] startingSelections, int preferencePosition);

		void showDateSelectionView(int questionId);

		void textChanged();
	}
}
