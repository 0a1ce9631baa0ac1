/*
 * Three pages for one session occurrence, titled details, speakers and documents in that order.
 * The constructor hands the occurrence id, event and session id to each page's factory. The
 * details and documents pages take only the event's id rather than the event itself.
 */
package com.pridenor.hello.adapters.pageradapters;

import android.support.v4.app.FragmentManager;

import com.pridenor.hello.R;
import com.pridenor.hello.fragments.DocumentsFragment;
import com.pridenor.hello.fragments.SessionDetailsFragment;
import com.pridenor.hello.fragments.SessionsSpeakersFragment;
import com.pridenor.rc2module.RC2Module;
import com.pridenor.rc2module.models.RC2Event;

public class SessionDetailsPageAdapter extends BasePagerAdapter {

    /**
     * Static, so the titles are resolved once on first class load, and position i titles the ith
     * fragment added below.
     */
    private static final String[] TITLES = {
        RC2Module.getContext().getString(R.string.interview_details),
        RC2Module.getContext().getString(R.string.session_speakers),
        RC2Module.getContext().getString(R.string.session_docs)
    };

    public SessionDetailsPageAdapter(FragmentManager fragmentManager, int sessionOccurrenceId, RC2Event event, int sessionId) {
        super(fragmentManager);

        //setup fragments for each page
        addFragment(SessionDetailsFragment.getInstance(sessionOccurrenceId, event.getEventId()));
        addFragment(SessionsSpeakersFragment.getInstance(sessionOccurrenceId, event, sessionId));
        // DocumentsFragment takes the ids in eventId, sessionId, occurrenceId order, which differs
        // from this constructor's parameter order.
        addFragment(DocumentsFragment.getInstance(event.getEventId(), sessionId, sessionOccurrenceId));
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
