/*
 * Plain data holder for one news entry: the mapper fills the three public fields, and each getter
 * returns its field as stored, or null when the node lacks it.
 */
package com.dalvivex.newsfeed;

/**
 * A news entry read from the Firebase "newsfeed" node. The mapper needs the public no-argument
 * constructor and the public fields.
 */
public class New {

    public String image;
    public String content;
    public String title;

    public New() {
    }

    public String getImage() {
        return image;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }
}
