package com.norrotec.rplayer.drama;

/**
 * A drama category from the topics list: id, display name and cover image URL, each "" when the
 * reply lacks it.
 */
public class DramaTopic {
    private final String id;
    private final String name;
    private final String imageUrl;

    public DramaTopic(String id, String name, String imageUrl) {
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getImageUrl() { return imageUrl; }
}
