package com.welbefen.kit.api.bean;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * A successful response. The raw form is the response as JSON text (a plain string result is kept
 * as it is).
 */
public class MXResponse implements Serializable {

    private static final long serialVersionUID = -2301893462035577316L;

    private Object data;

    public MXResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public String getRaw() {
        if (data == null) {
            return null;
        }
        if (data instanceof String) {
            return (String) data;
        }
        return JSON.toJSONString(data);
    }
}
