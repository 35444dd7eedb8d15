package com.norrotec.rplayer.helpers;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Configuration class for the Glide image loading library.
 */
public final class MyAppGlideModule extends AppGlideModule { }
