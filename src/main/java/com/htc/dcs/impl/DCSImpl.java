/*
 * Serves the DCS binder interface by running one-shot or periodic fetch jobs for clients. Each
 * schedule or unschedule call starts a short-lived thread that enters the synchronized
 * _scheduleTask or _unscheduleTask. Those keep one Fetcher per component code and client key in
 * fetcherMapping and put it on a four-thread scheduled pool. A Fetcher run binds the named service
 * component, waits for its binder, calls fetch, unbinds and hands the bundles to the client's
 * callback. Pending mode makes runs stop early and mark themselves paused, and turning it off
 * restarts them. setAppService must come before any bind can succeed.
 */
package com.htc.dcs.impl;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.htc.dcs.DCS;
import com.htc.dcs.DCSCallback;
import com.htc.dcs.DCSServiceComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The implementation of internal ipc for DCS service.
 */
public class DCSImpl extends DCS.Stub {

    private static final String LOG_TAG = "DCS";

    private static final String PREFIX = "[DCS] ";

    private static final boolean LOG_FLAG = false;

    /**
     * Runs every scheduled Fetcher on four core threads made by ExecutorThreadFactory; a run may
     * hold a thread for the whole component wait plus the fetch call.
     */
    private ScheduledThreadPoolExecutor fetchPool = new ScheduledThreadPoolExecutor(4,
            new ExecutorThreadFactory());

    /**
     * Used to resolve, bind and unbind components; while it is null every bind attempt fails, so a
     * run reports status -6.
     */
    private Service appService = null;

    /**
     * Live fetcher for each internal key; scheduling the same key again replaces and cancels the
     * previous entry. onDCSDestroy sets it to null, and _scheduleTask and _unscheduleTask test
     * onDestory before touching it.
     */
    private Map<String, Fetcher> fetcherMapping = Collections
            .synchronizedMap(new HashMap<String, Fetcher>());

    /**
     * Set once by onDCSDestroy; volatile so pool threads see it at their checkpoints in
     * Fetcher.run.
     */
    private volatile boolean onDestory = false;

    /**
     * Fetchers that have entered run and not yet finished; an entry whose fetcher is paused is
     * what TRex restarts when pending mode ends.
     */
    private Map<String, Fetcher> processingFetcher = Collections
            .synchronizedMap(new HashMap<String, Fetcher>());

    /**
     * True while background work is stopped; Fetcher.run reads it at each checkpoint and, when
     * set, marks itself paused instead of dropping its entry.
     */
    private volatile boolean pendingMode = false;

    /**
     * Tries to bind the service that answers the DCSServiceComponent action with the component
     * name as category. The returned connection reports through isBindSuccess whether bindService
     * returned true, and through isBound whether bindService was called at all, which decides
     * whether the caller must unbind.
     */
    private ComponentConnection bindComponent(String componentName, String clientKey) {

        ComponentConnection connection = new ComponentConnection(componentName, clientKey);

        boolean bindRet = false;

        Intent intent = new Intent("com.htc.dcs.DCSServiceComponent");

        intent.addCategory(componentName);

        if (appService == null) {
            Log.w(LOG_TAG, PREFIX + "appService is null, can't bind DCS service component");
        }
        else {
            // Android binds explicit intents only: the component's package and class come from
            // resolving the action and category. When nothing resolves, bindService isn't called.
            ResolveInfo info = appService.getPackageManager().resolveService(intent, 0);

            if (info != null) {
                intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);

                bindRet = appService.bindService(intent, connection, Context.BIND_AUTO_CREATE);

                // Marked bound even when bindService returns false, so the caller's failure path
                // still calls unbindService for this connection.
                connection.setBound(true);
            }

            Log.v(LOG_TAG, PREFIX + "bind component " + componentName + " for " + clientKey
                    + ", system result: " + bindRet);
        }

        // When appService is null or nothing resolves, this stays false and getComponent returns
        // null without waiting.
        connection.setBindResult(bindRet);

