/*
 * Fetches an event's social media feed as HTML and saves it as a styled page in the app's cache
 * directory. performNetworkCall calls the server only when forced or when the cache check for this
 * event and feed type is stale. feedHandler wraps the first HTML fragment in a page, writes it to
 * a file and records the file's path in mAbsolutePath. returnStatus posts that path with the feed
 * type and a status. With return type NONE, nothing is read from the database.
 */
package com.pridenor.rc2module.tasks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.network.ApiDatabaseResponseHandler;
import com.pridenor.rc2module.util.RetrofitUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Response;

public class GetSocialMediaFeedTask extends GenericTask {

    private int mEventId;
    private SocialMediaType mSocialMediaType;
    private String mAbsolutePath;

    public GetSocialMediaFeedTask(int eventId, SocialMediaType socialMediaType, boolean forceRefresh) {
        super();
        this.handler = feedHandler;
        mEventId = eventId;
        mSocialMediaType = socialMediaType;
        this.forceRefresh = forceRefresh;
        setReturnType(ReturnType.NONE);
    }

    @Override
    public Response performNetworkCall(int page) {
        ArrayList<Object> values = new ArrayList<>();
        values.add(mEventId);
        values.add(mSocialMediaType);
        // The freshness key combines the event id and the feed type.
        if (forceRefresh || RetrofitUtils.shouldRefresh("getInvitesBySession", values)) {
            // The type is sent in lower case, so TWITTER goes out as "twitter".
            return rc2RestClient.getSocialMediaFeed(mEventId, mSocialMediaType.toString().toLowerCase());
        } else {
            loadedCache = true;
        }
        return null;
    }

    private ApiDatabaseResponseHandler feedHandler = new ApiDatabaseResponseHandler() {
        @Override
        public Object execute(SQLiteDatabase db, String json) {
            Context applicationContext = RC2Module.getContext();
            File myDir = applicationContext.getCacheDir();
            // Creates the cache directory if it is missing, so opening the output stream does not
            // fail for lack of a parent.
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            // The name is the hash of the lower-case type name and so depends only on the type:
            // each fetch for that type overwrites the previous file, whatever the event.
            String fname = String.valueOf(mSocialMediaType.toString().toLowerCase().hashCode());
            File file = new File (myDir, fname);
            try (FileOutputStream out = new FileOutputStream(file)) {

                String header = "<html>\n" +
                        "<style>body {background-color: #F7F6F6;} \n" +
                        " ul {list-style: none; padding-left: 0;}</style>\n";
                String footer = "\n</html>";

                JSONObject resultJSON = new JSONObject(json);
                JSONArray htmlArray = resultJSON.getJSONArray("html");
                // Only the first element of the "html" array is used.
                String html = htmlArray.getString(0);

                html = header + html + footer;

                out.write(html.getBytes());
                out.flush();
                out.close();
                // Set only after the write completes, so any failure above leaves mAbsolutePath
                // null, which returnStatus then reports.
                mAbsolutePath = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns null; the saved path, not the return value, carries the result.
            return null;
        }
    };

    @Override
    protected void returnStatus(Response result) {
        // A feed that answered but could not be saved has no file to show, so it counts as an error.
        int status = getNetworkRequestStatus(result);
        // For example, status 1 with no saved path is posted as 0; any other status passes through
        // unchanged.
        EventBus.getDefault().post(new GetSocialMediaFeedTaskComplete(status == 1 && mAbsolutePath == null ? 0 : status,
                mAbsolutePath, mSocialMediaType));
    }

    /* event */
    public class GetSocialMediaFeedTaskComplete extends Callback {

        private SocialMediaType type;
        private String filePath;

        public String getFilePath() {
            return filePath;
        }

        public SocialMediaType getType() {
            return type;
        }

        public GetSocialMediaFeedTaskComplete(int status, String filePath, SocialMediaType type) {
            this.filePath = filePath;
            this.type = type;
            setStatus(status);
        }
    }

    // enum
    public enum SocialMediaType {
        TWITTER,
        INSTAGRAM
    }
}
