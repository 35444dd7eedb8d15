package com.norrotec.rplayer.helpers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Picks the layer type of the target ImageView:
 * software rendering for PictureDrawable results, hardware for everything else.
 * Never consumes the event.
 */
public class UniversalImageListener implements RequestListener<Drawable> {

    @Override
    public boolean onLoadFailed(
            GlideException e,
            Object model,
            Target<Drawable> target,
            boolean isFirstResource
    ) {
        // On failure, clear any layer type set on the view
        if (target instanceof ImageViewTarget) {
            // ImageViewTarget wraps an ImageView, so the cast holds for any target that passes the
            // check.
            ImageView imageView =
                    (ImageView) ((ImageViewTarget<?>) target).getView();
            imageView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        // Returning false lets Glide still apply the error drawable to the target.
        return false;
    }

    @Override
    public boolean onResourceReady(
            Drawable resource,
            Object model,
            Target<Drawable> target,
            DataSource dataSource,
            boolean isFirstResource
    ) {
        // Targets that are not ImageViewTargets keep whatever layer type they had.
        if (target instanceof ImageViewTarget) {
            ImageView imageView =
                    (ImageView) ((ImageViewTarget<?>) target).getView();

            // Only picture drawables get software rendering, everything else stays on hardware
            if (resource instanceof PictureDrawable) {
                // A PictureDrawable is drawn through a software layer. The layer type is set again
                // on every load, because a recycled view may still carry the type from its last
                // image.
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        // false = allow Glide to complete normally
        return false;
    }
}
