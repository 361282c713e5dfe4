/*
 * Stand-in for the uni-app runtime's page instance, which no registry serves: it holds the context
 * the page runs in, the host activity. Making one also installs the device keystore stand-in, as a
 * device has its keystore before any module runs.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

import device.keystore.KeyStoreStandIn;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
        KeyStoreStandIn.install();
    }

    public Context getContext() {
        return context;
    }
}
