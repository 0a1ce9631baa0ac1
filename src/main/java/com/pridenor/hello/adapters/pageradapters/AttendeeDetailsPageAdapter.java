/*
 * Builds a pager for one attendee with a profile page and that attendee's schedule page, both
 * created up front in the constructor. The page count hides the schedule page for the current user
 * or when the viewer's user type is "candidate", so only the first title is then used.
 */
package com.pridenor.hello.adapters.pageradapters;

import android.support.v4.app.FragmentManager;

import com.pridenor.hello.R;
import com.pridenor.hello.fragments.AttendeeDetailsFragment;
import com.pridenor.hello.fragments.ScheduleFragment;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.RC2Event;
import com.pridenor.rc2module.models.RC2User;
import com.pridenor.rc2module.util.Utils;

public class AttendeeDetailsPageAdapter extends BasePagerAdapter {

    /**
     * Titles are read from resources each time an adapter is built, and index i titles the ith
     * fragment added in the constructor.
     */
    private final String[] TITLES = {
            RC2Module.getContext().getString(R.string.my_details),
            RC2Module.getContext().getString(R.string.attendee_schedule)
    };

    private boolean isCurrentUser;

    public AttendeeDetailsPageAdapter(FragmentManager fragmentManager, RC2User user, RC2Event event, boolean isCurrentUser) {
        super(fragmentManager);
        this.isCurrentUser = isCurrentUser;
        addFragment(AttendeeDetailsFragment.getInstance(user));
        addFragment(ScheduleFragment.getInstance(user, event, true));
    }

    @Override
    public int getCount() {
        // Returning 1 hides the second page even though its fragment was still added. For example,
        // isCurrentUser false with user type "admin" gives 2.
        return isCurrentUser || Utils.getMyUserType().equals("candidate") ? 1 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
