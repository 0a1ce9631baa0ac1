/*
 * Shows one attendee's profile, or the signed-in user's own, with a blurred header image, name,
 * two header lines and tabbed detail pages. The start intent carries the user and the event.
 * Whether the profile belongs to the signed-in user decides the menu, whether tabs appear, whether
 * the contact sheet is built and whether the user is reloaded on each resume. For other attendees
 * a bottom sheet offers save-contact, call, email, text and, for some accounts, a write option.
 * Each action is hidden when no installed app can handle its intent. The back key closes an open
 * sheet before leaving the screen.
 */
package com.pridenor.hello.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridenor.hello.R;
import com.pridenor.hello.adapters.pageradapters.AttendeeDetailsPageAdapter;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.models.MyUser;
import com.pridenor.hello.utils.BlurTransform;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.Utils;
import com.pridenor.rc2module.views.PagerSlidingTabStrip;
import com.pridenor.rc2module.views.RoundedTransformation;
import com.squareup.picasso.Picasso;

public class AttendeeDetailsActivity extends HelloBaseActivity{

    private RC2User mUser;
    private RC2Event mEvent;
    private boolean mIsCurrentUser;

    /**
     * The whole event object is stored under the key "event_id"; onCreate reads it back with that
     * same key, so both sides must change together.
     */
    public static Intent getStartIntent(Context context, RC2User attendee, RC2Event event){
        Intent intent = new Intent(context, AttendeeDetailsActivity.class);
        intent.putExtra("user", attendee);
        intent.putExtra("event_id", event);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attendee_details);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent() != null) {
            mUser = (RC2User) getIntent().getSerializableExtra("user");
            // Without a user or user id nothing below can render, so the screen reports the error
            // and closes; returning keeps the rest of onCreate from running after finish.
            if (mUser == null || mUser.getUserId() == null) {
                Toast.makeText(this, R.string.error_loading_attendee, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            mUser.clearHeaders();
            // This flag drives the menu choice, tab visibility, whether the contact sheet is built
            // and whether onResume swaps in a fresh MyUser.
            mIsCurrentUser = mUser.getUserId() == Utils.getMyUserId();
            mEvent = (RC2Event) getIntent().getSerializableExtra("event_id");
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        viewPager.setAdapter(new AttendeeDetailsPageAdapter(getSupportFragmentManager(), mUser, mEvent, mIsCurrentUser));
        tabs.setViewPager(viewPager);

        // Tabs are made invisible rather than gone, so they still take space, and their height is
        // shrunk to the tiny margin. That happens on one's own profile or when the viewer's user
        // type is "candidate". Otherwise they get a fully transparent background (alpha 00 in the
        // ARGB string).
        if (mIsCurrentUser || Utils.getMyUserType().equals("candidate")) {
            tabs.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabs.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.tiny_margin);
            tabs.setLayoutParams(params);
        }else{
            tabs.setBackgroundColor(Color.parseColor("#00FFFFFF"));
        }

        // From KitKat on, the translucent status bar lets content draw behind it. The toolbar is
        // padded down by the status bar height so its items are not covered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int statusBarHeight = getStatusBarHeight();
            mToolbar.setPadding(0, statusBarHeight, 0, 0);
        }

        if (!mIsCurrentUser) {
            setupBottomSheet();
        } else {
            // One's own profile needs no contact actions, so the sheet is removed from layout
            // instead of being set up.
            findViewById(R.id.contact_bottom_sheet).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (mIsCurrentUser) {
            inflater.inflate(R.menu.my_profile_menu, menu);
        } else {
            inflater.inflate(R.menu.attendee_profile_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superReturn = super.onPrepareOptionsMenu(menu);
        // Menu icons take the branded SegmentedControlColor rather than the banner text colour
        // used elsewhere.
        int color = BrandingManager.sharedManager().getColor("SegmentedControlColor");
        brandMenuItems(menu, color);
        return superReturn;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_edit:
                Intent intent = new Intent(this, EditProfileActivity.class);
                // The edit screen receives the current mUser, which for one's own profile is the
                // MyUser created in onResume.
                intent.putExtra("user", mUser);
                startActivity(intent);
                break;
            case R.id.action_contact:
                showBottomSheet();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // An open contact sheet is closed first; only a second back press leaves the screen.
        if (isBottomSheetVisible()) {
            hideBottomSheet();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume so the action bar stays transparent over the header image.
        updateActionBarColor(Color.parseColor("#00FFFFFF"));

        if (mIsCurrentUser) {
            // Replaced each resume before setupHeader runs, so the header shows this MyUser object
            // rather than the one from the intent.
            mUser = new MyUser();
        }

        setupHeader();
    }

    private void setupHeader() {
        if (mIsCurrentUser) {
            setTitle(R.string.my_profile);
        } else {
            setTitle(R.string.attendee_profile);
        }

        ImageView contactThumbnail = (ImageView) findViewById(R.id.contact_thumbnail);
        ImageView headerImage = (ImageView) findViewById(R.id.header_image);

        Picasso p = Picasso.with(this);
        // With a picture URL, the same image is loaded twice: once rounded for the thumbnail and
        // once blurred for the header. Without one, the thumbnail shows the blank placeholder and
        // the header blurs the event banner, or the default event photo when the banner URL is
        // empty too.
        if (!TextUtils.isEmpty(mUser.getProfilePictureUrl())) {
            p.load(mUser.getProfilePictureUrl())
                    .placeholder(R.drawable.img_attendee_photo_blank)
                    .transform(new RoundedTransformation())
                    .into(contactThumbnail);
            p.load(mUser.getProfilePictureUrl())
                    .placeholder(R.drawable.img_attendee_photo_blank)
                    .transform(new BlurTransform(this))
                    .into(headerImage);
        } else {
            p.load(R.drawable.img_attendee_photo_blank)
                    .placeholder(R.drawable.img_attendee_photo_blank)
                    .into(contactThumbnail);

            if (!TextUtils.isEmpty(mEvent.getBannerImageUrl())) {
                p.load(mEvent.getBannerImageUrl())
                        .transform(new BlurTransform(this))
                        .into(headerImage);
            } else {
                p.load(R.drawable.img_default_event_photo)
                        .transform(new BlurTransform(this))
                        .into(headerImage);
            }
        }

        TextView contactName = (TextView) findViewById(R.id.contact_name);
        contactName.setText(mUser.getFullName());

        TextView contactTitle = (TextView) findViewById(R.id.contact_title);
        // Header values are compared with the literal text "null"; a line holding that text is
        // hidden rather than shown.
        if (!mUser.getHeader(0).equals("null")) {
            contactTitle.setText(mUser.getHeader(0));
            contactTitle.setVisibility(View.VISIBLE);
        } else {
            contactTitle.setVisibility(View.GONE);
        }

        TextView contactSubtitle = (TextView) findViewById(R.id.contact_subtitle);
        if (!mUser.getHeader(1).equals("null")) {
            contactSubtitle.setText(mUser.getHeader(1));
            contactSubtitle.setVisibility(View.VISIBLE);
        } else {
            contactSubtitle.setVisibility(View.GONE);
        }
    }

    private void setupBottomSheet() {
        // The sheet view is handed to the base class first; mBottomSheet, used for every lookup
        // below, is not assigned in this method.
        setupBottomSheet(findViewById(R.id.contact_bottom_sheet));

        // Opens the contacts app's insert-or-edit screen pre-filled with name and home email;
        // phone and its mobile type are added only when a number exists.
        final Intent saveContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        saveContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        saveContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, mUser.getFullName());
        saveContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, mUser.getEmailAddress());
        saveContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
        if (!TextUtils.isEmpty(mUser.getPhoneNumber())) {
            saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mUser.getPhoneNumber());
            saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        final TextView saveContact = (TextView) mBottomSheet.findViewById(R.id.save_contact);
        saveContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(saveContactIntent);
                hideBottomSheet();
            }
        });
        // resolveActivity returning null means no installed app handles the intent, so the option
        // is hidden rather than left to fail on tap.
        if (saveContactIntent.resolveActivity(getPackageManager()) == null) {
            saveContact.setVisibility(View.GONE);
        }

        final Intent callIntent = new Intent(Intent.ACTION_DIAL);
        // Uri.encode escapes the number, e.g. "+1 555" becomes "tel:%2B1%20555". ACTION_DIAL opens
        // the dialer with it filled in and does not place the call.
        callIntent.setData(Uri.parse("tel:" + Uri.encode(mUser.getPhoneNumber())));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        final TextView callAttendee = (TextView) mBottomSheet.findViewById(R.id.call_attendee);
        callAttendee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(callIntent);
                hideBottomSheet();
            }
        });
        if (callIntent.resolveActivity(getPackageManager()) == null) {
            callAttendee.setVisibility(View.GONE);
        }

        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // A bare mailto: URI with SENDTO limits the chooser to email apps; the address goes in
        // EXTRA_EMAIL as a one-element array.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mUser.getEmailAddress()});

        final TextView emailAttendee = (TextView) mBottomSheet.findViewById(R.id.email_attendee);
        emailAttendee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(emailIntent);
                hideBottomSheet();
            }
        });
        if (emailIntent.resolveActivity(getPackageManager()) == null) {
            emailAttendee.setVisibility(View.GONE);
        }

        final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        // The sms: URI is built from the same encoded number as the call intent.
        smsIntent.setData(Uri.parse("sms:" + Uri.encode(mUser.getPhoneNumber())));

        final TextView smsContact = (TextView) mBottomSheet.findViewById(R.id.text_attendee);
        smsContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(smsIntent);
                hideBottomSheet();
            }
        });
        if (smsIntent.resolveActivity(getPackageManager()) == null) {
            smsContact.setVisibility(View.GONE);
        }

        TextView writeAttdendee = (TextView) mBottomSheet.findViewById(R.id.write_attendee);

        // Only shown to internal staff accounts
        if (Utils.getMyUserEmail().contains("company.example") || Utils.getMyUserEmail().contains("partner.example")) {
            writeAttdendee.setVisibility(View.VISIBLE);
            writeAttdendee.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AttendeeDetailsActivity.this, WriteAttendeeActivity.class);
                    intent.putExtra("attendee", mUser);
                    startActivity(intent);
                }
            });
        }

        final TextView cancelSheet = (TextView) mBottomSheet.findViewById(R.id.cancel_sheet);
        // Posted so it runs after layout; index 0 is the left compound drawable, which is tinted
        // grey by multiplying its colours.
        cancelSheet.post(new Runnable() {
            @Override
            public void run() {
                PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor("#909091"), PorterDuff.Mode.MULTIPLY);
                cancelSheet.getCompoundDrawables()[0].setColorFilter(colorFilter);
            }
        });
        cancelSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomSheet();
            }
        });

        // Checked last so an empty phone number hides call and text even when an app could resolve
        // those intents.
        if (TextUtils.isEmpty(mUser.getPhoneNumber())) {
            callAttendee.setVisibility(View.GONE);
            smsContact.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hasTransparentToolbar() {
        return true;
    }

    @Override
    public String getScreenName() {
        return "Attendee Details";
    }
}
