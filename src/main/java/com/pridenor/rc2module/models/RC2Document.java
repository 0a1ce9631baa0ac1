/*
 * Moves document records between JSON, the documents table and Java objects. objectMapping
 * describes how JSON records are written into the table, and the static query builders produce SQL
 * that callers run themselves. getDocument loads a single row, and the cursor constructor turns a
 * row into an RC2Document. The file type is not read from the table; it is worked out lazily from
 * the document name and cached in the type field.
 */
package com.pridenor.rc2module.models;

import android.database.Cursor;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;

import java.io.Serializable;

public class RC2Document implements Serializable {

    /**
     * The values getFileType can produce; UNKNOWN covers any name that matches none of its
     * extensions.
     */
    public enum DocumentType { WORDXML, WORD, EXCELXML, EXCEL, PDF, UNKNOWN }

    private Integer documentId;
    private Integer ownerId;
    private String ownerType;
    private String documentName;
    private String documentType;
    private Integer documentSize;
    private String documentTitle;
    private Integer duration;
    private String createdAt;
    private String updatedAt;
    private String localUrl;
    /**
     * Derived by getFileType and cached; the constructor never sets it, so it starts null.
     */
    private DocumentType type;

    private static JsonToDatabaseModelMapping mapping;

    /**
     * Reads each field by column name and casts it, so the cursor must already be positioned on a
     * row and each column must hold the Integer or String its field expects, or the cast fails.
     */
    public RC2Document(WonderfulCursorWrapper cursor) {
        this.documentId = (Integer) cursor.valueForColumnName("documentid");
        this.ownerId = (Integer) cursor.valueForColumnName("ownerid");
        this.ownerType = (String) cursor.valueForColumnName("ownertype");
        this.documentName = (String) cursor.valueForColumnName("name");
        this.documentType = (String) cursor.valueForColumnName("type");
        this.documentSize = (Integer) cursor.valueForColumnName("size");
        this.documentTitle = (String) cursor.valueForColumnName("title");
        this.duration = (Integer) cursor.valueForColumnName("duration");
        this.createdAt = (String) cursor.valueForColumnName("createdat");
        this.updatedAt = (String) cursor.valueForColumnName("updatedat");
        this.localUrl = (String) cursor.valueForColumnName("localurl");
    }

    public static JsonToDatabaseModelMapping objectMapping() {
        if (mapping == null) {
            mapping = new JsonToDatabaseModelMapping("documents", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE);

            mapping.mapJsonNumberToPrimaryKeyColumn("id", "documentid");

            mapping.mapJsonKeyToColumn("owner_id", "ownerid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("owner_type", "ownertype", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("document_name", "name", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("document_type", "type", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("document_size", "size", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("document_title", "title", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("duration", "duration", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("created_at", "createdat", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("updated_at", "updatedat", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("local_url", "localurl", JsonPropertyMapping.ExpectedJsonType.String);
        }

        return mapping;
    }

    /**
     * Returns SQL text only; the caller runs it. For eventid 12 with usePublishDate true, it ends
     * in "ownerid = 12 AND documents.ownertype = 'event' ORDER BY documents.updatedat DESC".
     */
    public static String getDocumentsByEventQuery(int eventid, boolean usePublishDate) {
        String query = String.format("SELECT * FROM %s documents WHERE documents.%s = %s AND documents.%s = '%s'",
                "documents", "ownerid", eventid, "ownertype", "event");
        if(usePublishDate)
        {
            //descending order
            query += String.format(" ORDER BY documents.%s DESC", "updatedat");
        }
        else
        {
            //alphabetical order
            query += String.format(" ORDER BY documents.%s COLLATE NOCASE ASC", "title");
        }
        return query;
    }

    /**
     * Unlike the event query, this sorts by title with SQLite's default case-sensitive collation,
     * so "Zeta" comes before "alpha".
     */
    public static String getDocumentsBySessionOccurrenceQuery(int sessionOccurrenceId) {
        String query = String.format("SELECT * FROM %s documents WHERE documents.%s = %s AND documents.%s = '%s' ORDER BY documents.%s",
                "documents", "ownerid", sessionOccurrenceId, "ownertype", "event_session_occurrence", "title");

        return query;
    }

    /**
     * Returns the first matching row as an RC2Document, or null when none matches. A null
     * documentId formats as "= null", which matches no row in SQL, so it also yields null.
     */
    public static RC2Document getDocument(Integer documentId) {
        String query = String.format("SELECT documents.* ");
        query += String.format("FROM %s documents ", "documents");
        query += String.format("WHERE documents.%s = %d ", "documentid", documentId);

        Cursor cursor = RC2DatabaseHelper.getSharedDatabase().rawQuery(query, null);
        WonderfulCursorWrapper c = new WonderfulCursorWrapper(cursor);

        RC2Document document = null;

        if(cursor.moveToFirst()) {
            document = new RC2Document(c);
        }
        // The cursor is closed only after the document has copied its values out, so the wrapper
        // is never read once closed.
        cursor.close();

        return document;
    }

    public int getDocumentId() {
        return documentId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public DocumentType getFileType() {
        // The checks depend on order and use contains rather than a suffix match: ".docx" must
        // come before ".doc" and "xlsx" before "xls", since the shorter string sits inside the
        // longer one. "budget.xlsx" gives EXCELXML, while "notes.pdf.docx" gives PDF because the
        // PDF test runs first.
        if (type == null) {
            if (documentName.contains(".pdf")) {
                type = DocumentType.PDF;
            }
            else if (documentName.contains(".docx")) {
                type = DocumentType.WORDXML;
            }
            else if (documentName.contains(".doc")) {
                type = DocumentType.WORD;
            }
            else if (documentName.contains("xlsx")) {
                type = DocumentType.EXCELXML;
            }
            else if (documentName.contains("xls")) {
                type = DocumentType.EXCEL;
            }
            else {
                type = DocumentType.UNKNOWN;
            }
        }

        return type;
    }

    public String toString() {
        return documentName;
    }
}
