/*
 * Plain mutable holder for a transfer's type, URL, local path, progress, total size and state,
 * with no validation and no derived values.
 */
package com.welbefen.kit;

public class TransferInfo {
    private String type;
    private String url;
    private String path;
    /**
     * Nothing links progress to totalSize; callers decide their units and keep them consistent.
     */
    private int progress;
    private int totalSize;
    /**
     * The meaning of state values is left to the code that sets it.
     */
    private int state;
    
    public void setType(String type) {
        this.type = type;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public void setState(int state){
        this.state=state;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getType() {
        return type;
    }

    public int getState(){
        return state;
    }
    public int getTotalSize() {
        return totalSize;
    }

    public int getProgress() {
        return progress;
    }

    public String getUrl() {
        return url;
    }
    
    public String getPath(){
        return path;
    }
}
