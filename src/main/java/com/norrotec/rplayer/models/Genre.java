package com.norrotec.rplayer.models;

import com.google.gson.annotations.SerializedName;

/**
 * A TMDB genre: parsed from a details reply, or built by hand for the genre grids.
 */
public class Genre {
    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() { return id; }
    public String getName() { return name; }

    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
}
