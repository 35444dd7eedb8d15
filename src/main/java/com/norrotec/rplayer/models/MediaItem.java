/*
 * Pairs an image with a poster or backdrop type, both fixed at construction; MediaAdapter picks
 * its layout from the type.
 */
package com.norrotec.rplayer.models;

public class MediaItem {
    public enum Type { POSTER, BACKDROP }

    private final Image image;
    private final Type type;

    public MediaItem(Image image, Type type) {
        this.image = image;
        this.type = type;
    }

    public Image getImage() { return image; }
    public Type getType() { return type; }
}
