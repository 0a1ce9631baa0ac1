/*
 * Exercises the layer that downloads pages from the test server and writes JSON into the shared
 * SQLite database, then reads the tables back to prove what was kept. Paged downloads are run
 * whole and with one page failing. Writer rules are applied in sequence to the same tables, so
 * each assertion depends on the rows the earlier applies left behind. Results are read through
 * rows, which joins the first column of each result row into one comma-separated string, so every
 * expectation is a single string literal.
 */
package com.pridenor.hello;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridenor.rc2module.database.JsonPropertyMapping;
import com.pridenor.rc2module.database.JsonToDatabaseModelMapping;
import com.pridenor.rc2module.database.RC2DatabaseHelper;
import com.pridenor.rc2module.database.WonderfulCursorWrapper;
import com.pridenor.rc2module.database.WonderfulWriterRule;
import com.pridenor.rc2module.models.RC2Invite;
import com.pridenor.rc2module.models.RC2SessionAttendance;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.tasks.GetAllFieldsTask;
import com.pridenor.rc2module.util.RetrofitUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.IOException;

import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The rules under the jobs' downloads: paging through the server, and how JSON is written to SQLite. */
public class WriterRulesTest extends AppTest {

    @Test
    public void pagesAreFollowedWhileTheServerNamesANextPage() {
        // shouldLoadNextPage returns the number given in pagination.next_page, here 3. It returns
        // -1 whenever there is nothing to follow: a null next_page, no next_page key, no
        // pagination object, or a body that is not JSON at all.
        assertEquals(3, RetrofitUtils.shouldLoadNextPage("{\"pagination\": {\"page\": 2, \"next_page\": 3}}"));
        assertEquals(-1, RetrofitUtils.shouldLoadNextPage("{\"pagination\": {\"page\": 3, \"next_page\": null}}"));
        assertEquals(-1, RetrofitUtils.shouldLoadNextPage("{\"pagination\": {\"page\": 3}}"));
        assertEquals(-1, RetrofitUtils.shouldLoadNextPage("{\"fields\": []}"));
        assertEquals(-1, RetrofitUtils.shouldLoadNextPage("<html>"));

        logIn("alex.morgan@acme.example", "admin123");
        // 1,009 fields come in pages of 500: 500, 500 and 9
        JsonArray fields = server.data().getAsJsonArray("sites").get(0).getAsJsonObject().getAsJsonArray("fields");
        // seeded is however many fields the first site already has, so the loop tops the array up
        // to exactly 1009 whatever that number is.
        int seeded = fields.size();
        for (int i = 0; i < 1009 - seeded; i++) {
            // Each copy starts from the first field, takes its own id from 50000 upward and gets
            // an empty field_answers array, so only the original field carries answer options.
            JsonObject copy = fields.get(0).getAsJsonObject().deepCopy();
            copy.addProperty("id", 50000 + i);
            copy.add("field_answers", new JsonArray());
            fields.add(copy);
        }
        // No callback is awaited, so the count asserted next relies on performRetrofitCall having
        // written every page by the time it returns.
        new GetAllFieldsTask(null, null, true).performRetrofitCall();
        assertEquals("1009", rows("SELECT COUNT(*) FROM fields"));

        // a further page that cannot be had ends the transaction, without the first page's writes
        fields.get(0).getAsJsonObject().addProperty("label", "Renamed");
        // Only the call for page 2 fails, with a Retrofit network error; every other page goes
        // through super.performNetworkCall to the test server.
        new GetAllFieldsTask(null, null, true) {
            @Override
            public Response performNetworkCall(int page) {
                if (page == 2) {
                    throw RetrofitError.networkError(server.url(), new IOException("connection lost"));
                }
                return super.performNetworkCall(page);
            }
        }.performRetrofitCall();
        // No try block surrounds the call above, so the download must swallow the network error
        // rather than throw it, and it must also end its transaction.
        assertFalse(RC2DatabaseHelper.getSharedDatabase().inTransaction());
        assertEquals("0", rows("SELECT COUNT(*) FROM fields WHERE label = 'Renamed'"));
    }

