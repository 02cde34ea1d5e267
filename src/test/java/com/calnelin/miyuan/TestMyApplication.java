package com.calnelin.miyuan;

import android.net.Uri;

import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * Robolectric's application in place of MyApplication: starts the stand-in server afresh (seed data
 * only) at the address R.string.server_address names, and stands in for the device's native library
 * loader, media player, location (DeviceLocation) and network.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // The device's media player: every sound the app plays is there and lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DeviceLocation.reset();
        // The device's network: its proxy sends http://restapi.amap.com, AMap's web service, which
        // the AMap search SDK asks and the app cannot set, to the stand-in server.
        Uri server = Uri.parse(getString(R.string.server_address));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("http".equals(uri.getScheme()) && "restapi.amap.com".equals(uri.getHost())
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.getHost(), server.getPort())) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            StandInServer.start(server.getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
