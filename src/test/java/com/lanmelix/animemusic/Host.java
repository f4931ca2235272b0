/*
 * Stands in for the Android system in Robolectric tests, where started services and local
 * broadcasts do not run by themselves. start sends an intent to the one current controller for a
 * service class, creating it on first use, with a rising start id; handOn takes each service start
 * the app has queued and passes it to start, so services can start one another. record registers a
 * LocalBroadcastManager receiver whose list fills as broadcasts arrive, and close undoes both
 * receivers and services.
 */
package com.lanmelix.animemusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and AppStart: runs one instance of each service, hands each
 * service start that the app asks for on to it, and records local broadcasts.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The current controller per class; a later create replaces it.
     */
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    /**
     * Every controller made, replaced ones included, so close destroys them all.
     */
    private final List<ServiceController<?>> created = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Counted across all classes, so each start gets its own id, beginning at 1.
     */
    private int startId;

    /**
     * A new instance, which later starts of its class go to.
     */
    <T extends Service> T create(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type, controller);
        created.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> type, Intent intent) {
        if(!running.containsKey(type)) create(type);
        ServiceController<T> controller = (ServiceController<T>) running.get(type);
        // Flags are 0; the id grows with each start, as the system would give.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    void handOn() throws ClassNotFoundException {
        // Polls until the queue is empty, so starts asked for while an earlier one is handled are
        // delivered in the same call.
        for(Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            // The target class comes from the intent's component name; asSubclass throws if that
            // class is not a Service.
            start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class),
                    intent);
        }
    }

    /**
     * Hands on service starts and runs the main thread until done holds, for ten seconds at most.
     */
    void await(BooleanSupplier done) throws Exception {
        // The deadline is 10000 ms; sleeping 10 ms between rounds lets background threads move on.
        for(long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
            handOn();
            // Idling runs posted main-thread tasks, such as the delivery of broadcasts sent with
            // LocalBroadcastManager.sendBroadcast.
            shadowOf(Looper.getMainLooper()).idle();
            if(done.getAsBoolean()) return;
            // Fails once a round ends past the deadline with the condition still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    List<Intent> record(String... actions) {
        // Returned and filled in place as broadcasts arrive, so a test can keep it and await on
        // its size.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for(String action : actions) filter.addAction(action);
        // An intent's categories must all appear in the filter, so adding the default category
        // lets broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    void close() {
        for(BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        for(ServiceController<?> controller : created) controller.destroy();
    }
}
