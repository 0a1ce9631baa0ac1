/*
 * Edits a user's profile: fixed first and last name fields plus extra questions chosen by the
 * user's type, each shown as a question view that calls back into this fragment. Selection and
 * date questions open dialogs, and their results return through listItemsSelected and
 * dateSelected. Those methods update the answer map, keyed by question id, and the matching view,
 * found by tag. Any edit sets mIsChanged, which isFieldChanged reports. onSubmit validates in a
 * fixed order and stops at the first failure; getUser then exposes the edited user.
 */
package com.pridenor.hello.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.hello.models.ProfileField;
import com.pridenor.rc2module.fragments.DatePickerDialogFragment;
import com.pridenor.rc2module.fragments.SelectionListDialogFragment;
import com.pridenor.rc2module.models.RC2Answers;
import com.pridenor.rc2module.models.RC2FieldAnswer;
import com.pridenor.rc2module.models.RC2FormQuestion;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.FieldUtils;
import com.pridenor.rc2module.views.formviews.KioskQuestionView;
import com.pridenor.rc2module.views.formviews.PreferenceQuestionView;

import java.util.ArrayList;

public class ProfileFieldFormFragment extends HelloBaseFragment implements DatePickerDialogFragment.DatePickerInterface, SelectionListDialogFragment.SelectionListFragmentListener, KioskQuestionView.KioskQuestionCallback {

  private ArrayList<RC2FormQuestion> mFormFields;
  private LinearLayout mQuestionLayout;
  /**
   * Set by text changes, list selections and date picks, and never reset in this fragment.
   */
  private boolean mIsChanged;
  private RC2User mUser;

  public static ProfileFieldFormFragment getInstance(RC2User user) {
    ProfileFieldFormFragment fragment = new ProfileFieldFormFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("user", user);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mUser = (RC2User) getArguments().getSerializable("user");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_profile_field_form, container, false);

    // The name questions are built in code rather than loaded with the profile fields, and they
    // are bound to views already in the layout.
    RC2FormQuestion firstNameQuestion = RC2FormQuestion.createMainField(0, getString(R.string.first_name), "first_name", true);
    KioskQuestionView firstNameView = (KioskQuestionView) view.findViewById(R.id.first_name);
    firstNameView.setViewOptions(firstNameQuestion, mUser, false);
    firstNameView.setCallback(this);

    RC2FormQuestion lastNameQuestion = RC2FormQuestion.createMainField(1, getString(R.string.last_name), "last_name", true);
    KioskQuestionView lastNameView = (KioskQuestionView) view.findViewById(R.id.last_name);
    lastNameView.setViewOptions(lastNameQuestion, mUser, false);
    lastNameView.setCallback(this);

    mQuestionLayout = (LinearLayout) view.findViewById(R.id.question_layout);

    mFormFields = ProfileField.getProfileFieldQuestions(mUser.getUserType());

    // The stored answers are set on the user before any question view is built, so each view can
    // read its current value from mUser and the private-question check below sees them.
    ArrayList<RC2FieldAnswer> answers = ProfileField.getProfileFieldAnswers(mUser.getUserType(), mUser.getUserId());
    mUser.setAnswers(answers);

    for (RC2FormQuestion question : mFormFields) {
      // private questions that already have an answer are not shown
      if (question.isPrivate() && mUser.getAnswers().get(question.getQuestionId()) != null && !mUser.getAnswers().get(question.getQuestionId()).isEmpty()) {
        continue;
      }

      // Added to question_layout in list order; listItemsSelected and dateSelected later find
      // these views there by their question id tag.
      KioskQuestionView questionView = KioskQuestionView.getView(getContext(), question, mUser, true);
      questionView.setCallback(this);
      mQuestionLayout.addView(questionView);
    }

