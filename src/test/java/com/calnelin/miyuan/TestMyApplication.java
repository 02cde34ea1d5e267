package com.calnelin.miyuan;

import android.net.Uri;

import com.facebook.soloader.SoLoader;

import java.io.IOException;

import standin.StandInServer;

/**
 * Robolectric's application in place of MyApplication: starts the stand-in server at the address
 * R.string.server_address names, and stands in for the device's native library loader.
 */
public class TestMyApplication extends MyApplication {
    private static boolean serverStarted;

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        if (!serverStarted) {
            try {
                StandInServer.start(Uri.parse(getString(R.string.server_address)).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            serverStarted = true;
        }
        super.onCreate();
    }
}
