package com.pridenor.hello.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.tasks.SendUserEmailTask;
import com.pridenor.rc2module.util.Utils;

/**
 * Staff only: writes a message (subject and text) to one attendee, sent by the server
 * (POST /users/email) from the signed-in user's e-mail address and name.
 */
public class WriteAttendeeActivity extends HelloBaseActivity {

    private RC2User mAttendee;
    private EditText mSubject;
    private EditText mMessage;
    private MenuItem mSendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();

        setContentView(R.layout.activity_write_attendee);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setStatusBarColor();

        mAttendee = (RC2User) getIntent().getSerializableExtra("attendee");
        setTitle(getString(R.string.write_attendee_title, mAttendee.getFullName()));

        mSubject = (EditText) findViewById(R.id.write_attendee_subject);
        mMessage = (EditText) findViewById(R.id.write_attendee_message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.write_attendee_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean returnValue = super.onPrepareOptionsMenu(menu);
        brandMenuItems(menu, BrandingManager.sharedManager().getColor("BannerViewTextColor"));
        mSendButton = menu.findItem(R.id.action_send);
        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_send:
                send();
                break;
        }
        return true;
    }

    private void send() {
        String subject = mSubject.getText().toString().trim();
        String message = mMessage.getText().toString().trim();
        if (TextUtils.isEmpty(subject)) {
            mSubject.setError(getString(R.string.write_attendee_subject_missing));
            return;
        }
        if (TextUtils.isEmpty(message)) {
            mMessage.setError(getString(R.string.write_attendee_message_missing));
            return;
        }
        mSendButton.setEnabled(false);
        new SendUserEmailTask(mAttendee.getUserId(), Utils.getMyUserEmail(), Utils.getMyUserName(), subject, message).execute();
    }

    public void onEvent(SendUserEmailTask.SendUserEmailComplete event) {
        if (event.getStatus() == 1) {
            Toast.makeText(this, R.string.write_attendee_sent, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mSendButton.setEnabled(true);
        AlertDialogFragment fragment = event.getStatus() == -1
                ? AlertDialogFragment.getOfflineInstance()
                : AlertDialogFragment.getGenericErrorInstance();
        getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
    }

    @Override
    public String getScreenName() {
        return "Write Attendee";
    }
}
