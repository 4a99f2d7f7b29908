package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * A link shared to a chat or the work circle: page URL, app URL (opens the app instead when
 * set), title, description, thumbnail URL, and the type and id of the source it came from.
 */
public class ShareLink implements Serializable {
    private static final long serialVersionUID = -1878020385830219954L;
    private String url;
    private String appUrl;
    private String title;
    private String desc;
    private String thumbnail;
    private String source_type;
    private String source_id;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getSource_type() {
        return source_type;
    }

    public void setSource_type(String source_type) {
        this.source_type = source_type;
    }

    public String getSource_id() {
        return source_id;
    }

    public void setSource_id(String source_id) {
        this.source_id = source_id;
    }
}
