/*
 * Shows one event's banner, title, dates, location and description, plus a details button that
 * opens the event's branding URL. The event is read in onCreate from the arguments bundle that
 * getInstance builds. The scroll view calls back into showStaticHeader, which shows or hides a
 * pinned copy of the header. The same callback moves the block of header details between the
 * scrolling header and the pinned one.
 */
package com.pridenor.hello.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.hello.views.ScrollListenScrollView;
import com.pridenor.rc2module.models.RC2Event;
import com.squareup.picasso.Picasso;

public class EventDetailsFragment extends HelloBaseFragment implements
        ScrollListenScrollView.OnScrollListen{

    private RC2Event mEvent;

    private View mHeaderView;
    private View mStaticHeaderView;
    private View mHeaderDetailsView;
    private ImageView mStaticEventImage;

    public static EventDetailsFragment getInstance(RC2Event event){
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("event", event);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            mEvent = (RC2Event) getArguments().getSerializable("event");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_details, container, false);

        mHeaderView = view.findViewById(android.R.id.title);
        mStaticHeaderView = view.findViewById(R.id.static_header);
        mStaticEventImage = (ImageView)view.findViewById(R.id.static_header_image);
        mHeaderDetailsView = view.findViewById(android.R.id.message);
        ImageView eventImage = (ImageView)view.findViewById(android.R.id.icon);
        TextView externalDescription = (TextView) view.findViewById(android.R.id.text1);
        TextView header = (TextView) view.findViewById(R.id.event_title);
        TextView headerDate = (TextView) view.findViewById(R.id.event_time);
        TextView headerLocation = (TextView) view.findViewById(R.id.event_location);
        View eventWeb = view.findViewById(R.id.view_details);
        // mutate() keeps the colour filter on this background only, not on other views sharing the
        // drawable.
        Drawable background = eventWeb.getBackground().mutate();
        background.setColorFilter(new PorterDuffColorFilter(BrandingManager.sharedManager().
                getColor("BannerViewBackgroundColor"), PorterDuff.Mode.SRC));
        eventWeb.setBackground(background);

        // Both the scrolling and the pinned header load the same banner, falling back to the
        // bundled default photo when the event has no URL.
        if(!TextUtils.isEmpty(mEvent.getBannerImageUrl())) {
            Picasso.with(getActivity()).load(mEvent.getBannerImageUrl()).into(eventImage);
            Picasso.with(getActivity()).load(mEvent.getBannerImageUrl()).into(mStaticEventImage);
        }
        else{
            Picasso.with(getActivity()).load(R.drawable.img_default_event_photo).into(eventImage);
            Picasso.with(getActivity()).load(R.drawable.img_default_event_photo).into(mStaticEventImage);
        }

        header.setText(mEvent.getAlternateName());
        headerDate.setText(mEvent.getEventDatesFormattedString());
        headerLocation.setText(mEvent.getLocation());

        // The button is hidden when there is no branding URL; otherwise a click sends an
        // ACTION_VIEW intent for it.
        if(TextUtils.isEmpty(mEvent.getBrandingUrl())){
            eventWeb.setVisibility(View.GONE);
        }
        else{
            eventWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mEvent.getBrandingUrl())));
                }
            });
        }

        externalDescription.setText(mEvent.getExternalDescription());

        ScrollListenScrollView scrollView = (ScrollListenScrollView)view.findViewById(R.id.event_scrollview);
        scrollView.setListener(this);

        return view;
    }

    @Override
    public void showStaticHeader(boolean showHeader, int topMargin) {
        // Returns early when the pinned header is already in the requested state, so the detail
        // view is never removed or added twice.
        if((mStaticHeaderView.getVisibility()==View.VISIBLE && showHeader)
                ||(mStaticHeaderView.getVisibility()==View.GONE && !showHeader )){
            return;
        }

        mStaticHeaderView.setVisibility(showHeader ? View.VISIBLE : View.GONE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mStaticHeaderView.getLayoutParams();
        // The pinned header is shifted up by the amount passed; a topMargin of 20 becomes -20.
        params.topMargin = topMargin * -1;
        mStaticHeaderView.setLayoutParams(params);

        // The detail view must leave one parent before joining the other, because a view can
        // belong to only one parent and addView throws otherwise.
        if(showHeader){
            ((ViewGroup)mHeaderView).removeView(mHeaderDetailsView);
            ((ViewGroup)mStaticHeaderView).addView(mHeaderDetailsView);
        }
        else{
            ((ViewGroup)mStaticHeaderView).removeView(mHeaderDetailsView);
            ((ViewGroup)mHeaderView).addView(mHeaderDetailsView);
        }
    }
}
