/*
 * Fetches one document by id and shows it in a WebView. onCreate chooses the fetch task from the
 * intent extras: an event-level lookup when there is no session, otherwise a session document
 * lookup. onEvent then loads the result's URL through an embedded viewer page, and
 * DocumentWebViewClient keeps followed links inside the same WebView.
 */
package com.pridenor.hello.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pridenor.hello.R;
import com.pridenor.rc2module.tasks.GenericTask;
import com.pridenor.rc2module.tasks.GetRC2DocumentsByIdTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DocumentDisplayActivity extends HelloBaseActivity {
    /**
     * The session and occurrence extras are only added together, when sessionId is non-null;
     * missing extras read back as -1 in onCreate.
     */
    public static Intent getStartIntent(Context context, Integer documentId, Integer eventId, Integer sessionId, Integer occurrenceId) {
        Intent intent = new Intent(context, DocumentDisplayActivity.class);
        intent.putExtra("document_id", documentId);
        if (eventId != null) {
            intent.putExtra("event_id", eventId);
        }
        if (sessionId != null) {
            intent.putExtra("session_id", sessionId);
            intent.putExtra("occurrence_id", occurrenceId);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();

        setContentView(R.layout.activity_document_display);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setStatusBarColor();

        // Defaults to 0 when the extra is missing.
        int documentId = getIntent().getIntExtra("document_id", 0);

        GetRC2DocumentsByIdTask task;
        int sessionId = getIntent().getIntExtra("session_id", -1);
        int occurrenceId = getIntent().getIntExtra("occurrence_id", -1);
        int eventId = getIntent().getIntExtra("event_id", -1);
        // A negative session id means no session extra was given, so the event-level lookup runs
        // with the API return type; otherwise the session factory builds the task.
        if (sessionId < 0) {
            task = new GetRC2DocumentsByIdTask(null, eventId, documentId);
            task.setReturnType(GenericTask.ReturnType.API);
        } else {
            task = GetRC2DocumentsByIdTask.getSessionDocument(eventId, sessionId, occurrenceId, documentId);
        }
        task.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onEvent(GetRC2DocumentsByIdTask.GetRC2DocumentById response) {
        // An empty local URL leaves the page blank.
        if (!TextUtils.isEmpty(response.getLocalUrl())) {
            WebView webView = (WebView) findViewById(R.id.document_webview);
            try {
                // The viewer page loads with scripts allowed and a wide viewport, and the custom
                // client handles its navigation.
                webView.setWebViewClient(new DocumentWebViewClient());
                WebSettings settings = webView.getSettings();
                settings.setUseWideViewPort(true);
                settings.setJavaScriptEnabled(true);
                // The document is shown through the Google Docs viewer
                webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(response.getLocalUrl(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private class DocumentWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            // Loading the URL here and returning true keeps each followed link inside this
            // WebView.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public String getScreenName() {
        // Fixed screen name returned to the base activity.
        return "Document Display";
    }
}
