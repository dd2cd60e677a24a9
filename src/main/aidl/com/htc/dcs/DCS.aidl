package com.htc.dcs;

import android.os.Bundle;
import com.htc.dcs.DCSCallback;

/**
 * What a client calls on the binder that DCSService hands out for action com.htc.dcs.DCS.
 */
interface DCS {
    void scheduleService(String key, String componentCode, DCSCallback callback, int period,
            int cacheTime, in Bundle[] params, int dataType);

    int unscheduleService(String key, String componentCode);

    void scheduleTask(String componentCode, String clientKey, long periodTime, long useCacheTime,
            int roamingSetting, in Bundle taskExtendSetting, in Bundle[] componentParameters,
            DCSCallback callbackFunction);

    void unscheduleTask(String componentCode, String clientKey);
}
