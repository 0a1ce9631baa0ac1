/*
 * Lets the user give a star rating and written feedback for a session occurrence, posts it, and
 * reports the outcome to the caller. onCreate shows the session's name and time and fills the
 * stars and text from any rating already stored for that occurrence. saveRating reads the widgets,
 * shows a dialog for a rating under one star, and otherwise starts PostRatingTask. When a stored
 * rating was found, it uses the constructor that also takes ratingId. The task's result arrives in
 * onEvent, which finishes with is_rated true on success or shows a dialog picked by status.
 * Leaving through back or up returns is_rated false.
 */
package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.RC2Rating;
import com.pridenor.rc2module.models.RC2Session;
import com.pridenor.rc2module.tasks.PostRatingTask;
import com.pridenor.rc2module.util.DateUtils;

public class SessionFeedbackActivity extends HelloBaseActivity {

    private RC2Session mScheduleItem;
    private RatingBar ratingBar;
    private EditText sessionFeedback;
    private int mEventId;
    /**
     * Set only when a stored rating above zero was loaded; it makes saveRating use the
     * PostRatingTask constructor that includes ratingId.
     */
    private boolean hasRating;
    private String feedback;
    private int rating;
    private int ratingId;

    /**
     * onCreate reads the extras back under these same keys, "session" and "event_id".
     */
    public static Intent getStartIntent(Context context, RC2Session sessionItem, Integer eventId) {
        Intent intent = new Intent(context, SessionFeedbackActivity.class);
        intent.putExtra("session", sessionItem);
        intent.putExtra("event_id", eventId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onEvent receives PostRatingComplete when the task finishes.
        registerForEvents();
        setContentView(R.layout.activity_session_feedback);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setStatusBarColor();

        mScheduleItem = (RC2Session) getIntent().getSerializableExtra("session");
        // An absent event id becomes 0.
        mEventId = getIntent().getIntExtra("event_id", 0);

        TextView sessionName = (TextView) findViewById(R.id.session_name);
        TextView sessionDateTime = (TextView) findViewById(R.id.session_date_time);
        sessionName.setText(mScheduleItem.getName());
        sessionDateTime.setText(
                DateUtils.getFormattedDate(mScheduleItem.getDate(), true)
                + " | "
                + DateUtils.getFormattedTimeFromDatabase(mScheduleItem.getStartTime()));

        ratingBar = (RatingBar) findViewById(R.id.session_rating_bar);
        sessionFeedback = (EditText) findViewById(R.id.session_feedback);
        // Looked up by occurrence id, so each occurrence of a session keeps its own rating.
        RC2Rating rating = RC2Rating.getRating(mScheduleItem.getOccurenceId());
        if (rating != null) {
            this.rating = rating.getRating();
            feedback = rating.getFeedback();
            ratingId = rating.getRatingId();
            if (feedback != null) {
                sessionFeedback.setText(feedback);
                // Puts the cursor after the restored text.
                sessionFeedback.setSelection(feedback.length());
            }
            // A stored rating of zero counts as none: hasRating stays false and the bar keeps its
            // default.
            if (this.rating > 0) {
                ratingBar.setRating(this.rating);
                hasRating = true;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.feedback_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_save:
                saveRating();
                break;
        }
        return true;
    }

    /**
     * Overridden so that leaving by back, or by the up arrow that calls this, still sets a result
     * with is_rated false before finishing.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("is_rated", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void saveRating() {
        // The bar can report fractions, and rounding turns them into whole stars. For example 3.5
        // becomes 4, while 0.4 becomes 0, which the check below rejects.
        rating = Math.round(ratingBar.getRating());
        feedback = sessionFeedback.getText().toString().trim();
        // Empty or whitespace-only feedback is replaced with a single space instead of an empty
        // string.
        if (TextUtils.isEmpty(feedback)) {
            feedback = " ";
        }

        if (rating < 1) {
            AlertDialogFragment fragment = AlertDialogFragment.getInstance(
                    -1,
                    null,
                    getString(R.string.session_feedback_no_rating),
                    null,
                    null
            );
            getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        } else {
            if (feedback.length() == 0) {
                feedback = null;
            }
            PostRatingTask task;
            if (hasRating) {
                task = new PostRatingTask(
                        mEventId,
                        mScheduleItem.getSessionId(),
                        mScheduleItem.getOccurenceId(),
                        rating,
                        ratingId,
                        feedback);
            } else {
                task = new PostRatingTask(
                        mEventId,
                        mScheduleItem.getSessionId(),
                        mScheduleItem.getOccurenceId(),
                        rating,
                        feedback);
            }
            task.execute();
        }
    }

    /**
     * Status 1 is success. Status 403 shows the not-in-session message, -1 shows the offline
     * dialog, and any other status shows the generic error dialog.
     */
    @SuppressWarnings("unused")
    public void onEvent(PostRatingTask.PostRatingComplete event) {
        if (event.getStatus() == 1) {
            Toast.makeText(this, R.string.session_feedback_success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.putExtra("is_rated", true);
            setResult(RESULT_OK, intent);
            // This is the only place where the caller receives is_rated as true.
            finish();
        } else {
            AlertDialogFragment fragment;
            if (event.getStatus() == 403) {
                fragment = AlertDialogFragment.getInstance(-1, null, getString(R.string.session_feedback_not_in_session), null, null);
            } else if (event.getStatus() == -1) {
                fragment = AlertDialogFragment.getOfflineInstance();
            } else {
                fragment = AlertDialogFragment.getGenericErrorInstance();
            }
            fragment.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public String getScreenName() {
        return "Session Feedback";
    }
}
