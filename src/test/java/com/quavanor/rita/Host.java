package com.quavanor.rita;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric: delivers the intents the app starts services with to live
 * service instances, answers bindService with the bound services' binders, and gives the media
 * player the media info of every data source.
 */
final class Host {
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bind(AudioService.class);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    <T extends Service> T bind(Class<T> cls) {
        T service = service(cls);
        ComponentName name = new ComponentName(app(), cls);
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app(), cls)));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls.getName(), service);
        }
        return (T) service;
    }

    /** Runs the main looper and delivers started services' intents until the condition holds. */
    boolean pumpUntil(BooleanSupplier done, long timeoutMillis) {
        ShadowApplication shadowApp = shadowOf(app());
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                continue;
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    void pump() {
        pumpUntil(() -> true, 0);
    }
}
