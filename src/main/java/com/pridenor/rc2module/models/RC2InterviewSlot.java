/*
 * Lazily builds and caches one mapping that writes interview slot JSON into the interviewslots
 * table under the INSERT policy, keyed by the JSON number id. Every call after the first returns
 * the same instance, so the shared database must already be available on the first call.
 */
package com.pridenor.rc2module.models;

import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;

public class RC2InterviewSlot {
    private static JsonToDatabaseModelMapping mapping;

    public static JsonToDatabaseModelMapping objectMapping(){
        if(mapping == null){
            mapping = new JsonToDatabaseModelMapping("interviewslots", RC2DatabaseHelper.getSharedDatabase(), JsonToDatabaseModelMapping.DatabaseUpdatePolicy.INSERT);
            mapping.mapJsonNumberToPrimaryKeyColumn("id", "interviewslotid");
            // The schedule id is stored in interviewid, the same column name the occurrence
            // mapping fills from its nested interview_schedule object.
            mapping.mapJsonKeyToColumn("interview_schedule_id", "interviewid", JsonPropertyMapping.ExpectedJsonType.Number);
            mapping.mapJsonKeyToColumn("start_time", "starttime", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("end_time", "endtime", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("break", "isbreak", JsonPropertyMapping.ExpectedJsonType.Boolean);
            mapping.mapJsonKeyToColumn("break_name", "breakname", JsonPropertyMapping.ExpectedJsonType.String);
            mapping.mapJsonKeyToColumn("hard_break", "ishardbreak", JsonPropertyMapping.ExpectedJsonType.Boolean);
            mapping.mapJsonKeyToColumn("video_interviewing", "supportsvideointerviewing", JsonPropertyMapping.ExpectedJsonType.Boolean);
        }

        return mapping;
    }
}
