/*
 * Serializable, so an event's title, body and image URL can travel in an Intent extra. The fields
 * are set once in the constructor and never change.
 */
package com.solbedex.classes;

import java.io.Serializable;

/**
 * The message of an event, sent to the app as the "SolbedexActionBasicContent" extra.
 */
public class SolbedexActionBasic implements Serializable {

    private final String title;
    private final String body;
    private final String imageUrl;

    public SolbedexActionBasic(String title, String body, String imageUrl) {
        this.title = title;
        this.body = body;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
