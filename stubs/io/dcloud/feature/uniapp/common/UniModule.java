/*
 * Stand-in for the uni-app runtime's base class of native modules, which no registry serves. The
 * runtime creates the module and hands it the instance of the page that uses it.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    protected UniSDKInstance mUniSDKInstance;

    /** Called by the runtime, before any page calls the module. */
    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
    }
}
