/*
 * Checks that the map for a date's place marks the right coordinates. A date is asked for with the
 * MyDatingActivityTest helpers, and its detail screen opens with the first sent dating as an
 * extra. Tapping the location image then leads to LocationDetailActivity.
 */
package com.calnelin.miyuan.activity;

import static com.calnelin.miyuan.activity.MyDatingActivityTest.askForADate;
import static com.calnelin.miyuan.activity.MyDatingActivityTest.datings;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.R;

import org.junit.Test;

public class LocationDetailActivityTest extends AppTestCase {

    @Test
    public void thePlaceOfADateOnTheMap() {
        logIn("13800000004");
        askForADate(10001, "Dinner");
        DatingDetailedActivity detail = open(DatingDetailedActivity.class,
                new Intent().putExtra("dating_apply", datings("send").get(0)).putExtra("type", "send"));
        click(detail, R.id.location_img);
        LocationDetailActivity map = next(detail, LocationDetailActivity.class);
        // The first screen marker is taken to be the place marker. Its expected 22.5175, 113.9365
        // are the same coordinates MainActivityDatingTest expects for the device, compared within
        // 1e-6.
        LatLng marked = ((MapView) map.findViewById(R.id.map)).getMap().getMapScreenMarkers().get(0).getPosition();
        assertEquals(22.5175, marked.latitude, 1e-6);
        assertEquals(113.9365, marked.longitude, 1e-6);
    }
}
