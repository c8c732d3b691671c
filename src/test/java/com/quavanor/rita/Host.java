/*
 * Sets up the device side of Robolectric tests. The constructor makes every media data source
 * report a 3000 ms duration with no preparation delay, and it binds AudioService. service() keeps
 * one live instance per service class. pumpUntil idles the main looper and hands each
 * started-service intent to that instance's onStartCommand. A test makes a new Host to get fresh
 * service instances, and the static helpers list the screens, predict their rows and lay a window
 * out.
 */
package com.quavanor.rita;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric: delivers the intents the app starts services with to live
 * service instances, answers bindService with the bound services' binders, and gives the media
 * player the media info of every data source.
 */
final class Host {
    /** The rows the stand-in server's podcast feed expands to. */
    static final List<String> FEED = Arrays.asList("tone-330", "tone-440", "tone-550");

    /**
     * Service instances keyed by class name. Both bind and pumpUntil go through service(), so a
     * bindService call and a started intent for one class reach the same object.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Last start id given to onStartCommand. It is incremented before each delivery, so the first
     * intent gets 1 and ids never repeat within one Host.
     */
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Binding here means a screen's bindService for AudioService is answered with this Host's
        // instance from the start.
        bind(AudioService.class);
    }

    /** The nine screens, as parameters of a parameterized test. */
    static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each suffix is appended to the same prefix to form a screen's class name, and the
        // parameterized runners show it as the test name.
        for (String n : new String[] { "75", "77", "78", "79", "80", "82", "83", "86", "87" })
            screens.add(new Object[] { "Audio4862" + n });
        return screens;
    }

    /** The row titles a screen shows once its podcast entries are expanded. */
    static List<String> expectedRows(String screen) {
        // Finds the screen's titles and types arrays by name. The two arrays must be parallel,
        // since types[i] is read for every title index.
        String[] titles = app().getResources().getStringArray(
                app().getResources().getIdentifier(screen + "_track_titles", "array", app().getPackageName()));
        String[] types = app().getResources().getStringArray(
                app().getResources().getIdentifier(screen + "_track_types", "array", app().getPackageName()));
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < titles.length; i++) {
            // A podcast entry is replaced in place by all of FEED's rows. For example, types
            // asset, remote, stream, podcast give the first three titles followed by tone-330,
            // tone-440 and tone-550, six rows in all.
            if ("podcast".equals(types[i]))
                expected.addAll(FEED);
            else
                expected.add(titles[i]);
        }
        return expected;
    }

    /** Lays the window out on a 1080 x 1920 screen, as the device would. */
    static void layOut(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // Measuring exactly and then laying out gives the RecyclerView its size, so it creates the
        // child views that row lookups and visibility checks read.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    <T extends Service> T bind(Class<T> cls) {
        T service = service(cls);
        ComponentName name = new ComponentName(app(), cls);
        // The binder comes from the service's own onBind, so a bound activity talks to exactly
        // this instance. Binding the same class again replaces the registration.
        shadowOf(app()).setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app(), cls)));
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls.getName());
        if (service == null) {
            // create() runs onCreate once. The instance is then reused for every later intent and
            // binding in this Host.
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
            // Idling first runs what the main thread has posted, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // Loops back without testing done, so every queued start intent is delivered
                // before the condition is checked.
                continue;
            }
            if (done.getAsBoolean()) {
                return true;
            }
            // The timeout is checked after done, so a condition that already holds succeeds even
            // with a zero timeout.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short wait lets other threads, such as IntentService workers, make progress
                // before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    void pump() {
        // With a zero timeout and a condition that always holds, this drains pending main-looper
        // work and started intents, then returns true.
        pumpUntil(() -> true, 0);
    }
}
