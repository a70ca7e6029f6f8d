// Stand-in for com.asksira.android:loopingviewpager (no registry serves it): a ViewPager that starts a looping
// adapter in its middle and reports the page and scroll progress as positions of the underlying list.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopingViewPager extends ViewPager {

    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private IndicatorPageChangeListener indicatorPageChangeListener;

    public LoopingViewPager(Context context, AttributeSet attrs) {
        // The library's auto scrolling and its other layout attributes are neither read nor done
        // here, and only the indicator callbacks are given.
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener != null && getAdapter() instanceof LoopingPagerAdapter)
                    indicatorPageChangeListener.onIndicatorProgress(((LoopingPagerAdapter<?>) getAdapter()).toListPosition(position), positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null && getAdapter() instanceof LoopingPagerAdapter)
                    indicatorPageChangeListener.onIndicatorPageChange(((LoopingPagerAdapter<?>) getAdapter()).toListPosition(position));
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof LoopingPagerAdapter && ((LoopingPagerAdapter<?>) adapter).loops())
            setCurrentItem(((LoopingPagerAdapter<?>) adapter).getListCount() * (LoopingPagerAdapter.LOOPS / 2), false);
    }

    public int getIndicatorCount() {
        return getAdapter() instanceof LoopingPagerAdapter ? ((LoopingPagerAdapter<?>) getAdapter()).getListCount() : 0;
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        this.indicatorPageChangeListener = listener;
    }
}
