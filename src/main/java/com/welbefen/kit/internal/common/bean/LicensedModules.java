/*
 * Serializable set of module switches: im, work_circle, mxpp, appstore and mail, plus a nested
 * AppsBean holding app_video_chat. Every flag is false until its setter is called. The fields have
 * no logic beyond their is-getters and setters.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;

public class LicensedModules implements Serializable {

    private boolean im;
    private boolean work_circle;
    private boolean mxpp;
    private boolean appstore;
    private boolean mail;
    private AppsBean apps;


    public boolean isIm() {
        return im;
    }

    public void setIm(boolean im) {
        this.im = im;
    }

    public boolean isWork_circle() {
        return work_circle;
    }

    public void setWork_circle(boolean work_circle) {
        this.work_circle = work_circle;
    }

    public boolean isMxpp() {
        return mxpp;
    }

    public void setMxpp(boolean mxpp) {
        this.mxpp = mxpp;
    }

    public boolean isAppstore() {
        return appstore;
    }

    public void setAppstore(boolean appstore) {
        this.appstore = appstore;
    }

    public boolean isMail() {
        return mail;
    }

    public void setMail(boolean mail) {
        this.mail = mail;
    }

    public AppsBean getApps() {
        return apps;
    }

    public void setApps(AppsBean apps) {
        this.apps = apps;
    }

    /**
     * Static, so it can be created without an outer instance; apps is null until setApps is
     * called, so callers need a null check before isApp_video_chat.
     */
    public static class AppsBean {

        private boolean app_video_chat;

        public boolean isApp_video_chat() {
            return app_video_chat;
        }

        public void setApp_video_chat(boolean app_video_chat) {
            this.app_video_chat = app_video_chat;
        }
    }
}