    @Test
    public void unionUpdatesByKeyReplaceDeletesItsWhereFirstInsertOnlyRefusesAKnownKey() throws Exception {
        WonderfulWriterRule union = new WonderfulWriterRule(RC2Invite.objectMapping()).unionExisting();
        union.apply(new JSONArray("[{id: 1, invited_id: 5, event_id: 7, status: 'pending'},"
                + " {id: 2, invited_id: 6, event_id: 7, status: 'accepted'}]"));
        // invited_user, when given, wins over invited_id
        union.apply(new JSONArray("[{id: 1, invited_id: 5, event_id: 7, status: 'accepted'},"
                + " {id: 3, invited_user: {id: 5}, invited_id: 8, event_id: 8, status: 'pending'}]"));
        // Invite 1 is updated to accepted, invite 2 is not in the second payload but is kept, and
        // invite 3 takes invited user 5 from invited_user rather than 8 from invited_id.
        assertEquals("1 5 accepted, 2 6 accepted, 3 5 pending", invites());

        // With a where clause, replaceExisting first deletes only the matching rows, here invites
        // 1 and 3 of user 5, and then inserts invite 4; invite 2 of user 6 survives.
        new WonderfulWriterRule(RC2Invite.objectMapping()).replaceExisting("inviteduserid = 5")
                .apply(new JSONArray("[{id: 4, invited_id: 5, event_id: 7, status: 'declined'}]"));
        assertEquals("2 6 accepted, 4 5 declined", invites());

        // Without a where clause, replaceExisting empties the whole table before writing, so only
        // invite 5 is left.
        new WonderfulWriterRule(RC2Invite.objectMapping()).replaceExisting()
                .apply(new JSONArray("[{id: 5, invited_id: 9, event_id: 7, status: 'accepted'}]"));
        assertEquals("5 9 accepted", invites());

        // A rule with no policy call only inserts. Id 5 is already stored, so its 'declined' is
        // refused and the row stays accepted; id 6 is new and is written; 'junk' is not an object
        // and is skipped. apply therefore returns 1, the number of rows written.
        int written = new WonderfulWriterRule(RC2Invite.objectMapping()).apply(new JSONArray(
                "[{id: 5, invited_id: 9, event_id: 7, status: 'declined'}, {id: 6, invited_id: 9, event_id: 7, status: 'pending'}, 'junk']"));
        assertEquals(1, written);
        assertEquals("5 9 accepted, 6 9 pending", invites());
    }

    @Test
    public void nestedRulesWriteArraysAndObjectsAfterAllTheirDeletes() throws Exception {
        WonderfulWriterRule replace = new WonderfulWriterRule(RC2Invite.objectMapping()).replaceExisting("inviteduserid = 5");
        // writeNested returns a rule for the session_attendances key, which takes its own policy,
        // here deleting user 5's attendances.
        replace.writeNested("session_attendances", RC2SessionAttendance.objectMapping()).replaceExisting("userid = 5");
        replace.apply(new JSONArray("[{id: 1, invited_id: 5, event_id: 7, session_attendances: ["
                + "{id: 11, user_id: 5, invite_id: 1, occurrence_id: 100, status: 'accepted'},"
                + "{id: 12, user_id: 6, invite_id: 9, occurrence_id: 100, status: 'accepted'}]}]"));
        // both invites' children stay: the nested delete runs once, before the first write; a single
        // object is written like an array of one
        replace.apply(new JSONArray("[{id: 1, invited_id: 5, event_id: 7, session_attendances: ["
                + "{id: 13, user_id: 5, invite_id: 1, occurrence_id: 101, status: 'accepted'}]},"
                + "{id: 2, invited_id: 5, event_id: 8, session_attendances: "
                + "{id: 14, user_id: 5, invite_id: 2, occurrence_id: 102, status: 'registered'}}]"));
        // Attendance 11 is gone because the second apply's nested delete removed user 5's rows
        // before 13 was written. Attendance 12 survives because its userid is 6. Both 13 and 14
        // remain, which shows the delete did not run again before invite 2's children were
        // written.
        assertEquals("12 6 100, 13 5 101, 14 5 102", attendances());

        // a union parent that is updated still writes its children
        WonderfulWriterRule union = new WonderfulWriterRule(RC2Invite.objectMapping()).unionExisting();
        union.writeNested("session_attendances", RC2SessionAttendance.objectMapping()).unionExisting();
        // Invite 2 is already stored, so the union updates it, and its children still go through
        // the child union rule: 14 moves to occurrence 103 and 15 is added.
        union.apply(new JSONArray("[{id: 2, invited_id: 5, event_id: 8, session_attendances: ["
                + "{id: 14, user_id: 5, invite_id: 2, occurrence_id: 103, status: 'accepted'},"
                + "{id: 15, user_id: 5, invite_id: 2, occurrence_id: 104, status: 'accepted'}]}]"));
        assertEquals("12 6 100, 13 5 101, 14 5 103, 15 5 104", attendances());
        // No payload in this test sends a status, yet each row reads back with a trailing space. A
        // NULL anywhere in a || chain makes the whole value NULL, which would append as 'null'
        // here, so a missing status must be stored as empty text.
        assertEquals("1 5 , 2 5 ", invites());
    }

