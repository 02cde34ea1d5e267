package com.calnelin.miyuan;

import android.net.Uri;

import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

import standin.StandInServer;

/**
 * Robolectric's application in place of MyApplication: starts the stand-in server afresh (seed data
 * only) at the address R.string.server_address names, and stands in for the device's native library
 * loader and media player.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // The device's media player: every sound the app plays is there and lasts a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each test is a fresh process, but a library's static state lasts as long as the JVM: the
        // AMap location SDK answers only the first request of a process itself (its flag
        // AmapLocationManager.E); later ones go to its location service, which Robolectric never runs.
        try {
            java.lang.reflect.Field firstRequest = Class.forName("com.loc.d").getDeclaredField("E");
            firstRequest.setAccessible(true);
            firstRequest.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            StandInServer.start(Uri.parse(getString(R.string.server_address)).getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
