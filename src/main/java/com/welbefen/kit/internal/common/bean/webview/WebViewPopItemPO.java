/*
 * Three public string fields, set and read directly, without accessors.
 */
package com.welbefen.kit.internal.common.bean.webview;

public class WebViewPopItemPO {
    public String key;
    public String icon;
    public String title;

}
