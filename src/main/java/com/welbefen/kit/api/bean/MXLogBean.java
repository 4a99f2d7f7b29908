package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * An extra log the host asks for: the directory and logger name of its files, the logback
 * pattern of its lines (content), and whether the lines go to logcat too.
 */
public class MXLogBean implements Serializable {
    private static final long serialVersionUID = 5191788320064358519L;
    private String dir;
    private String name;
    private String content;
    private boolean needLog;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isNeedLog() {
        return needLog;
    }

    public void setNeedLog(boolean needLog) {
        this.needLog = needLog;
    }
}
