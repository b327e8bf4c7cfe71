/*
 * Stand-in for comScore's native streaming SDK (com.comscore.streaming.AdvertisementMetadata):
 * the labels and media type that the player reports for an ad.
 */
package com.comscore.streaming;

import java.util.Map;
import java.util.TreeMap;

/**
 * This class has only two of the real builder's settings. toString() gives their values, with
 * labels sorted by key, for the log lines.
 */
public class AdvertisementMetadata {
    private final String description;

    private AdvertisementMetadata(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    public static class Builder {
        private Map<String, String> labels = new TreeMap<>();
        private int mediaType;

        public Builder customLabels(Map<String, String> labels) {
            this.labels = new TreeMap<>(labels);
            return this;
        }

        public Builder mediaType(int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public AdvertisementMetadata build() {
            return new AdvertisementMetadata("mediaType=" + mediaType + " labels=" + labels);
        }
    }
}
