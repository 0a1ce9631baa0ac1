/*
 * Shows one session occurrence's banner, name, date and time, location and description, read from
 * RC2Session, along with a feedback button. onCreate reads the occurrence and event ids from the
 * arguments, and onCreateView binds the views and calls setupSessionDetails. The feedback button
 * starts SessionFeedbackActivity for a result. When a stored rating exists, or the feedback screen
 * returns is_rated as true, hasBeenRated restyles the button as completed.
 */
package com.pridenor.hello.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.activities.SessionFeedbackActivity;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.views.RoundedButtonBackground;
import com.pridenor.rc2module.fragments.BaseFragment;
import com.pridenor.rc2module.models.RC2Rating;
import com.pridenor.rc2module.models.RC2Session;
import com.pridenor.rc2module.util.DateUtils;
import com.pridenor.rc2module.util.Utils;
import com.squareup.picasso.Picasso;

public class SessionDetailsFragment extends BaseFragment {

	private TextView sessionHeader, sessionDescription, sessionName, sessionDateTime, sessionFeedbackText;
	private ImageView sessionBanner, sessionFeedbackIcon;
	private LinearLayout sessionFeedback;
	/**
	 * Both ids stay 0 when the arguments are missing.
	 */
	private int mSessionOccurrenceId, mEventId;

	/**
	 * Stores both ids as ints, with the event id under the key "event".
	 */
	public static SessionDetailsFragment getInstance(int sessionOccurrenceId,
			int eventId) {
		SessionDetailsFragment fragment = new SessionDetailsFragment();
		Bundle args = new Bundle();
		args.putInt("session_occurrence_id", sessionOccurrenceId);
		args.putInt("event", eventId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			mSessionOccurrenceId = getArguments().getInt(
					"session_occurrence_id");
			mEventId = getArguments().getInt("event");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_session_details,
				container, false);

		RelativeLayout banner = (RelativeLayout) rootView
				.findViewById(R.id.session_details_banner_container);
		LinearLayout overlay = (LinearLayout) banner
				.findViewById(R.id.session_details_banner_overlay);

		sessionDescription = (TextView) rootView
				.findViewById(R.id.session_details_description);
		sessionHeader = (TextView) rootView
				.findViewById(R.id.session_details_header);
		sessionBanner = (ImageView) banner
				.findViewById(R.id.session_details_banner);
		sessionName = (TextView) overlay
				.findViewById(R.id.session_details_name);
		sessionDateTime = (TextView) overlay
				.findViewById(R.id.session_details_time);
		
		sessionFeedback = (LinearLayout) rootView.findViewById(R.id.ico_rate_session);
		sessionFeedbackIcon = (ImageView) sessionFeedback.findViewById(R.id.session_feedback_icon);
		sessionFeedbackText = (TextView) sessionFeedback.findViewById(R.id.session_feedback_text);
		
		// Sets a neutral border first, which setupSessionDetails then replaces with a branded
		// border or the rated style.
		sessionFeedback.setBackground(new RoundedButtonBackground(getResources().getColor(R.color.LightTextColor), 0));

		// The feedback button is shown only when the user from Utils.getMyUserId attends this
		// occurrence.
		if (RC2Session.isUserAttending(Utils.getMyUserId(),
				mSessionOccurrenceId)) {
			sessionFeedback.setVisibility(View.VISIBLE);
		} else {
			sessionFeedback.setVisibility(View.GONE);
		}

		setupSessionDetails();
		return rootView;
	}

	private void setupSessionDetails() {
		// Loads the session for the occurrence id, and every later line assumes it is found.
		final RC2Session session = RC2Session
				.getSesssion(mSessionOccurrenceId, null);

		// Without a banner URI the image view keeps its layout default.
		if (session.getBannerUri() != null) {
			Picasso.with(getActivity()).load(session.getBannerUri())
					.into(sessionBanner);
		}

		sessionDescription.setText(session.getDescription());
		sessionName.setText(session.getName());
		sessionName.setTextColor(BrandingManager.sharedManager().getColor(
				"BannerViewTextColor"));

		// Joins the formatted date and start time with a separator, giving text in the form
		// "<date> | <time>".
		String dateTimeString = DateUtils.getFormattedDate(
				session.getDate(), true)
				+ " | "
				+ DateUtils.getFormattedTimeFromDatabase(session
						.getStartTime());
		sessionDateTime.setText(dateTimeString);
		sessionDateTime.setTextColor(BrandingManager.sharedManager().getColor(
				"BannerViewTextColor"));
		sessionHeader.setText(session.getLocation());
		
		sessionFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes on the session held in the final local together with the event id.
				Intent intent = SessionFeedbackActivity.getStartIntent(getActivity(), session, mEventId);
				startActivityForResult(intent, 0);
			}
		});
		
		// With no stored rating for this occurrence, the button gets the branded bordered style
		// and stays unrated.
		if (RC2Rating.getRating(session.getOccurenceId()) == null) {
			sessionFeedback.setBackground(new RoundedButtonBackground(BrandingManager.sharedManager().getColor("BorderedButtonBorderColor"), 0));
		} else {
			hasBeenRated();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result is handled whatever its request code. The feedback screen reports a rating
		// through the is_rated extra, which defaults to false.
		if (resultCode == Activity.RESULT_OK) {
			boolean isRated = data.getBooleanExtra("is_rated", false);
			if (isRated) {
				hasBeenRated();
			}
		}
	}

	/**
	 * Switches the button to its completed look: rated colors for the border, fill and text, the
	 * completed icon and the confirmation text.
	 */
	private void hasBeenRated() {
		int textColor = getResources().getColor(R.color.default_rated_text_color);
		int backgroundColor = getResources().getColor(R.color.default_rated_background_color);

		sessionFeedback.setBackground(new RoundedButtonBackground(textColor, backgroundColor));
		sessionFeedbackIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_rate_session_completed));
		sessionFeedbackText.setTextColor(textColor);
		sessionFeedbackText.setText(R.string.session_feedback_confirm);
	}
}
