package com.altevan.whitenoisednt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.altevan.whitenoisednt.application.App;
import com.altevan.whitenoisednt.model.Sound;
import com.altevan.whitenoisednt.service.BackgroundSoundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import hotchemi.android.rate.AppRate;

/**
 * The host's part in starting the app, as Android does it on a device without Google Play: the
 * real BackgroundSoundService answers bindService, the media player knows the raw sounds, and the
 * Google Play billing bind is refused. Robolectric keeps statics between tests, so those of the
 * app and the rating library start afresh.
 */
public final class Host {

    public static BackgroundSoundService service;
    /** Every MediaPlayer the app creates, in order. */
    public static final List<MediaPlayer> players = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws ReflectiveOperationException {
        if (service != null) {
            // A fade-in of the last test still running on its timer thread would refill Sound's cache.
            for (Timer timer : (List<Timer>) field(service, "timers").get(service)) {
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        setStatic(App.class, "instance", app);
        setStatic(AppRate.class, "singleton", null);
        new Sound().setCachedSounds(null);

        service = Robolectric.buildService(BackgroundSoundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundSoundService.class),
                service.onBind(new Intent(app, BackgroundSoundService.class)));
        // An hour long: Robolectric's looping player doubles its events each time it wraps round.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        // AsyncTask work runs on the main looper after the current message, as a worker would.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).post(task));

        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper until the condition holds; the service's fade timers are threads. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Object owner, String name) throws ReflectiveOperationException {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        field(type, name).set(null, value);
    }
}
