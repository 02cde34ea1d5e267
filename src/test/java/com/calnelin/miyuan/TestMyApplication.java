package com.calnelin.miyuan;

import android.net.Uri;

import com.facebook.soloader.SoLoader;

import java.io.IOException;

import standin.StandInServer;

/**
 * Robolectric's application in place of MyApplication: starts the stand-in server afresh (seed data
 * only) at the address R.string.server_address names, and stands in for the device's native library
 * loader.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        try {
            StandInServer.start(Uri.parse(getString(R.string.server_address)).getPort());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
