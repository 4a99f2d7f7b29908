/*
 * Keeps one process-wide instance that stores three optional callbacks, for share link clicks,
 * conversation graph clicks and scan results. Host code registers them through the setters and
 * other kit code reads them back through the getters; each slot starts as null.
 */
package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.im.ConversationGraph;

public class MXDataPlugin {
    private static MXDataPlugin instance = null;
    /**
     * Each slot holds one listener: a new set call replaces the previous one, and passing null
     * clears it.
     */
    private MXShareLinkListener linkListener;
    private MXGraphClickListener graphListener;
    private MXScanListener scanListener;

    private MXDataPlugin() {
    }

    /**
     * Created lazily on the first call; every later call returns that same object.
     */
    public static MXDataPlugin getInstance() {
        if (instance == null) {
            instance = new MXDataPlugin();
        }
        return instance;
    }

    public void setMXShareLinkListener(MXShareLinkListener listener) {
        this.linkListener = listener;
    }

    public MXShareLinkListener getMXShareLinkListener() {
        return linkListener;
    }

    public MXScanListener getMXScanListener() {
        return scanListener;
    }

    public void setMXScanListener(MXScanListener listener) {
        this.scanListener = listener;
    }

    public MXGraphClickListener getGraphListener() {
        return graphListener;
    }

    public void setGraphListener(MXGraphClickListener graphListener) {
        this.graphListener = graphListener;
    }

    public interface MXShareLinkListener {
        public boolean onLinkClicked(Context ctx, ShareLink link);
    }

    public interface MXGraphClickListener {
        public boolean onGraphClicked(Context ctx, ConversationGraph graph);
    }

    public interface MXScanListener {
        public boolean onScanSuccessed(Context ctx, String url);
    }

}
