package com.calnelin.miyuan.activity;

import static org.junit.Assert.assertEquals;

import com.amap.api.location.AMapLocation;
import com.calnelin.miyuan.AppTestCase;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.StandInServer;

public class MainActivityDatingTest extends AppTestCase {

    /** Project → place of the date suggestions the server got, once count of them arrived. */
    private static Map<String, String> presets(int count) {
        waitFor(() -> StandInServer.records("dating preset").size() == count);
        pass(500);
        List<JsonObject> records = StandInServer.records("dating preset");
        Map<String, String> places = new TreeMap<>();
        for (JsonObject preset : records) {
            places.put(preset.get("project").getAsString(), preset.get("address").getAsString());
        }
        assertEquals(count, records.size());
        return places;
    }

    @Test
    public void withoutAFixTheCityOfTheAddressLeadsToSuggestionsNearby() {
        logIn("13800000004");
        open(MainActivity.class);
        Map<String, String> places = presets(3);
        assertEquals("椰林餐厅", places.get("吃饭"));
        assertEquals("万象天地影城", places.get("看电影"));
        assertEquals("深圳湾公园", places.get("散步"));
        assertEquals("深圳市", StandInServer.user(10004).get("city").getAsString());
    }

    @Test
    public void aSuggestionWithNoPlaceOfItsKindNearbyIsDropped() {
        logIn("13800000006");
        open(MainActivity.class);
        Map<String, String> places = presets(2);
        assertEquals("工体影城", places.get("看电影"));
        assertEquals("朝阳公园", places.get("散步"));
    }

    @Test
    public void aFixWithItsCityIsSentAndSearchedAround() {
        logIn("13800000006");
        MainActivity main = open(MainActivity.class);
        presets(2);
        AMapLocation fix = new AMapLocation("");
        fix.setProvince("广东省");
        fix.setCity("深圳市");
        fix.setLongitude(113.9365);
        fix.setLatitude(22.5175);
        main.onLocationChanged(fix);
        Map<String, String> places = presets(5);
        assertEquals("椰林餐厅", places.get("吃饭"));
        assertEquals(113.9365, StandInServer.user(10006).get("longitude").getAsDouble(), 1e-9);
        assertEquals("深圳市", StandInServer.user(10006).get("city").getAsString());
    }
}
