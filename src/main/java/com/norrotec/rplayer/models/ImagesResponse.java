package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the TMDB images reply ({type}/{id}/images). Only the backdrops are read.
 */
public class ImagesResponse {
    @SerializedName("backdrops")
    private List<Image> backdrops;

    public List<Image> getBackdrops() { return backdrops; }
}
