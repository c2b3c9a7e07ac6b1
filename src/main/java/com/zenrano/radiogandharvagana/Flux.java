/*
 * Holds one stream address, fixed at construction and read through getUrl.
 */
package com.zenrano.radiogandharvagana;

public class Flux {
    private final String url;

    public Flux(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
