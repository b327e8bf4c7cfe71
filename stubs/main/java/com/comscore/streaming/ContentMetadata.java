/*
 * Stand-in for comScore's native streaming SDK (com.comscore.streaming.ContentMetadata): the
 * labels, media type and length that the player reports for content.
 */
package com.comscore.streaming;

import java.util.Map;
import java.util.TreeMap;

/**
 * This class has only three of the real builder's settings. toString() gives their values, with
 * labels sorted by key, for the log lines.
 */
public class ContentMetadata {
    private final String description;

    private ContentMetadata(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    public static class Builder {
        private Map<String, String> labels = new TreeMap<>();
        private int mediaType;
        private long length;

        public Builder customLabels(Map<String, String> labels) {
            this.labels = new TreeMap<>(labels);
            return this;
        }

        public Builder mediaType(int mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        public ContentMetadata build() {
            return new ContentMetadata("mediaType=" + mediaType + " length=" + length + " labels=" + labels);
        }
    }
}
