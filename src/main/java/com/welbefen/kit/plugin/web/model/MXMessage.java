/*
 * Gson model of a chat message sent to and read from the web pages. Every field carries @Expose in
 * both directions, so a Gson that honours only exposed fields still reads and writes all eight.
 * The JSON keys are the field names as written, since nothing renames them. The accessors only get
 * and set values: created_at is never parsed and the urls are never checked.
 */
package com.welbefen.kit.plugin.web.model;

import com.mx.google.gson.annotations.Expose;

/**
 * A chat message as the web pages see it. created_at is an ISO 8601 time.
 */
public class MXMessage {
    @Expose(deserialize = true, serialize = true)
    private int message_id;

    @Expose(deserialize = true, serialize = true)
    private int sender_id;

    /**
     * Stays a String; turning the ISO 8601 text into a time is left to whoever reads it.
     */
    @Expose(deserialize = true, serialize = true)
    private String created_at;

    @Expose(deserialize = true, serialize = true)
    private String content_type;

    @Expose(deserialize = true, serialize = true)
    private String body_text;

    /**
     * An int, so the largest size it can hold is 2147483647.
     */
    @Expose(deserialize = true, serialize = true)
    private int size;

    /**
     * Stored exactly as received; nothing here resolves or checks the url.
     */
    @Expose(deserialize = true, serialize = true)
    private String download_url;

    /**
     * Like download_url, this is kept as given, and it stays null when the JSON has no such key.
     */
    @Expose(deserialize = true, serialize = true)
    private String thumbnail_url;

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public int getSender_id() {
        return sender_id;
    }

    public void setSender_id(int sender_id) {
        this.sender_id = sender_id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getBody_text() {
        return body_text;
    }

    public void setBody_text(String body_text) {
        this.body_text = body_text;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }
}
