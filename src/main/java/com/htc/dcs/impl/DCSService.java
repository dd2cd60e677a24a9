/*
 * Hosts DCSImpl as a bound service and ties the background-operation broadcasts to its pending
 * mode. onCreate builds the implementation and registers the receiver, starting paused if the
 * sticky broadcast is STOP. After that, STOP turns pending mode on and GO turns it off. onDestroy
 * unregisters the receiver and shuts the implementation down.
 */
package com.htc.dcs.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.htc.dcs.DCS;

public class DCSService extends Service {

    public static final String LOG_TAG = "DCS";

    public static final String PREFIX = "[DCS] ";

    private DCSImpl dcs = null;

    public static final boolean LOG_FLAG = false;

    @Override
    public void onCreate() {
        super.onCreate();

        dcs = new DCSImpl();
        dcs.setAppService(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP");
        filter.addAction("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO");

        // registerReceiver returns the last sticky broadcast matching the filter, if any, so the
        // current state is known without waiting for the next change.
        Intent i = registerReceiver(mBackgroundTrafficLightReceiver, filter);

        if (i != null && i.getAction().equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP")) {
            dcs.setPendingMode(true);
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBackgroundTrafficLightReceiver);

        // Cleared first so fetches still running after this point can no longer bind through the
        // dying service.
        dcs.setAppService(null);
        dcs.onDCSDestroy();
        dcs = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action is the DCS interface's class name gets the binder; any other
        // action gets null.
        return (DCS.class.getName().equals(intent.getAction())) ? dcs : null;
    }

    private BroadcastReceiver mBackgroundTrafficLightReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // dcs is null once onDestroy has run.
            if (dcs == null)
                return;

            if (intent != null) {

                try {

                    String action = intent.getAction();

                    if (action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP")) {
                        // Set the TRex
                        dcs.setPendingMode(true);

                    }
                    else if (action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO")) {
                        // Set the TRex
                        dcs.setPendingMode(false);

                    }
                    else {
                        Log.w(LOG_TAG, PREFIX + "receive unknow intent: " + action);
                    }

                }
                catch (Exception e) {
                    Log.w(LOG_TAG, PREFIX + "catch: " + e.getMessage());
                }
            }
        }
    };
}