    return view;
  }

  @Override
  public void showSelectionView(RC2FormQuestion question, int[] userAnswers, int preferencePosition) {
    SelectionListDialogFragment selectionListDialogFragment = SelectionListDialogFragment.getInstance(question, userAnswers, preferencePosition);
    // Not cancelable, so the result arrives only through listItemsSelected.
    selectionListDialogFragment.setCancelable(false);
    selectionListDialogFragment.show(getChildFragmentManager(), null);
  }

  @Override
  public void listItemsSelected(ArrayList<RC2Answers> answers, int questionId, boolean isMultiSelection, int totalAvailableAnswers) {
    // Replaces rather than merges: the old list is removed, then one RC2FieldAnswer per pick is
    // appended, typed MULTIPLE_SELECT when isMultiSelection is true and SINGLE_SELECT otherwise.
    // Two picks on a multi-select question leave a two-item list. The joined text is built first
    // for plain question views; preference views get the count and the list instead.
    String stringAnswers = TextUtils.join(", ", answers);
    mUser.getAnswers().remove(questionId);

    for (RC2Answers answer : answers) {
      RC2FieldAnswer userAnswer = new RC2FieldAnswer(mUser.getUserId(), questionId, answer.getAnswerId(), answer.getLabel());
      userAnswer.setAnswerType(RC2FormQuestion.AnswerType.SINGLE_SELECT);

      if (isMultiSelection) {
        userAnswer.setAnswerType(RC2FormQuestion.AnswerType.MULTIPLE_SELECT);
      }

      ArrayList<RC2FieldAnswer> questionAnswers = mUser.getAnswers().get(questionId);
      if (questionAnswers == null) {
        questionAnswers = new ArrayList<>();
      }

      questionAnswers.add(userAnswer);
      mUser.getAnswers().put(questionId, questionAnswers);
    }

    // An empty selection still stores an empty list, so the question id stays present in the map.
    if (mUser.getAnswers().get(questionId) == null) {
      mUser.getAnswers().put(questionId, new ArrayList<RC2FieldAnswer>());
    }

    // When no view has this tag, only the stored answers change.
    View view = mQuestionLayout.findViewWithTag(questionId);
    if (view != null) {
      if (view instanceof PreferenceQuestionView) {
        ((PreferenceQuestionView) view).setAnswer(totalAvailableAnswers, answers);
      } else if (view instanceof KioskQuestionView) {
        ((KioskQuestionView) view).setAnswer(stringAnswers);
      }
    }

    mIsChanged = true;
  }

  @Override
  public void showDateSelectionView(int questionId) {
    // The picker is prefilled with the first stored answer, or with null when the question has no
    // entry yet.
    String date = null;

    if (mUser.getAnswers().get(questionId) != null) {
      date = mUser.getAnswers().get(questionId).get(0).getAnswer();
    }

    DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.getInstance(questionId, date);
    datePickerDialogFragment.setCancelable(false);
    datePickerDialogFragment.show(getChildFragmentManager(), null);
  }

  @Override
  public void dateSelected(int questionId, String selectedDate) {
    // Unlike listItemsSelected, this doesn't write mUser's answer map itself; it calls setAnswer
    // and updateAnswer on the matching view with the picked date.
    View view = mQuestionLayout.findViewWithTag(questionId);
    if (view != null && view instanceof KioskQuestionView) {
      ((KioskQuestionView) view).setAnswer(selectedDate);
      ((KioskQuestionView) view).updateAnswer(selectedDate);
    }

    mIsChanged = true;
  }

  @Override
  public void textChanged() {
    mIsChanged = true;
  }

  /**
   * True once any field has changed since the fragment was created.
   */
  public boolean isFieldChanged() {
    return mIsChanged;
  }

  /**
   * Checks run in order: names, required fields, email, phone, then field types. The first failure
   * shows a toast and returns false; true means every check passed.
   */
  public boolean onSubmit() {
    // 1 to move focus off fields
    mQuestionLayout.requestFocus();

    // Starts empty, so the required-fields check runs only when both names are present. A null
    // result from requiredFieldsComplete passes, and any non-null string is shown in the
    // required_error toast.
    String message = "";
    if (TextUtils.isEmpty(mUser.getFirstName())) {
      message = getString(R.string.first_name);
    } else if (TextUtils.isEmpty(mUser.getLastName())) {
      message = getString(R.string.last_name);
    }

    // 2 check to see if all the required fields have been filled
    if (TextUtils.isEmpty(message)) {
      message = FieldUtils.requiredFieldsComplete(mFormFields, mUser);
    }

    if (message != null) {
      Toast.makeText(getActivity(), getString(R.string.required_error, message), Toast.LENGTH_SHORT).show();
      return false;
    }

    // 3 check to see if the email and phone fields are both valid
    if (!FieldUtils.isValidEmail(mUser.getEmailAddress())) {
      Toast.makeText(getActivity(), getString(R.string.email_error), Toast.LENGTH_SHORT).show();
      return false;
    }

    Integer phoneValidator = FieldUtils.isValidPhone(mUser.getPhoneNumber());
    if (phoneValidator != null) {
      // The non-null result indexes the phone_error array, so a value of 0 shows its first
      // message.
      String phoneError = getResources().getStringArray(R.array.phone_error)[phoneValidator];
      Toast.makeText(getActivity(), phoneError, Toast.LENGTH_SHORT).show();
      return false;
    }

    // 4 check to see if the field types are valid
    String fieldTypesError = FieldUtils.fieldTypesValid(mFormFields, mUser);
    // A null or empty string from fieldTypesValid counts as valid.
    if (!TextUtils.isEmpty(fieldTypesError)) {
      Toast.makeText(getActivity(), fieldTypesError, Toast.LENGTH_SHORT).show();
      return false;
    }

    return true;
  }

  public ArrayList<RC2FormQuestion> getFormFields() {
    // Returns the list built in onCreateView, or null before the view has been created.
    return mFormFields;
  }

  /**
   * The user this form edits, with the names and answers entered so far.
   */
  public RC2User getUser() {
    return mUser;
  }
}
