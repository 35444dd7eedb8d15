package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * One TMDB image. The file path starts with "/" and is appended to an image base URL such as
 * "https://image.tmdb.org/t/p/w500".
 */
public class Image {
    @SerializedName("file_path")
    private String filePath;

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
}
