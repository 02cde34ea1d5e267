/*
 * Checks what the main screen does with the device position. It sends date suggestions for places
 * near the device, saves the user's coordinates and address, and drops any suggestion with no
 * place of its kind nearby. When the fix has no address, it falls back to the city of the IP
 * address. DeviceLocation.position sets the fix and StandInServer records what arrived; presets
 * waits for a given number of records and maps each project to its address.
 */
package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;

import com.calnelin.miyuan.AppTestCase;
import com.calnelin.miyuan.DeviceLocation;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.api.DatingPresetApi;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.StandInServer;

public class MainActivityDatingTest extends AppTestCase {

    /** Project → place of the date suggestions the server got, once count of them arrived. */
    private static Map<String, String> presets(int count) {
        waitFor(() -> StandInServer.records("dating preset").size() == count);
        // Once the count is reached, another 500 ms pass, so a late extra record would show up and
        // fail the size check below.
        pass(500);
        List<JsonObject> records = StandInServer.records("dating preset");
        // A TreeMap keyed by project: a repeated project keeps only its last address, while the
        // size check still counts every record.
        Map<String, String> places = new TreeMap<>();
        for (JsonObject preset : records) {
            places.put(preset.get("project").getAsString(), preset.get("address").getAsString());
        }
        assertEquals(count, records.size());
        return places;
    }

    @Test
    public void theStartLocatesTheDeviceAndSuggestsDatesNearIt() {
        logIn("13800000004");
        MainActivity main = startFromLauncher();
        Map<String, String> places = presets(3);
        assertEquals("椰林餐厅", places.get("吃饭"));
        assertEquals("万象天地影城", places.get("看电影"));
        assertEquals("深圳湾公园", places.get("散步"));
        assertEquals(22.5175, StandInServer.user(10004).get("latitude").getAsDouble(), 1e-9);
        assertEquals(113.9365, StandInServer.user(10004).get("longitude").getAsDouble(), 1e-9);
        // My profile, on the me tab, shows where the device is.
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        pass(10);
        click(main, R.id.personal_lay);
        MyProfileActivity profile = next(main, MyProfileActivity.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.address_lay).getVisibility());
        assertEquals("广东省深圳市南山区文心五路33号", text(profile, R.id.address));
    }

    @Test
    public void aSuggestionWithNoPlaceOfItsKindNearbyIsDropped() {
        logIn("13800000006");
        // 三里屯太古里 of the stand-in's places.
        DeviceLocation.position = new double[]{39.9370, 116.4545};
        open(MainActivity.class);
        // The default position gets three suggestions, but here only the film and walk ones
        // arrive; the meal suggestion is dropped.
        Map<String, String> places = presets(2);
        assertEquals("工体影城", places.get("看电影"));
        assertEquals("朝阳公园", places.get("散步"));
    }

    @Test
    public void aFixWithNoAddressTakesTheCityOfTheIpAndSuggestsNoDate() {
        logIn("13800000006");
        // At sea, where the stand-in's places give no address.
        DeviceLocation.position = new double[]{20.0, 115.0};
        open(MainActivity.class);
        waitFor(() -> "深圳市".equals(StandInServer.user(10006).get("city").getAsString()));
        // The stored longitude 116.45 differs from the fix's 115.0, so the IP fallback supplied
        // the position, not the fix.
        assertEquals(116.45, StandInServer.user(10006).get("longitude").getAsDouble(), 1e-9);
        // There is no record to wait for, so a full second is let pass before checking that no
        // suggestion arrived.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(StandInServer.records("dating preset").isEmpty());
    }

    @Test
    public void aSuggestionTheServerDoesNotGetIsReported() throws IOException {
        logIn("13800000004");
        StandInServer.setReachable(false);
        // A one-element array, so the anonymous subclass can set the failure message from its
        // callback; with the server unreachable, createDatingPreset is expected to call onFailure.
        String[] failure = {null};
        new DatingPresetApi() {
            @Override
            public void onFailure(String message) {
                failure[0] = message;
            }
        }.createDatingPreset("", "吃饭", 0, 0, "椰林餐厅", 113.9365, 22.5175);
        waitFor(() -> failure[0] != null);
        assertEquals(string(R.string.network_requests_error), failure[0]);
    }
}
