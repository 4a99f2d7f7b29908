package com.welbefen.kit;

import android.content.Context;
import android.net.Uri;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;

/**
 * URL helpers: appending query parameters, finding the link in shared text, resource URIs, and
 * telling whether a parameter value must be quoted to read as JSON.
 */
public class UrlBuilder {

    /**
     * Appends "name=value" to the URL with '?' or '&', as the URL needs. With encode set, the
     * value (the part after '=') is URL-encoded first.
     */
    public static String appendQuery(String url, String query, boolean encode) {
        if (url == null) {
            return null;
        }
        if (query == null || query.length() == 0) {
            return url;
        }
        if (encode) {
            int index = query.indexOf('=');
            if (index >= 0) {
                try {
                    query = query.substring(0, index + 1) + URLEncoder.encode(query.substring(index + 1), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        String separator = url.indexOf('?') >= 0 ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        return url + separator + query;
    }

    public static String buildUrl(String url, String query, boolean encode) {
        return appendQuery(url, query, encode);
    }

    /**
     * The first web address in the text, or "" when it holds none.
     */
    public static String buildUrl(String text) {
        if (text == null) {
            return "";
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public static String buildShareUrl(String text) {
        return buildUrl(text);
    }

    /**
     * android.resource URI of a resource of this package.
     */
    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Whether the text must be put in quotes to read as a JSON value: true unless it already is a
     * JSON string, array, object, number, true, false or null.
     */
    public static boolean needsQuoting(String text) {
        if (text == null) {
            return true;
        }
        String trimmed = text.trim();
        if (trimmed.length() == 0) {
            return true;
        }
        char first = trimmed.charAt(0);
        if (first == '"' || first == '[' || first == '{') {
            return false;
        }
        if ("true".equals(trimmed) || "false".equals(trimmed) || "null".equals(trimmed)) {
            return false;
        }
        return !trimmed.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
    }
}
