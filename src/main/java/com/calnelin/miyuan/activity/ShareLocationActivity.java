/*
 * Lets the user choose a place to send and returns it to the caller. Enabling my-location makes
 * the map call activate, which starts a single location fix. onLocationChanged centres the map on
 * that fix and starts a reverse-geocode, and onRegeocodeSearched refills the list with the
 * formatted address as row 0 followed by nearby places. Tapping a row, or lifting a finger after
 * moving the map, changes the selection, and the confirm item sends back selectedLatLng, address
 * and titleName. All the callbacks share these fields, so whichever ran last decides what is
 * returned.
 */
package com.calnelin.miyuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.base.BaseActivity;
import com.calnelin.miyuan.adapter.PlaceAdapter;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.material.widget.CircularProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the map's location source: the map hands its listener to activate, and the fixes
 * received here are forwarded to it.
 */
public class ShareLocationActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener,
        AMap.OnMapTouchListener, LocationSource, GeocodeSearch.OnGeocodeSearchListener {
    private MapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Listener given by the map in activate and cleared in deactivate; while it is null, a fix is
     * not forwarded to the map.
     */
    private LocationSource.OnLocationChangedListener locationChangedListener;
    private GeocodeSearch geocodeSearch;

    private ImageButton currentLocationButton;

    private RecyclerView placeList;
    private PlaceAdapter placeAdapter;
    private List<PoiItem> poiItems;
    private CircularProgress progressBar;

    /**
     * Point of the last successful fix, null until one arrives. The current-location button
     * centres the map on it, and each reverse-geocode result uses it as the point of row 0.
     */
    private LatLonPoint currentPoint;
    /**
     * Point returned on confirm. A fix, a row tap or the map centre after a drag sets it.
     */
    private LatLng selectedLatLng;
    /**
     * Address and title returned on confirm. They are set from row 0 on each reverse-geocode
     * result and from the tapped row on each tap.
     */
    private String address;
    private String titleName;

    /**
     * Row highlighted in the list; it is reset to 0 whenever the list is refilled.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        Toolbar toolbar = initToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        // initViews must run before setupPlaceList, which hands placeList to the adapter.
        // mapView.onCreate must run before initMap asks the view for its map.
        initViews();
        setupPlaceList();
        mapView.onCreate(savedInstanceState);

        initMap();
        setListeners();
    }

    private void setListeners() {
        aMap.setOnMapTouchListener(this);
        currentLocationButton.setOnClickListener(this);
    }

    private void setupPlaceList() {
        poiItems = new ArrayList<>();
        // The adapter gets the same poiItems list that onRegeocodeSearched later clears and
        // refills in place; the field itself is never reassigned.
        placeAdapter = new PlaceAdapter(poiItems, selectedIndex, placeList) {
            @Override
            public void onItemClick(int position) {
                // The old index is read from the field before it is overwritten, so the adapter
                // receives both the previous row and the new one.
                placeAdapter.selectPosition(ShareLocationActivity.this.selectedIndex, position);
                ShareLocationActivity.this.selectedIndex = position;
                PoiItem item = poiItems.get(position);
                address = item.getSnippet();
                titleName = item.getTitle();
                LatLonPoint llp = item.getLatLonPoint();
                LatLng latLng = new LatLng(llp.getLatitude(), llp.getLongitude());
                selectedLatLng = latLng;
                // Only the camera moves here. No new reverse-geocode starts, so the list stays as
                // it is.
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
            }
        };

        placeList.setAdapter(placeAdapter);
    }

    private void initViews() {
        mapView = (MapView) findViewById(R.id.map);
        currentLocationButton = (ImageButton) findViewById(R.id.current_location);
        placeList = (RecyclerView) findViewById(R.id.place_list);
        placeList.setLayoutManager(new LinearLayoutManager(this));
        placeList.setItemAnimator(new DefaultItemAnimator());

        progressBar = (CircularProgress) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void initMap() {
        // The map object and zoom level 16 are set up only the first time. The search and
        // location-source wiring below runs on every call.
        if (aMap == null) {
            aMap = mapView.getMap();
            uiSettings = aMap.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
        }

        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        // The source is set before my-location is enabled, so the map has this source to activate.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);
    }

    @Override
    public void activate(final OnLocationChangedListener onLocationChangedListener) {
        locationChangedListener = onLocationChangedListener;
        // A client that already exists is kept and only the listener is replaced. With
        // once-location set, each new client delivers a single fix.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            // The client keeps a copy of the option it is given.
            locationOption.setOnceLocation(true);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        // Called from onPause as well as by the map. The client is stopped, destroyed and dropped,
        // so the next activate builds a new one.
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.current_location:
                // No fix has arrived yet before the first location callback
                if (currentPoint != null) {
                    LatLng latLng = new LatLng(currentPoint.getLatitude(), currentPoint.getLongitude());
                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the confirm item that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.define_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // MapView needs each activity lifecycle call forwarded to it, here and in onPause,
        // onResume and onSaveInstanceState.
        mapView.onDestroy();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int resultCode) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A failed fix (error code other than 0) carries no position.
        if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            if (locationChangedListener != null) {
                // Forwarding the fix lets the map draw the user's position.
                locationChangedListener.onLocationChanged(aMapLocation);
            }
            LatLonPoint llp = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            currentPoint = llp;
            LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            // A new fix replaces any earlier selection with the user's own position.
            selectedLatLng = latLng;
            aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
            // Asks for the address and nearby places within a search radius of 1000 around the
            // fix; the answer arrives in onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(llp, 1000, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.ok) {
            // Confirm needs a selected point whose latitude and longitude are both non-zero, plus
            // a non-empty address. Otherwise a tip is shown and the activity stays open.
            if (selectedLatLng != null && selectedLatLng.latitude != 0 && selectedLatLng.longitude != 0 && !TextUtils.isEmpty(address)) {
                Intent intent = new Intent();
                intent.putExtra("latitude", selectedLatLng.latitude);
                intent.putExtra("longitude", selectedLatLng.longitude);
                intent.putExtra("address", address);
                intent.putExtra("title_name", titleName);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                ToastUtil.showToast(R.string.select_send_location_tips);
            }
        } else {
            // Menu items other than confirm go to the superclass.
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stopping location here means no fix callback runs while the activity is paused.
        deactivate();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultCode) {
        // Only CODE_AMAP_SUCCESS is success. An unknown host and an invalid key map to network and
        // key messages, and any other code is appended to a generic error text.
        if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                List<PoiItem> otherPoiItems = regeocodeResult.getRegeocodeAddress().getPois();
                poiItems.clear();
                // Row 0 is built by hand: an empty id, currentPoint as its point, the location
                // symbol as title and the formatted address as snippet. A confirm right after a
                // result therefore returns that address.
                PoiItem item = new PoiItem("", currentPoint, getResources().getString(R.string.location_symbol), regeocodeResult.getRegeocodeAddress().getFormatAddress());
                poiItems.add(item);
                address = item.getSnippet();
                titleName = item.getTitle();
                // Nearby places with an empty snippet are left out, since confirm rejects an empty
                // address.
                for (PoiItem poiItem : otherPoiItems) {
                    if (!TextUtils.isEmpty(poiItem.getSnippet())) {
                        poiItems.add(poiItem);
                    }
                }

                // Row 0 was just added, so this hides the spinner after the first successful
                // result.
                if (poiItems != null && poiItems.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                }
                // The highlight goes back to row 0, the place now returned on confirm.
                selectedIndex = 0;
                placeAdapter.setSelectedIndex(selectedIndex);
                // Scrolling to the top keeps the new row 0 in view.
                placeList.scrollToPosition(0);
            } else {
                ToastUtil.showToast(R.string.no_result);
            }
        } else if (resultCode == AMapException.CODE_AMAP_CLIENT_UNKNOWHOST_EXCEPTION) {
            ToastUtil.showToast(R.string.error_network);
        } else if (resultCode == AMapException.CODE_AMAP_INVALID_USER_KEY) {
            ToastUtil.showToast(R.string.error_key);
        } else {
            ToastUtil.showToast(getString(R.string.error_other) + resultCode);
        }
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

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Only a finger lift counts, so one drag starts one query. The map centre at that moment
        // becomes the selection.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            LatLng latlng = aMap.getCameraPosition().target;
            selectedLatLng = latlng;
            RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latlng.latitude, latlng.longitude), 1000, GeocodeSearch.AMAP);
            geocodeSearch.getFromLocationAsyn(query);
        }
    }
}
