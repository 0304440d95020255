/*
 * Stands in for the system side of services and local broadcasts under Robolectric. The
 * constructor gives the app a fresh broadcast manager and registers a recorder for the given
 * actions. bindable and bindAppServices create services and register their binders before any
 * screen binds. await then loops over deliverStarted, the main looper and the condition until the
 * condition holds. Services live in one map keyed by class name, so each is created once per
 * instance and shutdown destroys them all.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for services, which Robolectric leaves to the test: started services
 * get their intents, bound ones hand their binder to the clients, and the app's local broadcasts
 * are recorded.
 */
final class SystemServices {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, created on first use by controller.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Class names of services made bindable; deliverStarted uses it to drop their binding entries.
     */
    private final Set<String> bound = new HashSet<>();
    private int startId;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    SystemServices(String... actions) {
        // The broadcast manager is a process-wide singleton, and each test is a new process: a
        // manager left from an earlier test would still reach that test's screens.
        try {
            // Clearing the private mInstance field makes the next getInstance build a new manager
            // for this application, so receivers left on an earlier manager are no longer reached.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An IntentFilter matches only if every category of the intent is in it, so adding the
        // default category lets intents carrying it be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Hands every started service intent to its service, creating the service on its first start.
     * Robolectric lists each binding among the started services too: a binding with no action, or
     * one that repeats the start just before it (startService then bindService with one intent),
     * is not delivered again.
     */
    void deliverStarted() {
        Intent intent;
        Intent previous = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            boolean isBound = bound.contains(intent.getComponent().getClassName());
            // Example: startService(i) then bindService(i) queues i twice; the second entry has
            // the same filter fields and the same extras text as the first, so it is skipped.
            // Extras are compared by their string form because filterEquals ignores them.
            boolean repeat = previous != null && previous.filterEquals(intent)
                    && String.valueOf(previous.getExtras()).equals(String.valueOf(intent.getExtras()));
            // previous moves on for skipped entries too, so only directly adjacent entries count
            // as repeats.
            previous = intent;
            if (isBound && (intent.getAction() == null || repeat)) {
                continue;
            }
            controller(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(new ComponentName(app, type)).get();
    }

    /** Creates the service if needed and lets clients bind to it with any of the given actions. */
    <T extends Service> T bindable(Class<T> type, String... actions) {
        ComponentName component = new ComponentName(app, type);
        // onBind is called once with a plain intent, and that one binder is handed out for every
        // intent registered below.
        IBinder binder = controller(component).get().onBind(new Intent(app, type));
        bound.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), component, binder);
        for (String action : actions) {
            // Each action gets its own registration, since a bind intent carrying an action is
            // looked up separately from the plain one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), component, binder);
        }
        return service(type);
    }

    /** The services that the podcast screens bind, with the intents they bind them with. */
    void bindAppServices() {
        bindable(AudioCacheService.class, "com.ixlerel.dev5495.app665077.AudioCache.action.START");
        bindable(AudioService.class, "com.ixlerel.dev5495.app665077.audio.action.START",
                "com.ixlerel.dev5495.app665077.audio.action.PLAY");
    }

    private ServiceController<? extends Service> controller(ComponentName component) {
        ServiceController<? extends Service> controller = running.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(component.getClassName(), controller);
        }
        return controller;
    }

    /** Destroys the running service, as the system does when it stops. */
    void destroy(Class<? extends Service> type) {
        // The service must be running: for an unknown type remove returns null and the call
        // throws.
        running.remove(type.getName()).destroy();
    }

    /** Ends the test's services and recording; the broadcast manager outlives the test. */
    void shutdown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, e.g. an action ending in
            // broadcast.PLAYLIST_LOADED gives PLAYLIST_LOADED.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last(String actionEnd) {
        for (int i = broadcasts.size() - 1; i >= 0; --i) {
            // Searches newest first; the dot keeps LOADED from matching an action that ends in
            // PLAYLIST_LOADED.
            if (broadcasts.get(i).getAction().endsWith("." + actionEnd)) return broadcasts.get(i);
        }
        return null;
    }

    /** Runs the system (services, main looper, background work) until the condition holds. */
    void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked only after a pass, so even a condition that is already true
        // runs one pass; the 20 ms sleep gives background threads time between passes.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            deliverStarted();
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out; broadcasts: " + actions());
    }
}
