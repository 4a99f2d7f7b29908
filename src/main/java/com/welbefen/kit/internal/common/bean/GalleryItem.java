/*
 * Plain mutable record for a gallery entry, holding an id, a thumbnail id, sd-card paths to the
 * file and its thumbnail, and a length. It has only getters and setters and, unlike the other
 * beans here, does not implement Serializable.
 */
package com.welbefen.kit.internal.common.bean;

public class GalleryItem {
    private String id = null;
    private String thum_id = null;
    private String sdcardPath = null;
    private String sdcardThumbnailPath = null;
    /**
     * Stays 0 until setLength is called; the string fields stay null until set.
     */
    private long length;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThum_id() {
        return thum_id;
    }

    public void setThum_id(String thum_id) {
        this.thum_id = thum_id;
    }

    public String getSdcardPath() {
        return sdcardPath;
    }

    public void setSdcardPath(String sdcardPath) {
        this.sdcardPath = sdcardPath;
    }

    public String getSdcardThumbnailPath() {
        return sdcardThumbnailPath;
    }

    public void setSdcardThumbnailPath(String sdcardThumbnailPath) {
        this.sdcardThumbnailPath = sdcardThumbnailPath;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

}
