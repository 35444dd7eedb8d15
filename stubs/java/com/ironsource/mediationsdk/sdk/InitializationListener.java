/*
 * Stand-in for IronSource's initialisation callback (the SDK is not served).
 */
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
