/*
 * Drives DCSService under Robolectric. Each test creates the service, takes its DCS binder from
 * onBind, installs fake component apps into the shadow package manager, and schedules work whose
 * results land on Callback queues. Component fakes record the arguments the service passes to
 * fetch and return fixed bundles, so tests can check what was forwarded as well as how often and
 * when results arrive. bindService connections and broadcasts are posted to the main looper, so
 * most waits go through next, which keeps idling that looper while it polls.
 */
package com.htc.dcs.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.htc.dcs.DCS;
import com.htc.dcs.DCSCallback;
import com.htc.dcs.DCSServiceComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts DCSService as its host does, binds it as a client does and installs component apps as
 * Android would see them.
 */
@RunWith(RobolectricTestRunner.class)
public class DCSServiceTest {

    /**
     * Broadcast actions the service reacts to: after STOP, fetches are held until GO arrives, as
     * backgroundStopHoldsFetchesUntilGo shows.
     */
    private static final String STOP = "com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP";

    private static final String GO = "com.htc.content.Intent.ACTION_BACKGROUND_OP_GO";

    private Application app;

    /**
     * Kept so tests can call onBind again with another intent, or destroy the service.
     */
    private ServiceController<DCSService> controller;

    private DCS dcs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Creates a fresh service and wraps the Binder it returns for the DCS action, so calls reach
     * the service in-process.
     */
    private DCS start() {
        controller = Robolectric.buildService(DCSService.class).create();
        return DCS.Stub.asInterface(controller.get().onBind(new Intent("com.htc.dcs.DCS")));
    }

    @Test
    public void scheduleServiceDeliversTheComponentsBundlesOnce() throws Exception {
        dcs = start();
        Component weather = install("weather", new Component(bundle("sunny")));
        Callback callback = new Callback();
        Bundle[] params = { bundle("Taipei") };

        // Fourth argument 0 asks for a single delivery, checked by the final null. The 300 comes
        // back as useCacheTime and the 7 as resultFormat in taskExtendSetting; the roaming value 2
        // is not an argument here, so it is set by the service.
        dcs.scheduleService("k", "weather", callback, 0, 300, params, 7);

        Bundle[] result = next(callback, 5000);
        assertEquals("sunny", result[0].getString("value"));
        assertEquals("weather", callback.componentCode);
        assertEquals(300L, weather.useCacheTime);
        assertEquals(2, weather.roamingSetting);
        assertEquals(7, weather.taskExtendSetting.getInt("resultFormat"));
        assertArrayEquals(params, weather.componentParameters);
        assertNull(next(callback, 500));
    }

    @Test
    public void onBindGivesTheBinderForTheDcsActionOnly() {
        DCS binder = start();

        assertNotNull(binder);
        // Any other action gets null, so clients must bind with the exact DCS action.
        assertNull(controller.get().onBind(new Intent("com.htc.dcs.Other")));
        // The test application runs as the service's own package, with the label from its
        // manifest.
        assertEquals("com.htc.dcs.impl", app.getPackageName());
        assertEquals("DCS", app.getApplicationInfo().loadLabel(app.getPackageManager()));
    }

    @Test
    public void scheduleTaskRepeatsDelaysAndReplaces() throws Exception {
        dcs = start();
        install("weather", new Component(bundle("sunny")));
        Callback repeated = new Callback();
        Callback delayed = new Callback();
        Callback replacing = new Callback();

        // A period of 100 keeps delivering, so two results in a row show the task repeats.
        dcs.scheduleTask("weather", "repeat", 100, 0, 2, null, null, repeated);
        assertNotNull(next(repeated, 5000));
        assertNotNull(next(repeated, 5000));

        long start = System.currentTimeMillis();
        // A negative value delays a single run, here by at least 1500 milliseconds as the
        // elapsed-time check proves.
        dcs.scheduleTask("weather", "delay", -1500, 0, 2, null, null, delayed);
        assertNotNull(next(delayed, 5000));
        assertTrue(System.currentTimeMillis() - start >= 1500);

        // Reusing the name "repeat" for the same code replaces the periodic task. After the
        // replacement delivers once, the old callback gets nothing more, and a 0 period gives no
        // second result.
        dcs.scheduleTask("weather", "repeat", 0, 0, 2, null, null, replacing);
        assertNotNull(next(replacing, 5000));
        repeated.results.clear();
        assertNull(next(repeated, 500));
        assertNull(next(replacing, 100));
    }

