/*
 * A ViewPager that ignores all touch input and never animates, so pages change only through
 * setCurrentItem. Each change calls onTabUnselected on the old page's fragment and onTabSelected
 * on the new one, when those fragments implement MainTabViewEventListener. The adapter must be a
 * FragmentStatePagerAdapter for the cast in setCurrentItem to hold.
 */
package com.alraro.core;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class MainTabsViewPager extends ViewPager {

    public MainTabsViewPager(Context context) {
        super(context);
    }

    public MainTabsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false; // ignore swipe event
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false; // ignore swipe event
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Read before super changes it, so the unselect callback goes to the page being left.
        int previousItem = getCurrentItem();

        Log.d("Home", "previous item: " + previousItem + ", next item: " + item);

        super.setCurrentItem(item, false); // ignore animation

        FragmentStatePagerAdapter pagerAdapter = (FragmentStatePagerAdapter) getAdapter();

        if(pagerAdapter != null){
            // Selecting the page already shown skips onTabUnselected but still fires onTabSelected
            // again; for example, setCurrentItem(0) while on page 0 only reselects page 0.
            if(previousItem != item){
                Fragment previousFragmentItem = pagerAdapter.getItem(previousItem);

                if( previousFragmentItem instanceof MainTabViewEventListener ){
                    ((MainTabViewEventListener)previousFragmentItem).onTabUnselected();
                }
            }

            Fragment currentFragmentItem = pagerAdapter.getItem(item);

            if( currentFragmentItem instanceof MainTabViewEventListener ){
                ((MainTabViewEventListener)currentFragmentItem).onTabSelected();
            }
        }
    }
}
