package com.welvatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in tests, as the system would: each service the app starts runs as one
 * instance a class, and its intents reach onStartCommand; an IntentService then works on its own
 * thread. Robolectric itself only records the intents.
 */
final class Android {

    /**
     * One controller per service class, like the system's single instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services and increasing, like the system's start ids. Reset for each new
     * application.
     */
    private static int startId;
    private static Application owner;

    private Android() {
    }

    /**
     * Each test gets a new application; what the last one left running, and the receivers it
     * registered with the shared LocalBroadcastManager, are dropped here. Call it before anything
     * else in a test.
     */
    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        if (owner != app) {
            owner = app;
            running.clear();
            startId = 0;
            // LocalBroadcastManager is a process-wide singleton holding the old application's
            // receivers. Clearing mInstance makes the next getInstance build a fresh one.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        return app;
    }

    /**
     * The running instance of a service, created (and made bindable) on first use.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Application app = app();
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            // create runs onCreate once; later calls reuse this instance.
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
            // Robolectric keeps one binder for every bind: the one service that gives one.
            IBinder binder = controller.get().onBind(new Intent(app, cls));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
            }
        }
        return (T) controller.get();
    }

    /**
     * Hands one intent to its service's onStartCommand, as startService would.
     */
    static void start(Intent intent) throws ClassNotFoundException {
        // Needs an explicit component; an intent without one throws NullPointerException here.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = service(cls);
        // Pre-increment numbers the starts 1, 2, 3 and so on. Flags are 0, as for a plain start.
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Destroys the running instance, as stopService would; the next use creates a fresh one.
     */
    static void stop(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = running.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Starts what the app asked for, runs the main looper, and repeats until the condition holds;
     * fails after ten seconds. The services' worker threads run on their own meanwhile (as they do
     * on Android), so a test can act while one is busy.
     */
    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            // Drained fully each pass, so starts the app makes meanwhile are handled in the same
            // pass.
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                // Robolectric lists a bindService among the started services too. On Android a bind
                // starts nothing; the app's binds are the only actionless intents to a plain Service.
                if (intent.getAction() != null || IntentService.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
                    start(intent);
                }
            }
            // Runs posted main-thread work, such as local broadcasts and AsyncTask results, before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked only after the looper has run, so until(() -> true) still delivers pending
            // starts once.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // A short sleep gives worker threads time without spinning.
            Thread.sleep(10);
        }
    }

    /**
     * Records the local broadcasts of the given actions, in order.
     */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // event() adds CATEGORY_DEFAULT. A filter lacking it would match none of those broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Delivered on the main thread during idle(), so the list grows only while until
                // runs the looper.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Whether a broadcast of the action has arrived.
     */
    static boolean has(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
