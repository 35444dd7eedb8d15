/*
 * Stand-in for AndroidX MediaRouter's MediaRouteChooserDialog (it comes with Google Cast, which is
 * not served here): the cast picker. No route matches its selector, so it says that no device was
 * found.
 */
package androidx.mediarouter.app;

import android.app.AlertDialog;
import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

public class MediaRouteChooserDialog extends AlertDialog {
    private MediaRouteSelector selector;

    public MediaRouteChooserDialog(Context context) {
        super(context);
        setTitle("Cast to");
        setMessage("No devices found");
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }
}
