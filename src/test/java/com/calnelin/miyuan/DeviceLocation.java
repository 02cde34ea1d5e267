package com.calnelin.miyuan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.StandInServer;

/**
 * The device's location, in place of the AMap location SDK, which asks AMap's own network-location
 * service: a second after startLocation, as a network fix takes, it answers the listener with a fix
 * at the device's position, with the province, city, district and address that the stand-in
 * server's table of places gives there; once for a once-location option, else again at its
 * interval until stopped.
 */
@Implements(AMapLocationClient.class)
public class DeviceLocation {
    /**
     * Latitude and longitude of the device, a setting of the host run: -Dstart.location=lat,lng, else
     * the stand-in's place 海岸城购物中心; a test may set it.
     */
    public static double[] position;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable answer = this::answer;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    /** The position for a new run of the app. */
    static void reset() {
        String setting = System.getProperty("start.location", "");
        String[] latLng = (setting.isEmpty() ? "22.5175,113.9365" : setting).split(",");
        position = new double[]{Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())};
    }

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
        this.option = option.clone();
    }

    @Implementation
    protected void startLocation() {
        handler.removeCallbacks(answer);
        started = true;
        handler.postDelayed(answer, 1000);
    }

    private void answer() {
        if (!started || listener == null) {
            return;
        }
        AMapLocation fix = new AMapLocation("network");
        fix.setLatitude(position[0]);
        fix.setLongitude(position[1]);
        String[] address = StandInServer.addressAt(position[0], position[1]);
        if (address != null) {
            fix.setProvince(address[0]);
            fix.setCity(address[1]);
            fix.setDistrict(address[2]);
            fix.setAddress(address[3]);
        }
        if (option.isOnceLocation()) {
            started = false;
        } else {
            handler.postDelayed(answer, option.getInterval());
        }
        listener.onLocationChanged(fix);
    }

    @Implementation
    protected void stopLocation() {
        started = false;
        handler.removeCallbacks(answer);
    }

    @Implementation
    protected void onDestroy() {
        stopLocation();
        listener = null;
    }
}
