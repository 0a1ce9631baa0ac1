/*
 * Base for the pager adapters. Subclasses add page fragments in order, and getItem returns either
 * a fragment the FragmentManager already holds for that position or the one in the list. The page
 * count defaults to the list size.
 */
package com.pridenor.hello.adapters.pageradapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pridenor.hello.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;

    protected List<Fragment> fragments;

    public BasePagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager = fm;
        fragments = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        // See if fragment already exists
        String tag = makeFragmentName(position);
        // The tag follows FragmentPagerAdapter's own naming for pages it attached, so a restored
        // fragment is reused instead of the fresh list entry.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            return fragment;
        }

        // Otherwise use the one added to this adapter
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Matches only when the ViewPager's id is R.id.pager and item ids equal positions, as the
     * default getItemId gives.
     */
    private String makeFragmentName(int index) {
        return "android:switcher:" + R.id.pager + ":" + index;
    }

    /**
     * The order of calls sets page order, so position n returns the nth fragment added.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }
}
