package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pridenor.hello.R;
import com.pridenor.hello.fragments.DocumentsFragment;

/**
 * Lists an event's documents (DocumentsFragment in event mode); a row opens the document in
 * DocumentDisplayActivity.
 */
public class EventDocumentsActivity extends HelloBaseActivity {

    /**
     * refresh makes the first load ask the server instead of the 10-minute cache, e.g. when an
     * alert names a document that is not stored yet.
     */
    public static Intent getStartIntent(Context context, int eventId, boolean refresh) {
        Intent intent = new Intent(context, EventDocumentsActivity.class);
        intent.putExtra("event_id", eventId);
        intent.putExtra("refresh", refresh);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_documents);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.documents);
        setStatusBarColor();

        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            int eventId = getIntent().getIntExtra("event_id", -1);
            boolean refresh = getIntent().getBooleanExtra("refresh", false);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, DocumentsFragment.getInstance(eventId, refresh))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public String getScreenName() {
        return "Event Documents";
    }
}
