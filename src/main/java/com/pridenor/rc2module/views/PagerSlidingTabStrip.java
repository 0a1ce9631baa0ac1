package com.pridenor.rc2module.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The astuetz tab strip with a colour for the selected tab's title
 * (setTabTextColorSelected). Other titles keep the library's text colour. The page listener given
 * to setOnPageChangeListener still receives every page event.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {

    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegateListener;
    private int mTabTextColorSelected;
    private boolean mHasSelectedColor;

    public PagerSlidingTabStrip(Context context) {
        super(context);
        init();
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The library forwards page events to its delegate: route them through here so the
        // selected title is recoloured before the caller's listener runs.
        super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (mDelegateListener != null) {
                    mDelegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                updateTabTextColors();
                if (mDelegateListener != null) {
                    mDelegateListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (mDelegateListener != null) {
                    mDelegateListener.onPageScrollStateChanged(state);
                }
            }
        });
    }

    @Override
    public void setViewPager(ViewPager pager) {
        mPager = pager;
        super.setViewPager(pager);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mDelegateListener = listener;
    }

    /**
     * Colour of the selected tab's title. Safe to call before setViewPager.
     */
    public void setTabTextColorSelected(int color) {
        mTabTextColorSelected = color;
        mHasSelectedColor = true;
        updateTabTextColors();
    }

    // The library resets every title colour when it rebuilds its tabs.
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateTabTextColors();
    }

    private void updateTabTextColors() {
        // The library keeps its tabs in a single LinearLayout child.
        if (mPager == null || getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        ViewGroup tabsContainer = (ViewGroup) getChildAt(0);
        int selected = mPager.getCurrentItem();
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            if (tab instanceof TextView) {
                boolean isSelected = mHasSelectedColor && i == selected;
                ((TextView) tab).setTextColor(isSelected ? mTabTextColorSelected : getTextColor());
            }
        }
    }
}
