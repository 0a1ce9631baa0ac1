/*
 * Describes how each server recipient record, made of an announcement id, a recipient id and a
 * recipient type, is written into the announcementrecipients table with the INSERT policy. No
 * primary key is mapped and the class holds no row data. getAnnouncementsByEvent later groups
 * these rows' recipient ids per announcement.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

public class RC2AnnouncementRecipient {

    private static JsonToDatabaseModelMapping mapping;

    public RC2AnnouncementRecipient() {

    }

    /**
     * Builds the mapping on the first call and returns that same object on every later call.
     */
    public static JsonToDatabaseModelMapping objectMapping() {
        if (RC2AnnouncementRecipient.mapping == null) {
            RC2AnnouncementRecipient.mapping = new JsonToDatabaseModelMapping("announcementrecipients",
                    RC2DatabaseHelper.getSharedDatabase(),
                    JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            RC2AnnouncementRecipient.mapping.mapJsonKeyToColumn("announcement_id", "announcementid", JsonPropertyMapping.ExpectedJsonType.Number);
            RC2AnnouncementRecipient.mapping.mapJsonKeyToColumn("recipient_id", "recipientid", JsonPropertyMapping.ExpectedJsonType.Number);
            RC2AnnouncementRecipient.mapping.mapJsonKeyToColumn("recipient_type", "recipienttype", JsonPropertyMapping.ExpectedJsonType.String);
        }
        return RC2AnnouncementRecipient.mapping;
    }
}
