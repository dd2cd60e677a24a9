package com.htc.dcs;

import android.os.Bundle;

/**
 * What a component app's service returns from onBind for action com.htc.dcs.DCSServiceComponent
 * and a category equal to its component code.
 */
interface DCSServiceComponent {
    Bundle[] fetch(long useCacheTime, int roamingSetting, in Bundle taskExtendSetting,
            in Bundle[] componentParameters);
}
