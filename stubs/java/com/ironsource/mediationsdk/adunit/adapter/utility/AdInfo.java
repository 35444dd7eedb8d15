/*
 * Stand-in for IronSource's ad description passed to banner callbacks (the SDK is not served).
 */
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