    @Test
    public void unscheduleStopsDeliveries() throws Exception {
        dcs = start();
        install("weather", new Component(bundle("sunny")));
        Callback byService = new Callback();
        Callback byTask = new Callback();
        dcs.scheduleService("service", "weather", byService, 100, 0, null, 1);
        dcs.scheduleTask("weather", "task", 100, 0, 2, null, null, byTask);
        assertNotNull(next(byService, 5000));
        assertNotNull(next(byTask, 5000));

        // unscheduleService reports 1 for the one matching schedule.
        assertEquals(1, dcs.unscheduleService("service", "weather"));
        dcs.unscheduleTask("weather", "task");

        // Drains a delivery that may already be in flight, so the later null check only covers
        // results sent after unscheduling.
        next(byService, 300);
        byService.results.clear();
        byTask.results.clear();
        assertNull(next(byService, 500));
        assertNull(next(byTask, 100));
    }

    @Test
    public void failedFetchesDeliverTheirStatus() throws Exception {
        dcs = start();
        install("silent", new Component(bundle("late")));
        install("nulls", new Component(null));
        install("throws", new Component(null) {
            @Override
            public Bundle[] fetch(long useCacheTime, int roamingSetting, Bundle taskExtendSetting,
                    Bundle[] componentParameters) {
                throw new IllegalStateException("fetch failed");
            }
        });
        Callback none = new Callback();
        Callback silent = new Callback();
        Callback nulls = new Callback();
        Callback throwing = new Callback();

        // The main looper is not idled, so the silent component never connects.
        dcs.scheduleService("k", "none", none, 0, 0, null, 1);
        dcs.scheduleService("k", "silent", silent, 0, 0, null, 1);
        // "none" was never installed and "silent" cannot connect, yet each callback still gets one
        // bundle whose status the test checks. The longer wait for -8 gives the service time to
        // give up on the connection.
        assertEquals(-6, none.results.poll(5, TimeUnit.SECONDS)[0].getInt("status"));
        assertEquals(-8, silent.results.poll(10, TimeUnit.SECONDS)[0].getInt("status"));

        // These are scheduled only now that next idles the looper, so both components connect. A
        // thrown exception and a null return each produce their own status.
        dcs.scheduleService("k", "throws", throwing, 0, 0, null, 1);
        dcs.scheduleService("k", "nulls", nulls, 0, 0, null, 1);
        assertEquals(-2, next(throwing, 5000)[0].getInt("status"));
        assertEquals(2, next(nulls, 5000)[0].getInt("status"));
    }

    @Test
    public void forceToUnscheduleTaskEndsAPeriodicSchedule() throws Exception {
        dcs = start();
        Bundle last = bundle("last");
        // A result carrying this flag ends the periodic schedule, so only one delivery arrives
        // despite the 100 period.
        last.putBoolean("forceToUnscheduleTask", true);
        install("weather", new Component(last));
        Callback callback = new Callback();

        dcs.scheduleService("k", "weather", callback, 100, 0, null, 1);

        assertNotNull(next(callback, 5000));
        assertNull(next(callback, 800));
    }

