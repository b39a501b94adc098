/*
 * onCreate sets the first page's title and gives the pager an adapter that builds each page
 * fragment on demand, by position. Pages move through selectPage, which the pages themselves call.
 * LockedPager refuses every touch gesture, so a pager of that class moves only through
 * setCurrentItem.
 */
package com.fenrevo.druginventory.PhamaData.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fenrevo.druginventory.PhamaData.Activity.Fragment.StepFive;
import com.fenrevo.druginventory.PhamaData.Activity.Fragment.StepOne;
import com.fenrevo.druginventory.PhamaData.Activity.Fragment.StepThree;
import com.fenrevo.druginventory.PhamaData.Activity.Fragment.StepTwo;
import com.fenrevo.druginventory.PhamaData.Activity.Fragment.VerifyLocation;
import com.fenrevo.druginventory.R;

/**
 * Hosts the five pages of the premises registration: 0 StepOne, 1 StepTwo, 2 StepThree, 3 VerifyLocation,
 * 4 StepFive. The pages validate on their own Next and Back buttons and then call selectPage, so the pager
 * does not move on a swipe.
 */
public class Registration extends AppCompatActivity {
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        // Set once here for the first page; nothing in this class changes it when the page
        // changes.
        setTitle("  Pharmacist Details (1 of 5)");
        pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter keeps each fragment it creates in the fragment manager, so getItem
        // runs once per position and a page keeps its fragment when the user moves away and back.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new StepOne();
                    case 1:
                        return new StepTwo();
                    case 2:
                        return new StepThree();
                    case 3:
                        return new VerifyLocation();
                    // Only position 4 reaches the default, since getCount limits positions to 0
                    // through 4.
                    default:
                        return new StepFive();
                }
            }

            @Override
            public int getCount() {
                // Must equal the number of pages getItem can build.
                return 5;
            }
        });
    }

    public void selectPage(int page) {
        // ViewPager clamps the index into 0 through 4, so an out-of-range value lands on the first
        // or last page.
        pager.setCurrentItem(page);
    }

    /** A ViewPager that ignores swipes. */
    public static class LockedPager extends ViewPager {
        /**
         * The (Context, AttributeSet) constructor is the one that layout inflation calls, so the
         * class can be named in XML.
         */
        public LockedPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Returning false from both handlers lets touches pass to the page's own views and
            // never starts a drag.
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return false;
        }
    }
}
