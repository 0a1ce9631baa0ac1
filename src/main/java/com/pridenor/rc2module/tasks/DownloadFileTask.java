/*
 * Downloads one URL over HTTP into a file in the app's private files directory and reports the
 * outcome once. doInBackground fetches the URL with OkHttp and copies the body byte by byte. It
 * returns false on a null URL, a non-success status or an IOException. onPostExecute then rebuilds
 * the file's path and passes url, file and flag to the listener given to the constructor, or, when
 * there is none, posts them on the EventBus as a DownloadFileTaskComplete.
 */
package com.pridenor.rc2module.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {
    private final String TAG = "DownloadFileTask";
    private Context mContext;
    private String mUrl;
    private String mOutputFileName;

    /**
     * Optional; when null, completion is posted on the EventBus instead.
     */
    private DownloadFileTaskListener listener;

    public interface DownloadFileTaskListener {
        void onDownloadFileComplete(String url, File outputFile, boolean success);
    }

    public DownloadFileTask(Context context, String url, String outputFileName) {
        this.mContext = context;
        this.mUrl = url;
        this.mOutputFileName = outputFileName;
    }

    public DownloadFileTask(Context context, String url, String outputFileName, DownloadFileTaskListener listener) {
        this(context, url, outputFileName);

        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false unless the copy below finishes; an IOException from the request, the file
        // open or the copy falls through to return it unchanged.
        Boolean success = false;

        if (mUrl == null)
            return false;

        try {
            Request request = new Request.Builder().url(mUrl).build();
            Response response = new OkHttpClient().newCall(request).execute();

            if (!response.isSuccessful()) {
                // The unread body is closed so the connection is released before giving up.
                response.body().close();
                return false;
            }

            // Download the file
            BufferedInputStream in = new BufferedInputStream(response.body().byteStream());

            // MODE_PRIVATE creates the file or replaces an existing one of this name, so a
            // repeated download overwrites rather than appends.
            FileOutputStream outputFile = mContext.openFileOutput(mOutputFileName, Context.MODE_PRIVATE);

            BufferedOutputStream out = new BufferedOutputStream(outputFile);

            try {
                int data = in.read();

                while (data != -1) {
                    out.write(data);
                    data = in.read();
                }
            } finally {
                in.close();
                out.close();
            }

            success = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        File outputFile = null;

        if (success) {
            // Rebuilds the location openFileOutput wrote to, e.g. name "a.zip" gives filesDir +
            // "/a.zip"; on failure the File stays null.
            String outputFileFullPath = mContext.getFilesDir().getPath() + "/" + mOutputFileName;
            outputFile = new File(outputFileFullPath);
        }

        if(listener != null)
            listener.onDownloadFileComplete(mUrl, outputFile, success);
        else
            EventBus.getDefault().post(new DownloadFileTaskComplete(mUrl, outputFile, success));
    }

    /**
     * Payload for EventBus subscribers; as a non-static inner class it can only be built from a
     * task instance.
     */
    public class DownloadFileTaskComplete {
        private String url;
        private File outputFile;
        private Boolean success;

        public File getOutputFile() {
            return outputFile;
        }

        public Boolean getSuccess() {
            return success;
        }

        public DownloadFileTaskComplete(String url, File outputFile, Boolean success) {
            this.url = url;
            this.outputFile = outputFile;
            this.success = success;
        }
    }
}