    @Test
    public void backgroundStopHoldsFetchesUntilGo() throws Exception {
        // A sticky STOP reaches the service as soon as it registers its receiver in create, so
        // work scheduled right after start is held.
        app.sendStickyBroadcast(new Intent(STOP));
        dcs = start();
        install("weather", new Component(bundle("sunny")));
        Callback atCreate = new Callback();
        Callback afterStop = new Callback();

        dcs.scheduleService("create", "weather", atCreate, 0, 0, null, 1);
        assertNull(next(atCreate, 500));
        app.sendBroadcast(new Intent(GO));
        assertNotNull(next(atCreate, 5000));

        app.sendBroadcast(new Intent(STOP));
        // Idling delivers the STOP before scheduling, so the new schedule is held from its start.
        shadowOf(Looper.getMainLooper()).idle();
        dcs.scheduleService("stop", "weather", afterStop, 0, 0, null, 1);
        assertNull(next(afterStop, 500));
        app.sendBroadcast(new Intent(GO));
        assertNotNull(next(afterStop, 5000));

        // A pause and resume while a fetch runs neither repeats the fetch nor its delivery.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        install("slow", new Component(bundle("slow")) {
            @Override
            public Bundle[] fetch(long useCacheTime, int roamingSetting, Bundle taskExtendSetting,
                    Bundle[] componentParameters) {
                fetching.countDown();
                try {
                    release.await();
                }
                catch (InterruptedException e) {
                }
                return super.fetch(useCacheTime, roamingSetting, taskExtendSetting,
                        componentParameters);
            }
        });
        Callback during = new Callback();
        dcs.scheduleService("during", "slow", during, 0, 0, null, 1);
        // The bind that starts the fetch is posted to the main looper, so it must be idled until
        // fetch has begun on the service's thread.
        while (!fetching.await(10, TimeUnit.MILLISECONDS))
            shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming while fetch is blocked must neither start a second fetch nor
        // deliver early. After release, exactly one result arrives.
        app.sendBroadcast(new Intent(STOP));
        app.sendBroadcast(new Intent(GO));
        assertNull(next(during, 300));
        release.countDown();
        assertNotNull(next(during, 5000));
        assertNull(next(during, 500));
    }

    @Test
    public void destroyEndsDeliveries() throws Exception {
        dcs = start();
        install("weather", new Component(bundle("sunny")));
        Callback callback = new Callback();
        dcs.scheduleService("k", "weather", callback, 100, 0, null, 1);
        assertNotNull(next(callback, 5000));

        // Results delivered before destroy are dropped, so the null check only sees deliveries
        // made afterwards.
        controller.destroy();
        callback.results.clear();

        assertNull(next(callback, 500));
    }

    /**
     * Idles the main looper, where bindService and broadcasts post their calls, until the callback
     * has a result or the wait ends.
     */
    private static Bundle[] next(Callback callback, long millis) throws InterruptedException {
        // Returns null when the time runs out. Polls for 10 milliseconds at a time so the looper
        // keeps getting idled between polls.
        long end = System.currentTimeMillis() + millis;
        Bundle[] result = null;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            result = callback.results.poll(10, TimeUnit.MILLISECONDS);
        }
        return result;
    }

    private static Bundle bundle(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        return bundle;
    }

    /**
     * Installs a component app for the category code, as another package with a service and its
     * intent filter, whose Binder bindService hands over.
     */
    private Component install(String code, Component component) throws Exception {
        // Each code gets its own package, so several components can be installed side by side.
        ComponentName name = new ComponentName("com.example." + code, "com.example.Component");
        IntentFilter filter = new IntentFilter("com.htc.dcs.DCSServiceComponent");
        filter.addCategory(code);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(name);
        packageManager.addIntentFilterForService(name, filter);
        Intent bound = new Intent("com.htc.dcs.DCSServiceComponent").addCategory(code)
                .setComponent(name);
        // Registers the Binder for an intent carrying the action, the category and the resolved
        // component name, so a bind for that intent is handed this Component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bound, name, component);
        return component;
    }

    /**
     * Fake component that stores the arguments of its latest fetch and returns the bundle given at
     * construction.
     */
    private static class Component extends DCSServiceComponent.Stub {
        private final Bundle[] result;

        /**
         * Written by fetch on the service's thread and read by the test thread, hence volatile.
         */
        volatile long useCacheTime;

        volatile int roamingSetting;

        volatile Bundle taskExtendSetting;

        volatile Bundle[] componentParameters;

        Component(Bundle result) {
            // A null result makes fetch return null rather than an array holding null, which
            // failedFetchesDeliverTheirStatus relies on.
            this.result = (result == null) ? null : new Bundle[] { result };
        }

        @Override
        public Bundle[] fetch(long useCacheTime, int roamingSetting, Bundle taskExtendSetting,
                Bundle[] componentParameters) {
            this.useCacheTime = useCacheTime;
            this.roamingSetting = roamingSetting;
            this.taskExtendSetting = taskExtendSetting;
            this.componentParameters = componentParameters;
            return result;
        }
    }

    /**
     * Collects every delivery in a thread-safe queue, so the test thread can wait for results the
     * service sends from its own threads.
     */
    private static class Callback extends DCSCallback.Stub {
        final LinkedBlockingQueue<Bundle[]> results = new LinkedBlockingQueue<Bundle[]>();

        /**
         * Holds only the code from the latest delivery.
         */
        volatile String componentCode;

        @Override
        public void receiveDCSResult(String componentCode, Bundle[] result) {
            this.componentCode = componentCode;
            results.add(result);
        }
    }
}
