/*
 * Scroll view that drives a collapsing header in its RelativeLayout content. After layout it finds
 * the header, header details and details children by framework ids and records their measured
 * heights. Scrolling hides the header and tells the listener to show a static header once little
 * of the header is left. Pulling past the top stretches the header and pushes the details down,
 * and lifting the finger snaps both back to the measured header height. overScrollBy stores
 * deltaY, and onOverScrolled then reads it, because super.overScrollBy calls onOverScrolled.
 */
package com.pridenor.hello.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.pridenor.hello.R;
import com.pridenor.hello.utils.LayoutUtils;

public class ScrollListenScrollView extends ScrollView
{
    public interface OnScrollListen
    {
        void showStaticHeader(boolean showStaticHeader , int position);
    }



    private OnScrollListen mListener;
    private View mHeaderView;
    private View mHeaderDetailsView;
    private View mDetailsView;

    /**
     * Measured header height, which is the size restored on touch up; it stays 0 until the posted
     * measurement runs.
     */
    private int mTotalHeaderHeight;
    private int mDetailsHeaderHeight;
    /**
     * Status bar plus action bar height, read once during construction.
     */
    private int mTopHeader;
    /**
     * Last vertical delta passed to overScrollBy, read by onOverScrolled.
     */
    private int deltaY;


    public ScrollListenScrollView(Context context)
    {
        super(context);
        setHeaderView();
    }

    public ScrollListenScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setHeaderView();
    }

    public ScrollListenScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setHeaderView();
    }

    public void setListener(OnScrollListen listener)
    {
        this.mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // On finger up, any stretch from pulling past the top is undone; mDetailsView is assumed
        // to be found whenever the header is.
        if(mHeaderView != null && event.getAction() == MotionEvent.ACTION_UP)
        {
            RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams)mHeaderView.getLayoutParams();
            headerParams.height = mTotalHeaderHeight;
            mHeaderView.setLayoutParams(headerParams);

            RelativeLayout.LayoutParams detailsParams = (RelativeLayout.LayoutParams)mDetailsView.getLayoutParams();
            detailsParams.topMargin = mTotalHeaderHeight;
            mDetailsView.setLayoutParams(detailsParams);
        }

        return super.onTouchEvent(event);
    }

    /**
     * If it's needed to animate your imageView, then pick the height of header
     */
    private void setHeaderView()
    {
        mTopHeader = LayoutUtils.getHeaderSize();

        // Post a Runnable in order to know the height of the view
        // by scroll view only after it's inflated
        post(new Runnable()
        {
            @Override
            public void run()
            {
                mHeaderView = findViewById(android.R.id.title);
                mHeaderDetailsView = findViewById(android.R.id.message);
                mDetailsView = findViewById(android.R.id.text1);

                if(mHeaderView != null)
                {
                    // A second post, so the heights are read after a measure pass rather than as
                    // 0.
                    mHeaderView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mTotalHeaderHeight = mHeaderView.getMeasuredHeight();
                        }
                    });
                }

                if(mHeaderDetailsView != null)
                {
                    mHeaderDetailsView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mDetailsHeaderHeight = mHeaderDetailsView.getMeasuredHeight();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onScrollChanged(int leftAxis, int verticalAxis, int oldLeftAxis, int oldVerticalAxis)
    {
        if (mHeaderView != null)
        {
            // Adjust the header margin with the scroll offset
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mHeaderView.getLayoutParams();
            // Example with total 600, top 200, tiny_margin 8 and details 100: the header becomes
            // static when 600 - scrollY - 208 <= 100, that is once scrollY reaches 292.
            boolean showStaticHeader = mTotalHeaderHeight - getScrollY() - mTopHeader - getResources().getDimensionPixelSize(R.dimen.tiny_margin) <= mDetailsHeaderHeight;
            if (showStaticHeader)
            {
                mHeaderView.setVisibility(View.GONE);

                // setListener must be called before scrolling once the header has been found. With
                // the example values, the position passed is 600 - 200 - 100 - 8 = 292.
                mListener.showStaticHeader(true,
                                           mTotalHeaderHeight - mTopHeader - mDetailsHeaderHeight - getResources().getDimensionPixelSize(R.dimen.tiny_margin));

                // With the example values, the margin is scrollY - 292, which is 0 at the switch
                // point and grows as the scroll continues.
                params.topMargin = getScrollY() - mTotalHeaderHeight + mTopHeader + mDetailsHeaderHeight + getResources().getDimensionPixelSize(R.dimen.tiny_margin);
            }
            else
            {
                mHeaderView.setVisibility(View.VISIBLE);
                // Reports the margin from before it is reset on the next line.
                mListener.showStaticHeader(false, params.topMargin);
                // Gives 0 for any non-negative details height.
                params.topMargin = Math.min(0,mDetailsHeaderHeight);
            }
            mHeaderView.setLayoutParams(params);
        }
        super.onScrollChanged(leftAxis, verticalAxis, oldLeftAxis, oldVerticalAxis);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {

        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if(mHeaderView != null)
        {
            RelativeLayout.LayoutParams headerParams = (RelativeLayout.LayoutParams)mHeaderView.getLayoutParams();
            RelativeLayout.LayoutParams detailsParams = (RelativeLayout.LayoutParams)mDetailsView.getLayoutParams();
            // Pulling down at the top gives clampedY with a negative deltaY; for example, deltaY
            // -12 adds 12 to the header height and 12 to the details margin.
            if (clampedY && deltaY < 0 )
            {
                headerParams.height = headerParams.height - deltaY;
                detailsParams.topMargin = detailsParams.topMargin - deltaY;
            }
            else if(deltaY > 0 && headerParams.height > mTotalHeaderHeight)
            {
                headerParams.height = headerParams.height - deltaY;
                detailsParams.topMargin = detailsParams.topMargin - deltaY;
            }
            mHeaderView.setLayoutParams(headerParams);
            mDetailsView.setLayoutParams(detailsParams);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        // Stored before the super call, because super.overScrollBy calls onOverScrolled, which
        // reads it.
        this.deltaY = deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