    @Test
    public void eachValueStaysInItsColumnAndWholeNumbersReadBackWhole() throws Exception {
        // an object handler without a fallback key, on a row without the object
        JsonToDatabaseModelMapping mapping = new JsonToDatabaseModelMapping("invites", RC2DatabaseHelper.getSharedDatabase(),
                JsonToDatabaseModelMapping.DatabaseUpdatePolicy.UPDATE);
        mapping.mapJsonNumberToPrimaryKeyColumn("id", "inviteid");
        // The handler gets the invited_user object, or null when the row has none, and returns
        // 'null_check' in that case. The expected rows show that this value ends up as NULL in
        // inviteduserid, which IFNULL then shows as '-'.
        mapping.mapJsonKeyToColumnWithTransformation("invited_user", "inviteduserid", JsonPropertyMapping.ExpectedJsonType.Json,
                new JsonPropertyMapping.JsonPropertyTransformationHandler() {
                    @Override
                    public Object execute(Object user) {
                        return user == null ? "null_check" : ((JSONObject) user).optInt("id");
                    }
                });
        mapping.mapJsonKeyToColumn("status", "status", JsonPropertyMapping.ExpectedJsonType.String);
        new WonderfulWriterRule(mapping).apply(new JSONArray("[{id: 1, invited_user: {id: 5}, status: 'pending'}, {id: 2, status: 'accepted'}]"));
        // This update for invite 1 has no invited_user. The expected '1 - declined' shows that it
        // clears inviteduserid, which had been 5, rather than keeping the stored value, while the
        // status changes to declined.
        new WonderfulWriterRule(mapping).unionExisting().apply(new JSONArray("[{id: 1, status: 'declined'}]"));
        // IFNULL is needed here because a NULL inviteduserid would make the whole concatenation
        // NULL.
        assertEquals("1 - declined, 2 - accepted", rows("SELECT inviteid || ' ' || IFNULL(inviteduserid, '-') || ' ' || status FROM invites ORDER BY inviteid"));

        // The RecPass id arrives only inside external_system_links. 3000000001 is above the int
        // maximum of 2147483647, so it reads back intact only if it was stored and returned
        // without passing through an int.
        new WonderfulWriterRule(RC2User.objectMapping()).apply(new JSONArray("[{id: 1001, first_name: 'Jane',"
                + " external_system_links: [{external_system: 'RecPass', external_user_id: '3000000001'}]}]"));
        try (Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery("SELECT * FROM users", null)) {
            // The query has no WHERE clause, so the check reads whichever users row comes first
            // and relies on user 1001 being that row.
            c.moveToFirst();
            assertEquals("3000000001", new RC2User(new WonderfulCursorWrapper(c)).getRecpassId());
        }
    }

    @Test
    public void aPageWhoseHookFailsEndsItsTransaction() {
        // postPage throws on both passes, but prePage throws only on the first, so the loop checks
        // a failure in each hook.
        for (boolean before : new boolean[] {true, false}) {
            // The test calls the one-argument prePage and postPage, and those calls must reach
            // these two-argument overrides for the expected exceptions to occur.
            ApiDatabaseResponseHandler handler = new ApiDatabaseResponseHandler() {
                @Override
                public void prePage(SQLiteDatabase db, String body) {
                    if (before) throw new IllegalStateException("prePage");
                }

                @Override
                public Object execute(SQLiteDatabase db, String body) {
                    return null;
                }

                @Override
                public void postPage(SQLiteDatabase db, String body) {
                    throw new IllegalStateException("postPage");
                }
            };
            try {
                // If neither hook throws, fail() raises an AssertionError, which this catch does
                // not take, so the test fails.
                handler.prePage("");
                handler.postPage("");
                fail();
            } catch (IllegalStateException expected) {
                // The message names the hook that threw, so a failure report shows which pass left
                // a transaction open.
                assertFalse(expected.getMessage(), RC2DatabaseHelper.getSharedDatabase().inTransaction());
            }
        }
    }

    private static String invites() {
        // This gives one string per invite in id order. A NULL in any of the three columns makes
        // that row's value NULL, which rows appends as the text 'null'.
        return rows("SELECT inviteid || ' ' || inviteduserid || ' ' || status FROM invites ORDER BY inviteid");
    }

    private static String attendances() {
        // ORDER BY 1 sorts on the first result column, the whole concatenated text, so the order
        // is by characters. With the two-digit ids used here, 11 to 15, that matches numeric
        // order, but an id of 9 would sort after 15.
        return rows("SELECT sessionattendanceid || ' ' || userid || ' ' || occurrenceid FROM sessionattendances ORDER BY 1");
    }

    private static String rows(String sql) {
        // Values are separated by ", " with none before the first, and a query with no rows gives
        // an empty string. The try-with-resources block closes the cursor even when an assertion
        // later fails.
        StringBuilder out = new StringBuilder();
        try (Cursor c = RC2DatabaseHelper.getSharedDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.append(out.length() == 0 ? "" : ", ").append(c.getString(0));
            }
        }
        return out.toString();
    }
}
