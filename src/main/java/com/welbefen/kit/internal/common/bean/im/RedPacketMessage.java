/*
 * Holds seven string fields as a plain bean with getters and setters. There is no parsing method,
 * and each field stays null until its setter runs.
 */
package com.welbefen.kit.internal.common.bean.im;

/**
 * Unlike the conversation beans in this package, this class does not implement Serializable, so it
 * cannot go through Java serialization as they do.
 */
public class RedPacketMessage {
    private String launch_url;
    private String red_packet_title;
    private String red_packet_description;
    private String red_packet_bg_normal_url;
    private String red_packet_bg_selected_url;
    private String red_packet_icon_url;
    private String red_packet_trademark;

    public String getLaunch_url() {
        return launch_url;
    }

    public void setLaunch_url(String launch_url) {
        this.launch_url = launch_url;
    }

    public String getRed_packet_title() {
        return red_packet_title;
    }

    public void setRed_packet_title(String red_packet_title) {
        this.red_packet_title = red_packet_title;
    }

    public String getRed_packet_description() {
        return red_packet_description;
    }

    public void setRed_packet_description(String red_packet_description) {
        this.red_packet_description = red_packet_description;
    }

    public String getRed_packet_bg_normal_url() {
        return red_packet_bg_normal_url;
    }

    public void setRed_packet_bg_normal_url(String red_packet_bg_normal_url) {
        this.red_packet_bg_normal_url = red_packet_bg_normal_url;
    }

    public String getRed_packet_bg_selected_url() {
        return red_packet_bg_selected_url;
    }

    public void setRed_packet_bg_selected_url(String red_packet_bg_selected_url) {
        this.red_packet_bg_selected_url = red_packet_bg_selected_url;
    }

    public String getRed_packet_icon_url() {
        return red_packet_icon_url;
    }

    public void setRed_packet_icon_url(String red_packet_icon_url) {
        this.red_packet_icon_url = red_packet_icon_url;
    }

    public String getRed_packet_trademark() {
        return red_packet_trademark;
    }

    public void setRed_packet_trademark(String red_packet_trademark) {
        this.red_packet_trademark = red_packet_trademark;
    }
}
