/*
 * Models one answer option of a field, read from the answers table, with a JSON mapping that uses
 * the UPDATE policy. Equality and hashing use the answer id when it is set and fall back to the
 * label otherwise. toString returns the label so that lists can display it directly.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

import java.io.Serializable;

public class RC2Answers implements Serializable {

    private static JsonToDatabaseModelMapping mapping;

    private Integer answerId;
    private Integer fieldId;
    private String label;
    private Integer sorting;
    private boolean archived;

    public RC2Answers(WonderfulCursorWrapper wrapper) {
        this.answerId = (Integer) wrapper.valueForColumnName("answerid");
        this.fieldId = (Integer) wrapper.valueForColumnName("fieldid");
        this.label = (String) wrapper.valueForColumnName("label");
        this.sorting = (Integer) wrapper.valueForColumnName("sorting");
        // The flag is read as an integer column. Only 1 counts as archived; null, 0 or any other
        // value gives false.
        Integer archived = (Integer) wrapper.valueForColumnName("archived");
        this.archived = (archived != null && archived == 1);
    }

    public static JsonToDatabaseModelMapping objectMapping() {
        if (RC2Answers.mapping == null) {
            RC2Answers.mapping = new JsonToDatabaseModelMapping("answers",
                    RC2DatabaseHelper.getSharedDatabase(),
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE);
            RC2Answers.mapping.mapJsonNumberToPrimaryKeyColumn("id", "answerid");
            RC2Answers.mapping.mapJsonKeyToColumn("field_id", "fieldid", JsonPropertyMapping.ExpectedJsonType.Number);
            RC2Answers.mapping.mapJsonKeyToColumn("label", "label", JsonPropertyMapping.ExpectedJsonType.String);
            RC2Answers.mapping.mapJsonKeyToColumn("sorting", "sorting", JsonPropertyMapping.ExpectedJsonType.Number);
            // Read from JSON as a boolean, while the cursor constructor expects it back as the
            // integer 1.
            RC2Answers.mapping.mapJsonKeyToColumn("archived", "archived", JsonPropertyMapping.ExpectedJsonType.Boolean);
        }
        return RC2Answers.mapping;
    }

    public Integer getAnswerId() {
        return this.answerId;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean isArchived() {
        return this.archived;
    }

    @Override
    public String toString() {
        return this.getLabel();
    }

    /**
     * Any object that is not an RC2Answers, including null, gives false. With a non-zero id only
     * the ids are compared, so two answers with id 5 are equal whatever their labels. With a null
     * or zero id the labels decide, so two id-0 answers labelled "Yes" are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RC2Answers)) {
            return false;
        }
        RC2Answers sourceAnswer = (RC2Answers) o;
        if (this.getAnswerId() != null && this.getAnswerId() != 0) {
            return this.getAnswerId().equals(sourceAnswer.getAnswerId());
        } else {
            return this.getLabel().equals(sourceAnswer.getLabel());
        }
    }

    /**
     * A positive id is its own hash, so id 5 hashes to 5. Otherwise the label's hash is used.
     */
    @Override
    public int hashCode() {
        if (this.getAnswerId() != null && this.getAnswerId() > 0) {
            return this.getAnswerId();
        } else {
            return this.getLabel().hashCode();
        }
    }
}
