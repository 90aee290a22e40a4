/*
 * Requires each host-loaded screen Activity to accept the host's DiagServiceComProtocol through
 * SetTestServiceComObj, returning an int.
 */
package com.priralio.edc7runuptestservice;

import android.app.Activity;

import com.priralio.diagcom.management.DiagServiceComProtocol;

/**
 * The screen that the diagnostic host loads. The host hands it its communication object.
 */
public abstract class BaseActivity extends Activity
{
    public abstract int SetTestServiceComObj(DiagServiceComProtocol comProtocol);
}