        return connection;
    }

    /**
     * Unbinds only through appService; if appService has been cleared, the connection keeps bound
     * set to true.
     */
    private void unbindComponent(ComponentConnection connection) {

        if (appService != null) {
            appService.unbindService(connection);

            connection.setBound(false);

            Log.v(LOG_TAG, PREFIX + "unbind component " + connection.getComponentName()
                    + " for " + connection.getClientKey());
        }
    }

    /**
     * The flag makes running fetchers give up at their next checkpoint, and shutdownNow interrupts
     * pool threads, so a thread waiting in getComponent gets a null component and then stops at
     * the checkpoint after that wait.
     */
    public void onDCSDestroy() {
        this.onDestory = true;
        fetchPool.shutdownNow();
        fetcherMapping.clear();
        fetcherMapping = null;
        processingFetcher.clear();

    }

    public void setAppService(Service service) {
        this.appService = service;
    }

    /**
     * Joins the two parts with an underscore, e.g. "weather" and "app1" give "weather_app1"; parts
     * are not escaped, so "a_b" with "c" and "a" with "b_c" both give "a_b_c".
     */
    private String generateInternalKey(String componentCode, String clientKey) {
        return componentCode + "_" + clientKey;
    }

    /**
     * Per-fetch ServiceConnection that passes the component binder from onServiceConnected to the
     * fetch thread waiting in getComponent.
     */
    private class ComponentConnection implements ServiceConnection {

        private String componentName = null;

        private String clientKey = null;

        /**
         * One slot holds the binder from onServiceConnected until getComponent takes it.
         */
        private ArrayBlockingQueue<DCSServiceComponent> dcsComponentQueue = new ArrayBlockingQueue<DCSServiceComponent>(
                1);

        private boolean bindResult = false;

        private boolean bound = false;

        /**
         * Milliseconds getComponent waits for onServiceConnected.
         */
        private int timeToWaitforComponent = 4700;

        public ComponentConnection(String componentName, String clientKey) {
            this.componentName = componentName;
            this.clientKey = clientKey;
        }

        public boolean isBindSuccess() {
            return bindResult;
        }

        public void setBindResult(boolean result) {
            this.bindResult = result;
        }

        public boolean isBound() {
            return bound;
        }

        public void setBound(boolean bound) {
            this.bound = bound;
        }

        public String getComponentName() {
            return componentName;
        }

        public String getClientKey() {
            return clientKey;
        }

        /**
         * Returns null at once when binding failed; otherwise blocks up to 4700 ms for the binder
         * and returns null on timeout or interruption, which the fetch turns into status -8 unless
         * a checkpoint stops it first.
         */
        public DCSServiceComponent getComponent() {
            DCSServiceComponent component = null;

            if (bindResult) {
                try {
                    component = dcsComponentQueue.poll(timeToWaitforComponent,
                            TimeUnit.MILLISECONDS);
                    if (component == null) {
                        Log.w(LOG_TAG, PREFIX + "Can't get component " + componentName
                                + " in " + timeToWaitforComponent + " ms for "
                                + clientKey);
                    }
                }
                catch (InterruptedException e) {
                }
            }

            return component;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // asInterface wraps the raw binder so the fetch thread can call fetch on it.
                dcsComponentQueue.put(DCSServiceComponent.Stub.asInterface(service));
            }
            catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // do nothing.
        }
    }

    /**
     * Runnable for one scheduled job; under a fixed-delay schedule the same instance runs again
     * and again, so its per-run flags are reset at the start of each run.
     */
    private class Fetcher implements Runnable {
        private DCSFetchData fetchData = null;

        /**
         * Set by cancelFetch; checked at the checkpoints that follow the reset at the start of
         * run.
         */
        private boolean cancel = false;

        /**
         * Set during a run when a result bundle carries forceToUnscheduleTask true; after the
         * callback it makes the fetcher unschedule its own key.
         */
        private boolean forceToUnscheduleTask = false;

        /**
         * Set when a run stops because of pending mode; only such a fetcher is restarted by TRex.
         */
        private volatile boolean paused = false;

        /**
         * Includes the instance hash code, so logs tell the old and new fetchers of one key apart.
         */
        private String FETCHER_PREFIX = null;

        private ScheduledFuture<?> scheduledFuture = null;

        private String internalKey = null;

        public Fetcher(String internalKey, DCSFetchData fetchData) {
            this.fetchData = fetchData;
            this.internalKey = internalKey;
            this.FETCHER_PREFIX = "[Fetcher_" + internalKey + "_" + hashCode() + "] ";
        }

        public ScheduledFuture<?> getScheduledFuture() {
            return scheduledFuture;
        }

        public void setScheduledFuture(ScheduledFuture<?> scheduledFuture) {
            this.scheduledFuture = scheduledFuture;
        }

        /**
         * Clearing the callback means a run already past its last checkpoint reaches
         * executeCallback and skips the client instead of delivering.
         */
        public void cancelFetch() {

            cancel = true;

            fetchData.setCallbackFunction(null);
        }

        public String getComponentCode() {
            // Returns an empty string when fetchData is null.
            return (fetchData == null) ? "" : fetchData.getComponentCode();
        }

        public String getClientKey() {
            return (fetchData == null) ? "" : fetchData.getClientKey();
        }

        public String getInternalKey() {
            return internalKey;
        }

        /**
         * Delivers through a throwaway RemoteCallbackList holding only this callback; register
         * returns false when the client's binder is already dead, and then nothing is sent. A dead
         * client and any other exception are logged, and the finally block ends the broadcast,
         * unregisters and kills the list.
         */
        private void executeCallback(Bundle[] result) {

            DCSCallback dcsCallback = fetchData.getCallbackFunction();
            if (dcsCallback == null) {
                Log.w(LOG_TAG, FETCHER_PREFIX
                        + "Skip execute client callback-function because no callback-function was found");
            } else {
                RemoteCallbackList<DCSCallback> remoteCallbackList = new RemoteCallbackList<DCSCallback>();

                if (remoteCallbackList.register(dcsCallback)) {
                    try {
                        remoteCallbackList.beginBroadcast();

                        Log.i(LOG_TAG, FETCHER_PREFIX
                                + "Execute client callback-function: " + fetchData.getClientKey());

                        // Index 0 is the single callback registered above.
                        remoteCallbackList.getBroadcastItem(0).receiveDCSResult(
                                fetchData.getComponentCode(), result);
                    }
                    catch (DeadObjectException e) {
                        // the client was killed
                        Log.w(LOG_TAG, FETCHER_PREFIX
                                + "Can't execute client callback-function: "
                                + fetchData.getClientKey() + ", client is closed?");
                    }
                    catch (Exception e) {
                        Log.w(LOG_TAG, FETCHER_PREFIX + "Catch exception: "
                                + e.getMessage() + ", trace:", e);
                    }
                    finally {
                        remoteCallbackList.finishBroadcast();

                        remoteCallbackList.unregister(dcsCallback);

                        remoteCallbackList.kill();
                    }
                }
            }

        }

        /**
         * Walks through bind, fetch and callback with checkpoints on cancel, onDestory and
         * pendingMode. At any of them a run in pending mode sets paused and keeps its
         * processingFetcher entry; otherwise it drops the entry and returns without calling back.
         * Status values set here: -6 when binding fails, -8 when no binder arrives in time, -2
         * when the fetch throws, 2 when the component returns null.
         */
        @Override
        public void run() {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            // Re-adds the entry after TRex removed it for a restart, and records a pool run as in
            // progress.
            if (!processingFetcher.containsKey(internalKey))
                processingFetcher.put(internalKey, this);

            /*
             * Reset for next operation.
             */
            cancel = false;
            // Flags left by the previous run of this instance are cleared, so a forced unschedule
            // or pause only affects the run that set it.
            forceToUnscheduleTask = false;
            paused = false;

            if (cancel || onDestory || pendingMode) {
                /*
                 * The fetcher task was canceled, do nothing.
                 */
                if (!pendingMode)
                    processingFetcher.remove(internalKey);
                else
                    paused = true;
                return;
            }

            Bundle[] result = null;

            // A new connection is bound on every run and released in the finally block below.
            ComponentConnection connection = bindComponent(fetchData.getComponentCode(),
                    fetchData.getClientKey());

            if (!connection.isBindSuccess()) {
                /*
                 * Fail to bind service component.
                 */
                result = new Bundle[] {
                    generateEmptyResults(-6)
                };

                // A bindService call that returned false still leaves a binding to release.
                if (connection.isBound())
                    unbindComponent(connection);
            }
            else {

                /*
                 * Bind service component success.
                 */

                DCSServiceComponent component = connection.getComponent();
                try {

                    // Checked after the possibly long wait for the binder, so a cancel, destroy or
                    // pause during that wait skips the fetch; the finally block still unbinds.
                    if (cancel || onDestory || pendingMode) {
                        /*
                         * The fetcher task was canceled, do nothing.
                         */
                        if (!pendingMode)
                            processingFetcher.remove(internalKey);
                        else
                            paused = true;
                        return;
                    }

                    if (component == null) {
                        /*
                         * Fail to get service component.
                         */
                        result = new Bundle[] {
                            generateEmptyResults(-8)
                        };
                    }
                    else {

                        // Blocking call into the component; any exception, including
                        // RemoteException, becomes status -2 below.
                        result = component.fetch(fetchData.getUseCacheTime(), fetchData
                                .getRoamingSetting(), fetchData.getTaskExtendSetting(), fetchData
                                .getComponentParameters());
                    }

                }
                catch (Exception e) {

                    Log.w(LOG_TAG, FETCHER_PREFIX + "Catch exception: "
                            + e.getMessage() + ", trace:", e);

                    result = new Bundle[] {
                        generateEmptyResults(-2)
                    };
                }
                finally {
                    // Runs on every exit from the try block, including the early return above.
                    if (connection.isBound()) {
                        unbindComponent(connection);
                    }
                }

                // After the fetch, a result obtained while paused or cancelled is dropped; a
                // paused fetcher fetches again when restarted.
                if (cancel || onDestory || pendingMode) {
                    /*
                     * The fetcher task was canceled, do nothing.
                     */
                    if (!pendingMode)
                        processingFetcher.remove(internalKey);
                    else
                        paused = true;

                    return;
                }
                else {

                    if (result != null) {
                        for (Bundle b : result) {
                            // The first bundle with the flag true ends the scan; otherwise the
                            // value from the last bundle stays. For example, results [{},
                            // {forceToUnscheduleTask=true}, {}] leave it true at index 1.
                            forceToUnscheduleTask = b.getBoolean("forceToUnscheduleTask",
                                    false);
                            if (forceToUnscheduleTask)
                                break;
                        }
                    }
                    else {
                        // A null answer from the component is reported as one bundle with status
                        // 2.
                        result = new Bundle[] {
                            generateEmptyResults(2)
                        };
                    }
                }
            }

            // Last checkpoint, also reached by the bind-failure path.
            if (cancel || onDestory || pendingMode) {
                /*
                 * The fetcher task was canceled, do nothing.
                 */
                if (!pendingMode)
                    processingFetcher.remove(internalKey);
                else
                    paused = true;
                return;
            }

            executeCallback(result);

            // unscheduleTask starts an Unscheduler thread, so this run returns without waiting;
            // _unscheduleTask then cancels this fetcher's future, stopping later runs.
            if (forceToUnscheduleTask) {
                Log.i(LOG_TAG, FETCHER_PREFIX + "Fetch end and force to unscheduled task, sc: "
                        + fetchData.getComponentCode()
                        + ",ck: "
                        + fetchData.getClientKey());
                try {
                    unscheduleTask(fetchData.getComponentCode(), fetchData.getClientKey());
                }
                catch (RemoteException e) {
                    Log.w(LOG_TAG, FETCHER_PREFIX + "Catch exception: "
                            + e.getMessage() + ", trace:", e);
                }
            }

            // On a normal end the entry is dropped, so TRex has nothing to restart for this key.
            processingFetcher.remove(internalKey);
        }

    }

    /**
     * Builds a bundle with only a status code and the current wall-clock time in milliseconds as
     * updateTime; used for every result the fetch paths make without a component answer.
     */
    private Bundle generateEmptyResults(int status) {
        Bundle result = new Bundle();

        result.putInt("status", status);
        result.putLong("updateTime", System.currentTimeMillis());

        return result;
    }

    /**
     * One-off thread started on every pending-mode change; it acts only when the mode is off by
     * the time it runs.
     */
    private class TRex extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            if (!pendingMode)
                pendingModeOff();
        }

        /**
         * Works on a snapshot of the keys so the map can change during the loop. Each paused
         * fetcher is removed and run once on a new thread outside fetchPool, while its scheduled
         * future keeps its own timing.
         */
        private synchronized void pendingModeOff() {
            String[] keys = processingFetcher.keySet().toArray(new String[0]);

            if (keys.length < 1) {
                return;
            }

            for (String key : keys) {
                Fetcher fetcher = processingFetcher.get(key);

                // A fetcher whose run is still in progress is left to finish it.
                if (fetcher != null && fetcher.paused) {
                    processingFetcher.remove(key);
                    new Thread(fetcher).start();
                }
            }
        }
    }

    /**
     * Turning the mode on only sets the flag, which fetchers see at their next checkpoint; TRex
     * reads the flag again when it runs, so only a mode that is still off restarts paused
     * fetchers.
     */
    public void setPendingMode(boolean flag) {
        this.pendingMode = flag;

        new TRex().start();
    }

    /**
     * Binder entry point: puts dataType as resultFormat in the task-extend bundle and schedules
     * with roaming setting 2; it returns before the task is registered, because scheduleTask works
     * on a new thread.
     */
    public void scheduleService(String key, String componentCode, DCSCallback callback,
            int period, int cacheTime, Bundle[] params, int dataType) throws RemoteException {

        Bundle parms = new Bundle();
        parms.putInt("resultFormat", dataType);

        scheduleTask(componentCode, key, period, cacheTime, 2, parms, params, callback);
    }

    /**
     * Always returns 1; the removal happens later on an Unscheduler thread.
     */
    public int unscheduleService(String key, String componentCode) throws RemoteException {

        unscheduleTask(componentCode, key);

        return 1;
    }

    /**
     * Carries one schedule request off the binder thread: it builds the DCSFetchData and Fetcher
     * and registers them through the synchronized _scheduleTask. Exceptions are only logged
     * together with the destroy flag.
     */
    private class Scheduler extends Thread {

        private String componentCode = null;

        private String clientKey = null;

        private long periodTime = 0;

        private long useCacheTime = 0;

        private int roamingSetting = 0;

        private Bundle taskExtendSetting = null;

        private Bundle[] componentParameters = null;

        private DCSCallback callbackFunction = null;

        public Scheduler(String componentCode, String key, long periodTime, long useCacheTime,
                int roamingSetting, Bundle taskExtendSetting, Bundle[] componentParameters,
                DCSCallback callbackFunction) {

            this.componentCode = componentCode;
            this.clientKey = key;

            this.periodTime = periodTime;
            this.useCacheTime = useCacheTime;
            this.roamingSetting = roamingSetting;
            this.taskExtendSetting = taskExtendSetting;
            this.componentParameters = componentParameters;
            this.callbackFunction = callbackFunction;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            Log.i(LOG_TAG, PREFIX + "Schedule, key[" + clientKey + "] componentCode["
                    + componentCode + "]" + " period[" + periodTime + "] cache[" + useCacheTime
                    + "]" + " params["
                    + ((componentParameters != null) ? componentParameters.length : "null")
                    + "]" + " roaming[" + roamingSetting + "]");

            String internalKey = generateInternalKey(componentCode, clientKey);

            DCSFetchData fetchData = new DCSFetchData(componentCode, clientKey, useCacheTime,
                    roamingSetting, taskExtendSetting, componentParameters, callbackFunction);

            Fetcher fetcher = new Fetcher(internalKey, fetchData);

            try {
                _scheduleTask(internalKey, fetcher, periodTime);
            }
            catch (Exception e) {
                Log.w(LOG_TAG, PREFIX + "Scheduler catch: " + e.getMessage()
                        + ", service is destoried: " + onDestory, e);
            }
        }

    }

    /**
     * Returns at once; for two calls with the same key, whichever Scheduler thread enters
     * _scheduleTask last leaves its fetcher in place.
     */
    public void scheduleTask(String componentCode, String clientKey, long periodTime,
            long useCacheTime, int roamingSetting, Bundle taskExtendSetting,
            Bundle[] componentParameters, DCSCallback callbackFunction) throws RemoteException {

        new Scheduler(componentCode, clientKey, periodTime, useCacheTime, roamingSetting,
                taskExtendSetting, componentParameters, callbackFunction).start();
    }

    /**
     * Carries one unschedule request to the synchronized _unscheduleTask on its own thread and
     * only logs exceptions.
     */
    private class Unscheduler extends Thread {
        private String componentCode = null;

        private String clientKey = null;

        public Unscheduler(String componentCode, String clientKey) {
            this.componentCode = componentCode;
            this.clientKey = clientKey;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            Log.i(LOG_TAG, PREFIX + "Unschedule, key[" + clientKey + "] component code["
                    + componentCode + "]");

            try {
                _unscheduleTask(generateInternalKey(componentCode, clientKey));
            }
            catch (Exception e) {
                Log.w(LOG_TAG, PREFIX + "Unscheduler catch: " + e.getMessage()
                        + ", service is destoried: " + onDestory, e);
            }
        }

    }

    /**
     * Asynchronous like scheduleTask, so an unschedule and a schedule issued back to back for one
     * key may take effect in either order.
     */
    public void unscheduleTask(String componentCode, String clientKey) throws RemoteException {

        new Unscheduler(componentCode, clientKey).start();

    }

    /**
     * Replaces any fetcher for the key: the old one is cancelled and its future cancelled without
     * interrupting a run in progress, then the new one is stored and scheduled. periodTime picks
     * the timing: 0 runs once now, a positive value runs now and then that long after each run
     * ends, and a negative value waits its absolute value first, e.g. -60000 first runs after one
     * minute and then once a minute.
     */
    public synchronized void _scheduleTask(String internalKey, Fetcher fetcher, long periodTime)
            throws Exception {

        if (onDestory) {
            return;
        }

        // Dropping the entry keeps TRex from restarting the replaced fetcher.
        if (processingFetcher.containsKey(internalKey)) {
            processingFetcher.remove(internalKey);
        }

        if (fetcherMapping.containsKey(internalKey)) {
            Fetcher oldFetcherInstance = fetcherMapping.remove(internalKey);

            /*
             * Cancel this fetch.
             */
            oldFetcherInstance.cancelFetch();

            if (oldFetcherInstance.getScheduledFuture() != null) {
                /*
                 * Force to stop this schedule task. without interrupt executing task.
                 */
                oldFetcherInstance.getScheduledFuture().cancel(false);
                fetchPool.remove(oldFetcherInstance);
                fetchPool.purge();
            }
        }

        // Checked again because onDCSDestroy is not synchronized and may have run while the old
        // fetcher was being cancelled.
        if (onDestory) {
            return;
        }

        fetcherMapping.put(internalKey, fetcher);

        ScheduledFuture<?> scheduledFuture = null;

        if (periodTime == 0) {
            scheduledFuture = fetchPool.schedule(fetcher, 0, TimeUnit.MILLISECONDS);
        }
        else if (periodTime > 0) {
            scheduledFuture = fetchPool.scheduleWithFixedDelay(fetcher, 0, periodTime,
                    TimeUnit.MILLISECONDS);
        }
        else {
            periodTime = Math.abs(periodTime);
            scheduledFuture = fetchPool.scheduleWithFixedDelay(fetcher, periodTime, periodTime,
                    TimeUnit.MILLISECONDS);
        }

        fetcher.setScheduledFuture(scheduledFuture);

    }

    /**
     * Removes and cancels the fetcher for the key and lets a run in progress finish; because
     * cancelFetch cleared the callback, that run delivers nothing. Unknown keys are ignored.
     */
    public synchronized void _unscheduleTask(String internalKey) throws Exception {

        if (onDestory) {
            return;
        }

        if (processingFetcher.containsKey(internalKey)) {
            processingFetcher.remove(internalKey);
        }

        if (fetcherMapping.containsKey(internalKey)) {
            Fetcher fetcherInstance = fetcherMapping.remove(internalKey);

            /*
             * Cancel this fetch.
             */
            fetcherInstance.cancelFetch();

            // Skipped once destroy has started, since shutdownNow has already stopped the pool.
            if (fetcherInstance.getScheduledFuture() != null && !onDestory) {
                /*
                 * Force to stop this schedule task.
                 */
                fetcherInstance.getScheduledFuture().cancel(false);
                fetchPool.remove(fetcherInstance);
                fetchPool.purge();
            }

            System.gc();
        }
    }

    /**
     * Names pool threads dcs_pool-N-thread-M, where N counts factories in the process and M counts
     * threads of this factory; threads are non-daemon with minimum Java priority, and Fetcher.run
     * also lowers the thread priority through android.os.Process.
     */
    private static final class ExecutorThreadFactory implements ThreadFactory {
        static final AtomicInteger poolNumber = new AtomicInteger(1);

        final ThreadGroup group;

        final AtomicInteger threadNumber = new AtomicInteger(1);

        final String namePrefix;

        public ExecutorThreadFactory() {
            SecurityManager s = System.getSecurityManager();

            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();

            namePrefix = "dcs_pool-" + poolNumber.getAndIncrement() + "-thread-";
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the platform default.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }

            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }
}
