/*
 * Models one question of a form, read from a database row or created for a main field, and derives
 * from its raw strings the enum values and row layout the form screen uses. fillAdditionalData
 * converts the main field and answer type strings into MainFieldType and AnswerType, chooses a
 * DisplayType from them, then picks a layout resource id via setDisplayView. The cursor
 * constructor runs that step only for non-header questions. The three enum getters run it on
 * demand while their field is still null, so header questions get these values only when first
 * asked. Equality and hashing use the question id alone.
 */
package com.pridenor.rc2module.models;

import android.text.TextUtils;

import com.pridenor.rc2module.R;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

import java.io.Serializable;

/**
 * This class represents an individual question taken from a form.
 */
public class RC2FormQuestion implements Serializable {

    public static final Integer EVALUATOR = -5;
    public static final Integer FORM = -6;
    public static final Integer RESUME = -7;

    private Integer formId;
    private Integer questionId;
    private String label;
    private String mainField;
    private String answerTypeString;
    private String ownerType;
    private Boolean required;
    private int viewId;
    private Boolean isHeader;
    private String headerText;
    private Integer preferenceSelectNumber;
    private Integer preferenceRequired;
    private boolean displayByDefault;
    private boolean isPrivate;

    private MainFieldType mainFieldType;
    private AnswerType answerType;
    private DisplayType displayType;

    /**
     * Creates an instance of a form question for a main field with a text answer type.
     */
    public static RC2FormQuestion createMainField(int questionId, String label, String mainField, boolean required) {
        // The answer type string is set to "text" before fillAdditionalData, so such a question
        // always gets AnswerType TEXT. Its DisplayType is PHONE when mainField is phone_number in
        // any letter case, and TEXT otherwise.
        RC2FormQuestion formQuestion = new RC2FormQuestion();
        formQuestion.questionId = questionId;
        formQuestion.label = label;
        formQuestion.mainField = mainField;
        formQuestion.answerTypeString = "text";
        formQuestion.required = required;
        formQuestion.fillAdditionalData();
        return formQuestion;
    }

    public enum MainFieldType {
        FIRST_NAME,
        LAST_NAME,
        EMAIL_ADDRESS,
        PHONE_NUMBER,
        UNKNOWN;

        /**
         * Turns a string value into the MainFieldType enumeration
         * @param str the string to turn into an enumeration
         * @return the enumeration value
         */
        public static MainFieldType toMainFieldType(String str) {
            // Matching ignores case, so "First_Name" gives FIRST_NAME, and any other string gives
            // UNKNOWN. str must not be null, which is why fillAdditionalData swaps a null main
            // field for the empty string first.
            if(str.equalsIgnoreCase("first_name")) {
                return FIRST_NAME;
            } else if(str.equalsIgnoreCase("last_name")) {
                return LAST_NAME;
            } else if(str.equalsIgnoreCase("email_address")) {
                return EMAIL_ADDRESS;
            } else if(str.equalsIgnoreCase("phone_number")) {
                return PHONE_NUMBER;
            } else {
                return UNKNOWN;
            }
        }
    }

    public enum DisplayType {
        BUTTON,
        TEXT,
        LONG_TEXT,
        PHONE,
        PREFERENCE,
        NUMBER,
    }

    public enum AnswerType {
        TEXT,
        LONG_TEXT,
        SINGLE_SELECT,
        MULTIPLE_SELECT,
        DATE,
        PREFERENCE,
        NUMBER,
        URL,
        UNKNOWN;

        public static AnswerType toAnswerType(String str) {
            // Null and unrecognised strings both map to UNKNOWN; the string that maps to
            // PREFERENCE is preference_select, not preference.
            if(str == null) {
                return UNKNOWN;
            } else if(str.equalsIgnoreCase("text")) {
                return TEXT;
            } else if(str.equalsIgnoreCase("long_text")) {
                return LONG_TEXT;
            } else if(str.equalsIgnoreCase("single_select")) {
                return SINGLE_SELECT;
            } else if(str.equalsIgnoreCase("multiple_select")) {
                return MULTIPLE_SELECT;
            } else if(str.equalsIgnoreCase("date")) {
                return DATE;
            } else if(str.equalsIgnoreCase("preference_select")) {
                return PREFERENCE;
            } else if(str.equalsIgnoreCase("number")) {
                return NUMBER;
            } else if(str.equalsIgnoreCase("url")) {
                return URL;
            }
            return UNKNOWN;
        }
    }

    public RC2FormQuestion() {}

