/*
 * Holds one app-wide instance and binds it to BackgroundSoundService on request, so activities can
 * reach the running service through App.getInstance().service once the connection arrives.
 * setActivity must be called before bindSoundService, because the stored activity is both the
 * Intent context and the playback listener handed to the service.
 */
package com.altevan.whitenoisednt.application;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.altevan.whitenoisednt.MainActivity;
import com.altevan.whitenoisednt.service.BackgroundSoundService;

public class App extends Application {

    /**
     * Set as soon as bindService is requested, before any connection exists, so repeat calls do
     * nothing; it is not cleared on disconnect.
     */
    public boolean bound = false;
    public BackgroundSoundService service;
    public ServiceConnection serviceConnection;

    public boolean playing = false;

    private static App instance;
    private Activity activity = null;

    /**
     * The first App constructed becomes the static instance; later ones leave it unchanged.
     */
    public App() {
        if (instance == null) {
            instance = this;
        }
    }

    public static App getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void bindSoundService(final boolean playAfter) {
        if (!bound) {

            // playAfter is captured here, so the service starts the enabled sounds only once the
            // connection arrives.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder serviceBinder) {
                    BackgroundSoundService.LocalBinder binder = (BackgroundSoundService.LocalBinder) serviceBinder;
                    service = binder.getService();

                    if (activity instanceof MainActivity) {
                        service.setPlaybackListener((MainActivity) activity);
                    }

                    if (playAfter)
                        service.playEnabledSounds();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    service = null;
                }
            };

            bindService(new Intent(activity, BackgroundSoundService.class), serviceConnection, BIND_AUTO_CREATE);
            bound = true;
        }
    }
}
