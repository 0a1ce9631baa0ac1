/*
 * Two pages of event lists, titled upcoming and past events, with EventListFragment built with
 * true for the first page and false for the second.
 */
package com.pridenor.hello.adapters.pageradapters;

import android.support.v4.app.FragmentManager;

import com.pridenor.hello.R;
import com.pridenor.hello.fragments.EventListFragment;
import com.pridenor.rc2module.RC2Module;

public class EventListPageAdapter extends BasePagerAdapter {

    /**
     * Indexes 0 and 1 must stay in step with the two addFragment calls below.
     */
    private static final String[] TITLES = {
        RC2Module.getContext().getString(R.string.upcoming_events),
        RC2Module.getContext().getString(R.string.past_events)
    };

    public EventListPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);

        //setup fragments for each page
        addFragment(EventListFragment.getInstance(true));
        addFragment(EventListFragment.getInstance(false));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
