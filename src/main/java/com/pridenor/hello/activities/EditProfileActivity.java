package com.pridenor.hello.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.pridenor.hello.R;
import com.pridenor.hello.fragments.ProfileFieldFormFragment;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.tasks.UpdateProfileWithPictureTask;
import com.pridenor.rc2module.fragments.AlertDialogFragment;
import com.pridenor.rc2module.models.RC2FormQuestion;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.views.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits the signed-in user's profile: names and profile answers (ProfileFieldFormFragment) and,
 * optionally, a new picture. Done sends them with UpdateProfileWithPictureTask; on success the
 * screen closes and the profile screen rebuilds MyUser from the updated preferences on resume.
 */
public class EditProfileActivity extends HelloBaseActivity {

    private static final int REQUEST_PICTURE = 1;
    private static final int DIALOG_DISCARD = 1;

    private ProfileFieldFormFragment mFormFragment;
    private ImageView mPicture;
    private Uri mPictureUri;
    private MenuItem mDoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForEvents();

        setContentView(R.layout.activity_edit_profile);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.edit_profile_title);
        setStatusBarColor();

        RC2User user = (RC2User) getIntent().getSerializableExtra("user");
        if (savedInstanceState == null) {
            mFormFragment = ProfileFieldFormFragment.getInstance(user);
            getSupportFragmentManager().beginTransaction().add(R.id.container, mFormFragment).commit();
        } else {
            mFormFragment = (ProfileFieldFormFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            mPictureUri = savedInstanceState.getParcelable("picture");
        }

        mPicture = (ImageView) findViewById(R.id.profile_picture);
        if (mPictureUri != null) {
            Picasso.with(this).load(mPictureUri).transform(new RoundedTransformation()).into(mPicture);
        } else if (!TextUtils.isEmpty(user.getProfilePictureUrl())) {
            Picasso.with(this).load(user.getProfilePictureUrl()).placeholder(R.drawable.img_attendee_photo_blank)
                    .transform(new RoundedTransformation()).into(mPicture);
        }
        findViewById(R.id.change_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICTURE);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("picture", mPictureUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            mPictureUri = data.getData();
            Picasso.with(this).load(mPictureUri).transform(new RoundedTransformation()).into(mPicture);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean returnValue = super.onPrepareOptionsMenu(menu);
        brandMenuItems(menu, BrandingManager.sharedManager().getColor("BannerViewTextColor"));
        mDoneButton = menu.findItem(R.id.action_done);
        return returnValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_done:
                saveProfile();
                break;
        }
        return true;
    }

    private void saveProfile() {
        // onSubmit shows its own toast for the first failed check.
        if (!mFormFragment.onSubmit()) {
            return;
        }
        mDoneButton.setEnabled(false);

        ArrayList<RC2FormQuestion> formFields = mFormFragment.getFormFields();
        HashMap<String, Object> map = mFormFragment.getUser().hashForPost(0, formFields);
        // The picture constructor with a null Uri would clear the picture, so it is only used
        // when one was chosen.
        UpdateProfileWithPictureTask task = mPictureUri != null
                ? new UpdateProfileWithPictureTask(map, formFields, mPictureUri)
                : new UpdateProfileWithPictureTask(map, formFields);
        task.execute();
    }

    public void onEvent(UpdateProfileWithPictureTask.UpdateProfileComplete event) {
        if (event.isSuccess()) {
            finish();
            return;
        }
        mDoneButton.setEnabled(true);
        AlertDialogFragment fragment;
        if (event.getResponse() == -1) {
            fragment = AlertDialogFragment.getOfflineInstance();
        } else {
            fragment = AlertDialogFragment.getInstance(-1, null, getString(R.string.edit_profile_error), null, null);
        }
        getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
    }

    @Override
    public void onBackPressed() {
        if (mFormFragment.isFieldChanged() || mPictureUri != null) {
            AlertDialogFragment fragment = AlertDialogFragment.getInstance(DIALOG_DISCARD, null, getString(R.string.discard_warning),
                    getString(R.string.btn_yes), getString(R.string.btn_no));
            getSupportFragmentManager().beginTransaction().add(fragment, null).commit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void positiveButtonPressed(int dialogId, Bundle bundle) {
        if (dialogId == DIALOG_DISCARD) {
            super.onBackPressed();
        } else {
            super.positiveButtonPressed(dialogId, bundle);
        }
    }

    @Override
    public String getScreenName() {
        return "Edit Profile";
    }
}
