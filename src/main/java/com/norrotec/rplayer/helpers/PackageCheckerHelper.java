package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Looks for installed network capture and traffic modification tools.
 */
public final class PackageCheckerHelper {

    /**
     * Package name -> name shown to the user, checked in this order.
     */
    private static final Map<String, String> SNIFFERS = new LinkedHashMap<>();

    static {
        SNIFFERS.put("com.guoshi.httpcanary", "HttpCanary");
        SNIFFERS.put("com.guoshi.httpcanary.premium", "HttpCanary");
        SNIFFERS.put("app.greyshirts.sslcapture", "Packet Capture");
        SNIFFERS.put("com.emanuelef.remote_capture", "PCAPdroid");
        SNIFFERS.put("com.minhui.networkcapture", "NetCapture");
        SNIFFERS.put("com.minhui.networkcapture.pro", "NetCapture Pro");
        SNIFFERS.put("com.reqable.android", "Reqable");
    }

    private PackageCheckerHelper() {
    }

    /**
     * Returns the name of the first tool found on the device, or null when none is installed.
     */
    public static String getDetectedSniffer(Context context) {
        PackageManager pm = context.getPackageManager();
        for (Map.Entry<String, String> entry : SNIFFERS.entrySet()) {
            try {
                pm.getPackageInfo(entry.getKey(), 0);
                return entry.getValue();
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed; check the next one.
            }
        }
        return null;
    }
}
