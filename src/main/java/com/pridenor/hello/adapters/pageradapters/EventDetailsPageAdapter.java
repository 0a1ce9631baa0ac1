/*
 * Sets up the five pages of an event screen: details, schedule, attendees, alerts and more. Each
 * fragment is built from the same event in the constructor. Titles come from a static array
 * indexed in the same order, so adding or moving a page needs both lists changed together.
 */
package com.pridenor.hello.adapters.pageradapters;

import android.support.v4.app.FragmentManager;

import com.pridenor.hello.R;
import com.pridenor.hello.fragments.EventAlertsFragment;
import com.pridenor.hello.fragments.EventAttendeesFragment;
import com.pridenor.hello.fragments.EventDetailsFragment;
import com.pridenor.hello.fragments.EventDetailsMoreFragment;
import com.pridenor.hello.fragments.ScheduleFragment;
import com.pridenor.hello.models.MyUser;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.RC2Event;

public class EventDetailsPageAdapter extends BasePagerAdapter {

    /**
     * This array is static, so the strings are resolved once when the class is first loaded, and
     * RC2Module's context must be available by then.
     */
    private static final String[] TITLES = {
        RC2Module.getContext().getString(R.string.event_details_home),
        RC2Module.getContext().getString(R.string.event_details_schedule),
        RC2Module.getContext().getString(R.string.event_details_attendees),
        RC2Module.getContext().getString(R.string.event_details_alerts),
        RC2Module.getContext().getString(R.string.event_details_more)
    };

    public EventDetailsPageAdapter(FragmentManager fragmentManager, RC2Event event) {
        super(fragmentManager);

        //setup fragments for each page
        addFragment(EventDetailsFragment.getInstance(event));
        // The schedule page is built for a new MyUser with false as its third argument, while the
        // attendee pager passes true.
        addFragment(ScheduleFragment.getInstance(new MyUser(), event, false));
        addFragment(EventAttendeesFragment.getInstance(event));
        addFragment(EventAlertsFragment.getInstance(event));
        addFragment(EventDetailsMoreFragment.getInstance(event));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
