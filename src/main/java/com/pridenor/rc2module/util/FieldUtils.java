/*
 * Validation and view helpers for forms. It checks phone and email strings, rewrites EditText
 * input types across a view tree and flips a checkbox drawable on a TextView. It also walks form
 * questions against a user's answers to find the first required field left empty or the first URL
 * answer that does not match. Both form checks return the failing field's label (or a formatted
 * message) and null when every field passes, so callers treat null as success. Answers are looked
 * up by question id in user.getAnswers(), and only the first answer in a list is tested for text.
 */
package com.pridenor.rc2module.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.RC2FieldAnswer;
import com.pridenor.rc2module.models.RC2FormQuestion;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.views.PartialCheckBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FieldUtils {

    /**
     * Returns a code instead of a boolean: null for valid (or empty), 0 for non-digits, 1 for
     * fewer than 5 digits, 2 for more than 16; for example "555-12" becomes "55512", which is 5
     * digits and gives null, while "12-34" gives 1.
     */
    public static Integer isValidPhone(String phone) {
        // Hyphens are stripped before the empty check, so a null phone throws here rather than
        // returning null.
        String phoneDigits = phone.replace("-", "");

        // Note this should never occur based upon the condition of the
        // button
        if (TextUtils.isEmpty(phone)) {
            return null;
        }

        if (!phoneDigits.matches("[0-9]+")) {
            return 0;
        }

        int phoneLength = phoneDigits.length();

        if (TextUtils.isEmpty(phoneDigits) || phoneLength < 5) {
            return 1;
        } else if (phoneLength > 16) {
            return 2;
        }

        return null;
    }

    public static boolean isValidEmail(String emailIn) {
        String emailPattern = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
                "(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+" +
                "[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
        return emailIn.toLowerCase().matches(emailPattern);
    }

    public static void removeAutoSuggestFromEditTexts(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // Descends depth-first, so EditTexts in nested layouts at any depth are rewritten.
            if (child instanceof ViewGroup) {
                // Recursive call.
                removeAutoSuggestFromEditTexts((ViewGroup) child);
            }
            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                int inputType = editText.getInputType();
                // Tested first, so an email field keeps its email variation, now combined with the
                // text class.
                if ((inputType & InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) != 0) {

                    editText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                } else if ((inputType & InputType.TYPE_CLASS_NUMBER) != 0) {

                    // Any field with the number-class bit gets the phone class and loses its other
                    // flags; phone fields match too, since the phone class value 3 shares bit 2
                    // with number.
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);

                } else if ((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {

                    // Single-line fields have their whole input type replaced by the
                    // visible-password variation.
                    editText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {

                    // Multi-line fields keep the text class and multi-line flag alongside the
                    // visible-password variation.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE |
                            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editText.setTypeface(Typeface.DEFAULT);

                }
            }
        }
    }

    public static void swapCheckbox(TextView tv, boolean checkBoxValue) {
        Drawable checked = checkBoxValue ? PartialCheckBox.SELECTED :
                PartialCheckBox.UNSELECTED;
        // The drawable is kept on whichever side it is found: left if a left drawable exists,
        // otherwise right.
        if (tv.getCompoundDrawables()[0] != null) {
            tv.setCompoundDrawablesWithIntrinsicBounds(checked, null, null, null);
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, checked, null);
        }
    }

    public static String requiredFieldsComplete(List<RC2FormQuestion> formQuestions, RC2User user) {
        // Nothing is ignored in this overload.
        return requiredFieldsComplete(formQuestions, user, new HashSet<>());
    }

    public static String requiredFieldsComplete(List<RC2FormQuestion> formQuestions, RC2User user,
                                                Set<Integer> ignoreFields) {
        // Loop through all fields
        for (RC2FormQuestion field : formQuestions) {
            // A required preference field with a positive count needs at least that many answers;
            // for example a count of 3 with 2 answers returns its label. A required preference
            // field with count 0 falls through to the general check below.
            if (field.getAnswerType().equals(RC2FormQuestion.AnswerType.PREFERENCE) && field.isRequired() &&
                    field.getPreferenceRequired() > 0 && !ignoreFields.contains(field.getQuestionId())) {
                // We have a preference field, ensure we've completed enough
                ArrayList<RC2FieldAnswer> answers =
                        user.getAnswers().get(field.getQuestionId());
                if (answers == null || answers.size() < field.getPreferenceRequired()) {
                    return field.getLabel();
                }
            } else if (field.isRequired() && !ignoreFields.contains(field.getQuestionId())) {
                // Ensure no fields are missing
                boolean missingField;
                // UNKNOWN main type means the value lives in the answers map, and only the first
                // answer's text decides whether it is missing.
                if (field.getMainFieldType().equals(RC2FormQuestion.MainFieldType.UNKNOWN)) {
                    ArrayList<RC2FieldAnswer> answers =
                            user.getAnswers().get(field.getQuestionId());
                    missingField = answers == null || answers.size() == 0;
                    if (!missingField) {
                        missingField = TextUtils.isEmpty(answers.get(0).getAnswer());
                    }
                } else {
                    // Known main types are read from the user's own fields; any other type is
                    // never treated as missing.
                    switch (field.getMainFieldType()) {
                        case FIRST_NAME:
                            missingField = TextUtils.isEmpty(user.getFirstName());
                            break;
                        case LAST_NAME:
                            missingField = TextUtils.isEmpty(user.getLastName());
                            break;
                        case EMAIL_ADDRESS:
                            missingField = TextUtils.isEmpty(user.getEmailAddress());
                            break;
                        case PHONE_NUMBER:
                            missingField = TextUtils.isEmpty(user.getPhoneNumber());
                            break;
                        default:
                            missingField = false;
                            break;
                    }
                }
                if (missingField) {
                    return field.getLabel();
                }
            }
        }
        // Fields are checked in list order, so the label returned is the first failing one.
        return null;
    }

    public static String fieldTypesValid(List<RC2FormQuestion> formQuestions, RC2User user) {
        // Loop through all fields
        for (RC2FormQuestion field : formQuestions) {
            // Headers and questions bound to a main user field are skipped.
            if (field.getMainFieldType().equals(RC2FormQuestion.MainFieldType.UNKNOWN) && !field.getIsHeader()) {
                ArrayList<RC2FieldAnswer> answers =
                        user.getAnswers().get(field.getQuestionId());
                // Empty answers are not checked here; requiredFieldsComplete decides whether they
                // are allowed.
                if (answers == null || answers.size() == 0 || TextUtils.isEmpty(answers.get(0).getAnswer())) {
                    continue;
                }
                if (field.getAnswerType().equals(RC2FormQuestion.AnswerType.URL)) {
                    String url = answers.get(0).getAnswer();
                    if (!checkUrlValid(url)) {
                        // Be sure there is a protocol
                        if (checkUrlValid("http://" + url)) {
                            continue;
                        }

                        // The url_error string is formatted with the field label.
                        return RC2Module.getContext().getString(R.string.url_error, field.getLabel());
                    }
                }
            }
        }

        return null;
    }

    private static boolean checkUrlValid(String url) {
        Pattern pattern = Patterns.WEB_URL;
        // Lowercased before matching, and matches requires the whole string to fit WEB_URL.
        Matcher matcher = pattern.matcher(url.toLowerCase());
        return matcher.matches();
    }

}
