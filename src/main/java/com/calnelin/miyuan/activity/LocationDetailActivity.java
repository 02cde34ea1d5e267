/*
 * Shows one point on an AMap 2D map, taken from the latitude and longitude extras of the launching
 * intent. onCreate finds the MapView, passes it savedInstanceState, and only then calls
 * showLocation. showLocation sets the map up once, then moves the camera to the point and drops a
 * marker. The map's onResume, onPause, onSaveInstanceState and onDestroy are forwarded from the
 * matching activity callbacks.
 */
package com.calnelin.miyuan.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;

public class LocationDetailActivity extends BaseActivity {
    private MapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    private LatLng latLng;

    private void initMapView() {
        mapView = (MapView) findViewById(R.id.map);
    }

    private void initListeners() {

    }

    private void showLocation() {
        // aMap is set up only once, with zoom controls hidden and zoom level 16; a later call only
        // moves the camera and adds a marker.
        if (aMap == null) {
            aMap = mapView.getMap();
            uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        }
        // Missing extras default to 0, which puts the point at latitude 0, longitude 0.
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        latLng = new LatLng(latitude, longitude);
        aMap.animateCamera(CameraUpdateFactory
                .changeLatLng(latLng));
        // Each call adds another marker and none are removed, so repeated calls stack markers.
        aMap.addMarker(new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory
                                .decodeResource(getResources(),
                                        R.mipmap.icon_marked)))
                .draggable(true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        Toolbar toolbar = initToolbar();
        if(toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        initMapView();
        // The map view must receive onCreate before showLocation calls getMap.
        mapView.onCreate(savedInstanceState);
        showLocation();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
