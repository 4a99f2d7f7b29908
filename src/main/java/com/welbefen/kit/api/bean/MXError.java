package com.welbefen.kit.api.bean;

import java.io.Serializable;

/**
 * Error handed to failure callbacks. errors holds the HTTP status (or -1 when no request could be
 * made), message the text from the body's {"errors":{"message":...}} or a local string.
 */
public class MXError implements Serializable {

    private static final long serialVersionUID = 4615392765382460821L;

    private int errors;

    private String message;

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The same error seen as a network response: status code, status text and data are the code
     * and message held here.
     */
    public NetworkResponse getNetworkResponse() {
        NetworkResponse response = new NetworkResponse();
        response.statusCode = errors;
        response.statusText = message;
        response.data = message;
        return response;
    }

    @Override
    public String toString() {
        return "MXError{errors=" + errors + ", message=" + message + "}";
    }

    public static class NetworkResponse implements Serializable {
        private static final long serialVersionUID = 1L;
        public int statusCode;
        public String statusText;
        public String data;
    }
}
