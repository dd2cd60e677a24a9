/*
 * Holds the parameters of one data fetch request (component and client identifiers, cache time,
 * roaming setting, extra task settings and parameter bundles) plus the callback to notify. The
 * constructor fixes every value; only the callback can be replaced later.
 */
package com.htc.dcs.impl;

import android.os.Bundle;

import com.htc.dcs.DCSCallback;

public class DCSFetchData
{
    private String           componentCode         = null;
    private String           clientKey             = null;
    private long             useCacheTime          = 0;
    /**
     * The only constructor assigns every field, so these initial values, including this 2, are
     * never seen by callers.
     */
    private int              roamingSetting        = 2;
    private Bundle           taskExtendSetting     = null;
    private Bundle[]         componentParameters   = null;
    private DCSCallback      callbackFunction      = null;

    public DCSFetchData( String sComponentCode, String sClientKey, long lUseCacheTime, int iRoamingSetting, Bundle taskSetting, Bundle[] parameters , DCSCallback callback )
    {
        this.clientKey = sClientKey;
        this.componentCode = sComponentCode;
        this.useCacheTime = lUseCacheTime;
        this.roamingSetting = iRoamingSetting;
        this.taskExtendSetting = taskSetting;
        // The array and bundles are kept by reference, so later changes by the caller show through
        // the getters.
        this.componentParameters = parameters;
        this.callbackFunction = callback;
    }
    public DCSCallback getCallbackFunction()
    {
        return this.callbackFunction;
    }
    
    /**
     * Replaces the callback after construction; null is stored as given.
     */
    public void setCallbackFunction( DCSCallback callback )
    {
        this.callbackFunction = callback;
    }

    public String getComponentCode()
    {
        return this.componentCode;
    }

    public long getUseCacheTime()
    {
        return this.useCacheTime;
    }

    public int getRoamingSetting()
    {
        return this.roamingSetting;
    }

    public Bundle getTaskExtendSetting()
    {
        return this.taskExtendSetting;
    }

    public Bundle[] getComponentParameters()
    {
        return this.componentParameters;
    }
    public String getClientKey()
    {
        return this.clientKey;
    }
}
