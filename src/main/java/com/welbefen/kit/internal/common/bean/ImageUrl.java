/*
 * Serializable holder for one image's thumbnail, normal and original URLs, together with an
 * original-image flag, a message id and a listener. The nested listener interface declares one
 * callback per URL size. The class only stores the listener and never calls it.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class ImageUrl implements Serializable {

    private static final long serialVersionUID = -4698135291020300379L;
    private String thumbnailUrl;
    private String normalUrl;
    private String orignalUrl;
    /**
     * The field is not transient, so serializing an instance with a listener set also needs that
     * listener to be Serializable.
     */
    private ImageUrlLoadedListener listener;
    /**
     * Starts at -1 instead of Java's default 0 and keeps that value until setMessage_id is called.
     */
    private int message_id = -1;

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getNormalUrl() {
        return normalUrl;
    }

    public void setNormalUrl(String normalUrl) {
        this.normalUrl = normalUrl;
    }

    public String getOrignalUrl() {
        return orignalUrl;
    }

    public void setOrignalUrl(String orignalUrl) {
        this.orignalUrl = orignalUrl;
    }

    public ImageUrlLoadedListener getListener() {
        return listener;
    }

    public void setListener(ImageUrlLoadedListener listener) {
        this.listener = listener;
    }

    public boolean isOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(boolean original_image) {
        this.original_image = original_image;
    }

    private boolean original_image = false;

    /**
     * Implementers receive one callback per URL size, with the method names spelled as declared.
     */
    public static interface ImageUrlLoadedListener {
        public void onThumbnailUrlLoaded(String thumbnailUrl);

        public void onNormalUrlLoaded(String normalUrl);

        public void onOrgnalUrlLoaded(String orignalUrl);
    }

    public int getMessage_id() {
        return message_id;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }
}