    /**
     * Creates an instance of a form question from a database query.
     * @param cursor the data retrieved from the database
     */
    public RC2FormQuestion(WonderfulCursorWrapper cursor) {
        formId = (Integer) cursor.valueForColumnName("formid");
        Integer requiredInt = (Integer) cursor.valueForColumnName("required");
        // Only the integer 1 counts as true, while null, 0 or any other value gives false;
        // displaybydefault and private below follow the same rule.
        required = requiredInt != null && requiredInt == 1;
        label = (String) cursor.valueForColumnName("label");
        mainField = (String) cursor.valueForColumnName("mainfield");
        answerTypeString = (String) cursor.valueForColumnName("answertype");
        questionId = (Integer) cursor.valueForColumnName("fieldid");
        ownerType = (String) cursor.valueForColumnName("ownertype");

        Integer headerInt = (Integer) cursor.valueForColumnName("isheader");
        String fieldType = (String) cursor.valueForColumnName("fieldtype");
        // A row is a header if isheader is 1 or fieldtype is exactly "Header", compared
        // case-sensitively.
        isHeader = (headerInt != null && headerInt == 1) || (fieldType != null && fieldType.equals("Header"));
        headerText = (String) cursor.valueForColumnName("headertext");
        // An empty or null headertext falls back to the description column.
        if(TextUtils.isEmpty(headerText)) {
            headerText = (String) cursor.valueForColumnName("description");
        }

        // Header rows skip the derived values here; the lazy getters fill them in later if asked.
        if(!isHeader) {
            fillAdditionalData();
        }

        preferenceSelectNumber = (Integer) cursor.valueForColumnName("preferenceselectnumber");
        preferenceRequired = (Integer) cursor.valueForColumnName("preferenceselectnumberrequired");

        Integer displayByDefaultInt = (Integer) cursor.valueForColumnName("displaybydefault");
        displayByDefault = displayByDefaultInt != null && displayByDefaultInt == 1;

        Integer privateInt = (Integer) cursor.valueForColumnName("private");
        isPrivate = privateInt != null && privateInt == 1;
    }

    /**
     * Fills in desired fields that we want to use later
     */
    private void fillAdditionalData() {
        // toMainFieldType cannot take null, so a missing main field becomes the empty string,
        // which maps to UNKNOWN.
        if(mainField == null) {
            mainField = "";
        }
        mainFieldType = MainFieldType.toMainFieldType(mainField);
        answerType = AnswerType.toAnswerType(answerTypeString);
        if(mainFieldType == MainFieldType.UNKNOWN) {
            // answerType was assigned just above, so getAnswerType returns it without re-entering
            // this method. Example: a question with answer type "date" and no main field gets
            // UNKNOWN, DATE, BUTTON and the button row layout. URL, PREFERENCE, TEXT and UNKNOWN
            // answers all take the default TEXT display.
            switch(getAnswerType()) {
                case SINGLE_SELECT:
                case MULTIPLE_SELECT:
                case DATE:
                    displayType = DisplayType.BUTTON;
                    break;
                case LONG_TEXT:
                    displayType = DisplayType.LONG_TEXT;
                    break;
                case NUMBER:
                    displayType = DisplayType.NUMBER;
                    break;
                default: displayType = DisplayType.TEXT;
                    break;
            }
        } else if(mainFieldType == MainFieldType.PHONE_NUMBER) {
            displayType = DisplayType.PHONE;
        } else {
            displayType = DisplayType.TEXT;
        }
        // Runs after displayType has been set, so the getDisplayType call inside finds it non-null
        // and does not call back into fillAdditionalData.
        setDisplayView();
    }

    /**
     * Returns the database ID of the question
     * @return the id
     */
    public Integer getQuestionId() {
        return questionId;
    }

    public String getLabel() {
        return label;
    }

    public MainFieldType getMainFieldType() {
        if(mainFieldType == null) {
            fillAdditionalData();
        }
        return mainFieldType;
    }

    public AnswerType getAnswerType() {
        if(answerType == null) {
            fillAdditionalData();
        }
        return answerType;
    }

    public DisplayType getDisplayType() {
        if(displayType == null) {
            fillAdditionalData();
        }
        return displayType;
    }

    private void setDisplayView() {
        // BUTTON and PREFERENCE share the button row, and NUMBER has its own layout; TEXT,
        // LONG_TEXT and PHONE all use the text row through the default case.
        switch(getDisplayType()) {
            case PREFERENCE:
            case BUTTON: setViewId(R.layout.kiosk_form_button_row); break;
            case NUMBER: setViewId(R.layout.kiosk_form_number_row); break;
            case TEXT:
            default: setViewId(R.layout.kiosk_form_text_row); break;
        }
    }

    public Boolean isRequired() {
        return required;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }

    public int getViewId() {
        return viewId;
    }

    public Boolean getIsHeader() {
        return isHeader;
    }

    @Override
    public boolean equals(Object o) {
        // Two questions are equal when their question ids match; this object's id must not be
        // null, since equals is called on it.
        return o instanceof RC2FormQuestion && questionId.equals(((RC2FormQuestion) o).questionId);
    }

    @Override
    public int hashCode() {
        // Unboxes the question id, which keeps it consistent with equals: equal ids give equal
        // hashes.
        return questionId;
    }

    /**
     * Creates a query for a multiple select or single select answers
     * @param fieldId the ID of the question that owns the answers
     * @return the query to get all the answers from the database
     */
    public static String getAnswersQuery(String fieldId) {

        // fieldId is inserted unquoted. For "9" the query is SELECT * FROM answers WHERE fieldid =
        // 9 ORDER BY answers.sorting ASC, answers.answerid ASC, so answers with equal sorting are
        // ordered by id.
        String query = String.format("SELECT * FROM %s WHERE %s = %s ORDER BY answers.%s ASC, answers.%s ASC",
                "answers",
                "fieldid", fieldId,
                "sorting",
                "answerid"
        );

        return query;
    }

    public Integer getPreferenceSelectNumber() {
        return preferenceSelectNumber;
    }

    public Integer getPreferenceRequired() {
        return preferenceRequired;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
