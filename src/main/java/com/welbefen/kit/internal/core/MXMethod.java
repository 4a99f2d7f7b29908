/*
 * Four HTTP verbs; getMethod returns the upper-case name each constant was built with.
 */
package com.welbefen.kit.internal.core;

/**
 * HTTP method of an ApiRequest.
 */
public enum MXMethod {
    GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");

    private String method;

    MXMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
