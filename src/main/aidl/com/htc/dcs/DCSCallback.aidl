package com.htc.dcs;

import android.os.Bundle;

/**
 * The client's callback: receives the bundles of each fetch for one component code.
 */
interface DCSCallback {
    void receiveDCSResult(String componentCode, in Bundle[] result);
}
