/*
 * Builds a menu screen for one event: a row with the signed-in user's picture and name, rows that
 * open the event's documents, social media, support and announcement screens, and a row that goes
 * back. getInstance stores the event in the arguments and onCreate reads it back. Each row's click
 * listener passes the event, or its id, to the target activity's start intent. setupRow gives the
 * menu rows the same tinted icon and label. setUserDetails fills the user row when the view is
 * built and again on every resume.
 */
package com.pridenor.hello.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.activities.AnnouncementCenterActivity;
import com.pridenor.hello.activities.AttendeeDetailsActivity;
import com.pridenor.hello.activities.EventDocumentsActivity;
import com.pridenor.hello.activities.EventSupportActivity;
import com.pridenor.hello.activities.SocialMediaActivity;
import com.pridenor.hello.models.MyUser;
import com.pridenor.hello.utils.LayoutUtils;
import com.pridenor.rc2module.fragments.BaseFragment;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.util.Utils;
import com.pridenor.rc2module.views.RoundedTransformation;
import com.squareup.picasso.Picasso;

public class EventDetailsMoreFragment extends BaseFragment {

  private ImageView candidateProfilePicture;
  private TextView candidateProfileName;
  /**
   * Read from the "event" argument in onCreate and stays null when there are no arguments; every
   * row listener except back hands it, or its id, to the screen it opens.
   */
  private RC2Event mEvent;

  /**
   * Stores the event under the "event" key that onCreate reads, so the event comes back when the
   * fragment is recreated from its arguments.
   */
  public static EventDetailsMoreFragment getInstance(RC2Event event) {
    EventDetailsMoreFragment fragment = new EventDetailsMoreFragment();
    Bundle bundle = new Bundle();
    bundle.putSerializable("event", event);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      mEvent = (RC2Event) getArguments().getSerializable("event");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_event_details_more, container, false);

    // Top padding is the header height plus a small margin. Below Lollipop the margin is doubled,
    // so a tiny_margin of 4 px adds 8 px there.
    int defaultMargin = getResources().getDimensionPixelSize(R.dimen.tiny_margin);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      defaultMargin += defaultMargin;
    }
    view.findViewById(R.id.root_layout).setPadding(0, LayoutUtils.getHeaderSize() + defaultMargin, 0, 0);

    View candidateView = view.findViewById(R.id.candidate_profile);

    // The user row reuses the row_icon and row_text ids shared by the menu rows; the two views are
    // kept in fields so setUserDetails can refill them on resume.
    candidateProfilePicture = (ImageView) candidateView.findViewById(R.id.row_icon);
    candidateProfileName = (TextView) candidateView.findViewById(R.id.row_text);

    // Filled here as well as in onResume, so the row has content as soon as the view exists.
    setUserDetails();

    candidateView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The details screen gets a MyUser newly built here, not one loaded by this fragment,
        // together with the whole event.
        Intent intent = AttendeeDetailsActivity.getStartIntent(getActivity(), new MyUser(), mEvent);
        startActivity(intent);
      }
    });

    View documentsView = view.findViewById(R.id.event_documents);
    // setupRow only sets the tinted icon and the label; the click listener is attached separately
    // afterwards.
    setupRow(documentsView, R.drawable.ic_documents, R.string.documents);

    documentsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = EventDocumentsActivity.getStartIntent(getActivity(), mEvent.getEventId(), false);
        startActivity(intent);
      }
    });

    View socialView = view.findViewById(R.id.social_media_center);
    setupRow(socialView, R.drawable.ic_social, R.string.twitter);

    socialView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = SocialMediaActivity.getStartIntent(getActivity(), mEvent.getEventId());
        startActivity(intent);
      }
    });

    View supportView = view.findViewById(R.id.event_support);
    setupRow(supportView, R.drawable.ic_support_dark, R.string.event_support);
    supportView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = EventSupportActivity.getStartIntent(getActivity(), mEvent);
        startActivity(intent);
      }
    });

    View announcementView = view.findViewById(R.id.announcement_center);
    setupRow(announcementView, R.drawable.ic_announcement, R.string.announcement_center);

    // The announcement row and its separator are hidden unless the user type equals "admin". The
    // listener is still attached, but a GONE view takes no taps.
    if(!Utils.getMyUserType().equals("admin")) {
      announcementView.setVisibility(View.GONE);
      view.findViewById(R.id.announcement_center_seperator).setVisibility(View.GONE);
    }

    announcementView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = AnnouncementCenterActivity.getStartIntent(getActivity(), mEvent);
        startActivity(intent);
      }
    });

    View backView = view.findViewById(R.id.event_back);
    setupRow(backView, R.drawable.ic_back, R.string.events_back);
    backView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The back row hands off to the host activity's back handling instead of starting a
        // screen.
        getActivity().onBackPressed();
      }
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshing on each resume lets the row show a name or picture changed while this fragment
    // was in the background.
    setUserDetails();
  }

  /**
   * Loads the stored picture through Picasso with a rounded transform. It falls back to the
   * bundled blank attendee image when the picture string is null or empty, and both paths use the
   * same transform.
   */
  private void setUserDetails() {
    if(!TextUtils.isEmpty(Utils.getMyUserPicture())) {
      Picasso.with(getActivity()).load(Utils.getMyUserPicture()).transform(new RoundedTransformation()).into(candidateProfilePicture);
    } else {
      Picasso.with(getActivity()).load(R.drawable.img_attendee_photo_blank).transform(new RoundedTransformation()).into(candidateProfilePicture);
    }
    candidateProfileName.setText(Utils.getMyUserName());
  }

  /**
   * mutate() gives this row its own drawable state, so the tint doesn't reach other users of the
   * same icon resource. Lollipop and later use DrawableCompat.setTint; older versions use an
   * SRC_IN colour filter, which keeps the icon's shape and replaces its colour with
   * more_drawable_tint.
   */
  private void setupRow(View view, int iconRes, int textRes) {
    int color = ContextCompat.getColor(getContext(), R.color.more_drawable_tint);

    ImageView imageView = (ImageView) view.findViewById(R.id.row_icon);
    Drawable drawable = ContextCompat.getDrawable(getContext(), iconRes).mutate();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      DrawableCompat.setTint(drawable, color);
    } else {
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
    imageView.setImageDrawable(drawable);

    TextView textView = (TextView) view.findViewById(R.id.row_text);
    textView.setText(textRes);
  }
}
