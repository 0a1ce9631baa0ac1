package com.pridenor.hello.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pridenor.hello.HelloApplication;
import com.pridenor.hello.managers.BrandingManager;

/**
 * Customized Layout used for Event Details, which change in additional way,
 * background color for it's parent.
 */
public class EventDetailsTabLayout extends BrandedTabsLayout {

    private TabLayoutListener listener;

    public interface TabLayoutListener {
        void refreshSchedule();
    }


    public EventDetailsTabLayout(Context context) {
        super(context);
        // Don't shrink the tabs
        setShouldExpand(false);
    }

    public EventDetailsTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Don't shrink the tabs
        setShouldExpand(false);
    }

    public EventDetailsTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Don't shrink the tabs
        setShouldExpand(false);
    }

    /**
     * Pass into the tab layout the reference to the status bar spacer
     * of AppCompatActivity. That way we can manipulate color between page's scrolling
     *
     * @param tabActionBar Status bar space for top.
     */
    public void init(final TabLayoutListener listener,final View tabActionBar) {

        // Must be non-null before the user reaches page 1, because refreshSchedule is called when
        // scrolling settles there.
        this.listener = listener;

        // The initial page is tracked here, since showing it by default raises no onPageSelected.
        trackScreen("Event Details");

        // When page changed
        setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            /** indicator color used at first page.*/
            private int indicatorColorTintColor = BrandingManager.sharedManager().getColor("SegmentedControlSelectedSegmentTextColor");
            /** top status bar tint color*/
            private int onHeaderTintColor = Color.parseColor("#99000000");

            // Set when page 1 is selected and cleared after refreshSchedule, so the schedule
            // refreshes once per arrival, after the swipe ends.
            private boolean needResume;

            public void onPageSelected(int position) {
                if (position == 0) {
                    setIndicatorColor(indicatorColorTintColor);
                    setTabTextColorSelected(indicatorColorTintColor);
                } else {
                    setIndicatorColor(Color.WHITE);
                    setTabTextColorSelected(Color.WHITE);
                }
                String trackString;
                // Any position other than 1 to 4 is tracked as Event Details.
                switch (position) {
                    case 1:
                        trackString = "Candidate Schedule";
                        // refresh the schedule once scrolling settles
                        needResume = true;
                        break;
                    case 2:
                        trackString = "Attendees List";
                        break;
                    case 3:
                        trackString = "Alerts List";
                        break;
                    case 4:
                        trackString = "More Tab";
                        break;
                    default:
                        trackString = "Event Details";
                        break;
                }
                trackScreen(trackString);
                // Marks colors as set so the deferred first-layout branding leaves them alone.
                setAlreadyDrawn(true);
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int statusColor;
                int tabColor = BrandingManager.sharedManager().getColor("SegmentedControlColor");
                // position is the left-hand page of the swipe, so this branch covers the whole
                // move between pages 0 and 1, with positionOffset from 0 to 1. Example: at offset
                // 0.5 the alpha goes from 153 toward a tab color with alpha 255, giving 153 + (255
                // - 153) * 0.5 = 204.
                if (position == 0) {

                    // Start with a translucent dark tint and fade to the tab color
                    statusColor = getFadingColor(onHeaderTintColor, tabColor, positionOffset);
                    tabActionBar.setBackgroundColor(statusColor);

                    // Because the background behind the tab icons is inverted, we have to do the same thing to the tab colors here
                    int indicatorColor = getFadingColor(tabColor, indicatorColorTintColor, positionOffset);
                    // The strip background follows the status bar spacer so both fade together.
                    setBackgroundColor(statusColor);
                    setIndicatorColor(indicatorColor);
                    setTabTextColorSelected(indicatorColor);
                } else {
                    // After we're past the first page, just stick with tab color
                    statusColor = tabColor;
                    tabActionBar.setBackgroundColor(statusColor);
                    setBackgroundColor(statusColor);
                    setIndicatorColor(indicatorColorTintColor);
                    setTabTextColorSelected(indicatorColorTintColor);
                }
                setAlreadyDrawn(true);
            }

            public void onPageScrollStateChanged(int newState)
            {
                // The refresh waits for IDLE so it never runs in the middle of a swipe.
                if (newState == ViewPager.SCROLL_STATE_IDLE)
                {
                    if (needResume)
                    {
                        // refresh schedule
                        listener.refreshSchedule();

                        needResume = false;
                    }
                }
                setAlreadyDrawn(true);
            }


        });
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
    }

    /**
     * Get the result color to values between a <code>fromColor</code> and <code>toColor</code>
     * based on given factor value. This is used when we change tab to show fading background color
     * between selected tabs
     *
     * @param fromColor start color
     * @param toColor end color
     * @param factor quantity for selected color
     * @return result color between two given and based on <code>factor</code> value
     */
    private int getFadingColor(int fromColor, int toColor, float factor) {

        // get the color result from between two values
        int fixedAlpha = (int) (Color.alpha(fromColor) + ( Color.alpha(toColor) - Color.alpha(fromColor)) * factor);
        int statusAlpha = Color.alpha(fromColor) == Color.alpha(toColor) ? Color.alpha(fromColor) : fixedAlpha;
        // Each channel is interpolated linearly and truncated toward zero. Factor 0 gives
        // fromColor and factor 1 gives toColor. Example: red going from 0 to 200 at factor 0.25
        // gives 50.
        int statusRed = (int) (Color.red(fromColor) + (Color.red(toColor) - Color.red(fromColor)) * factor);
        int statusGreen = (int) (Color.green(fromColor) + (Color.green(toColor) - Color.green(fromColor)) * factor);
        int statusBlue = (int) (Color.blue(fromColor) + (Color.blue(toColor) - Color.blue(fromColor)) * factor);
        return Color.argb(statusAlpha, statusRed, statusGreen, statusBlue);
    }

    protected void trackScreen(String description) {
        // Casts the application context to HelloApplication.
        Tracker tracker = ((HelloApplication) HelloApplication.getAppContext()).getDefaultTracker();
        tracker.setScreenName(description);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
