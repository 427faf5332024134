/*
 * Checks that GpsView shows the good and inaccurate status texts given as layout attributes, maps
 * status codes to its states, and measures wider than its status columns under an unspecified
 * size.
 */
package com.mivatec.widget.gpsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import com.mivatec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpsViewTest {
    @Test
    public void showsTheStatusTextsGivenInTheLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attributes give both status texts and a column maximum width of 10, which the width
        // check below relies on.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.GpsView_Text_Good_GPS, "GPS good")
                .addAttribute(R.attr.GpsView_Text_Inaccurate_GPS, "GPS inaccurate")
                .addAttribute(R.attr.GpsView_ColumnMaxWidth, "10")
                .build();
        GpsView view = new GpsView(activity, attrs);

        // Status 4 selects the good-GPS text and state.
        view.setGpsStatus(4);
        assertEquals("GPS good", view.statusText);
        assertEquals(GpsView.GPS_STATE_GOOD_GPS, view.gpsState);

        // UNSPECIFIED specs on both axes let the view choose its own size, with no limit from a
        // parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Three columns of 10 dp and three gaps come before the text.
        assertTrue(view.getMeasuredWidth() > 30 * activity.getResources().getDisplayMetrics().density);

        view.setGpsStatus(5);
        assertEquals("GPS inaccurate", view.statusText);
        // Status 5 shows the inaccurate text while the state is reported as GPS_STATE_OFF.
        assertEquals(GpsView.GPS_STATE_OFF, view.gpsState);
    }
}
