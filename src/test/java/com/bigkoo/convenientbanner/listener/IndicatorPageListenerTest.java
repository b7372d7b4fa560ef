/*
 * Checks under Robolectric that selecting a page shows the second drawable on that page's dot and
 * the first on every other dot. It also checks that the position is passed on to the outer
 * listener set on the page listener.
 */
package com.bigkoo.convenientbanner.listener;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IndicatorPageListenerTest {

    @Test
    public void turningAPageMarksOnlyItsDotAndTellsTheOuterListener() {
        ArrayList<ImageView> dots = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            dots.add(new ImageView(RuntimeEnvironment.getApplication()));
        }
        // The first resource is expected on dots that are not selected, and the second on the
        // selected one.
        int[] res = {android.R.drawable.radiobutton_off_background, android.R.drawable.radiobutton_on_background};
        IndicatorPageListener listener = new IndicatorPageListener(dots, res);
        // A one-element array lets the anonymous listener record a value; -1 means it was never
        // called.
        final int[] told = {-1};
        listener.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                told[0] = position;
            }
        });

        // Called directly, without a ViewPager, so only the listener's own logic is tested.
        listener.onPageSelected(2);

        // getCreatedFromResId tells which resource Robolectric built each dot's drawable from.
        assertEquals(res[0], Shadows.shadowOf(dots.get(0).getDrawable()).getCreatedFromResId());
        assertEquals(res[0], Shadows.shadowOf(dots.get(1).getDrawable()).getCreatedFromResId());
        assertEquals(res[1], Shadows.shadowOf(dots.get(2).getDrawable()).getCreatedFromResId());
        assertEquals(2, told[0]);
    }
}
