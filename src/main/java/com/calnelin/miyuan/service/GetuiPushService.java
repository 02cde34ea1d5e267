package com.calnelin.miyuan.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's own push service, handed to the Getui PushManager.initialize so the push connection
 * runs in a service the app declares.
 */
public class GetuiPushService extends Service {
    public GetuiPushService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
