package com.pridenor.hello.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.pridenor.hello.managers.BrandingManager;
import com.pridenor.rc2module.views.PagerSlidingTabStrip;

/**
 * Base PagerSlidingTabStrip for Hello
 * which automatically theme some base attributes.
 * <br><br>
 * <code>SegmentedControlColor</code> as <i>selected indicator color</i>
 * and <i>selected tab text color</i>
 * <br>
 */
public class BrandedTabsLayout extends PagerSlidingTabStrip{

    /**
     * Boolean which indicates if the colors of the current {@link PagerSlidingTabStrip}
     * have already been set by a subclass.
     */
    private boolean alreadyDrawn;

    /**
     * Create the instance of {@link BrandedTabsLayout} in code.
     * @param context Context used for create layout params and create {@link PagerSlidingTabStrip}
     */
    public BrandedTabsLayout(Context context) {
        super(context);
        brand();
    }
    /**
     * Create the instance of {@link BrandedTabsLayout}.
     * @param context Context used for create layout params and create {@link PagerSlidingTabStrip}
     * @param attrs The style which will be applied to your layout.
     */
    public BrandedTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        brand();
    }
    /**
     * Create the instance of {@link BrandedTabsLayout}.
     * @param context Context used for create layout params and create {@link PagerSlidingTabStrip}
     * @param attrs The style which will be applied to your layout.
     * @param defStyle Base style, if view needs style injection in order to render
     */
    public BrandedTabsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        brand();
    }

    /**
     * Do the basic style for layout.
     * <br><br>
     * The style is made on a {@link ViewTreeObserver} so it is
     * done after view is inflated into Android parent container.
     */
    private void brand() {
        // Colors are applied on the first global layout rather than in the constructor. Anything
        // that calls setAlreadyDrawn(true) before then keeps its own colors.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so default branding runs at most once per view and not on every
                // layout pass.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if(!alreadyDrawn) {
                    // Theme the base top bar
                    setIndicatorColor(BrandingManager.sharedManager().getColor("SegmentedControlColor"));
                    setTabTextColorSelected(BrandingManager.sharedManager().getColor("SegmentedControlColor"));
                }
            }
        });
    }

    /**
     * Flag used to avoid inflating status colors on each movement
     * on ViewPager
     */
    protected void setAlreadyDrawn(boolean alreadyDrawn){
        // true stops the deferred first-layout branding from overwriting colors already set. It
        // does not undo colors applied earlier.
        this.alreadyDrawn = alreadyDrawn;
    }
}
