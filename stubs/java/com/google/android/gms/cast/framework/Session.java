/*
 * Stand-in for Google Cast's Session (play-services-cast-framework is not served).
 */
package com.google.android.gms.cast.framework;

public abstract class Session {
}
