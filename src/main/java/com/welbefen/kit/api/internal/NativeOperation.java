/*
 * Parses a command URL of the form operation?query$$h5 into the fields that NativeOperationInvoker
 * reads. construct splits off the h5 tail and the operation, then decodes and routes each query
 * item. An "args" item or a bare item fills param, "callbackIndex" fills the callback index and
 * "conversation_id" goes to extParamMap. Every other key/value pair goes to urlParamMap, and a
 * value that parses as a JSON object is also flattened into further items. Decode and parse
 * failures are printed and only that item is skipped.
 */
package com.welbefen.kit.api.internal;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NativeOperation {
    private String operation;

    private JSONArray param;

    private String callbackIndex;

    private Map<String, String> extParamMap = new HashMap<String, String>();

    private Map<String, String> urlParamMap = new HashMap<String, String>();

    private String h5Parameters;

    private boolean isFromJs;

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public JSONArray getParam() {
        return param;
    }

    public void setParam(JSONArray param) {
        this.param = param;
    }

    public String getCallbackIndex() {
        return callbackIndex;
    }

    public void setCallbackIndex(String callbackIndex) {
        this.callbackIndex = callbackIndex;
    }

    public Map<String, String> getExtParamMap() {
        return extParamMap;
    }

    public void setExtParamMap(Map<String, String> extParamMap) {
        this.extParamMap = extParamMap;
    }

    /**
     * Joins extParamMap as key=value pairs separated by '&', with values not encoded, in HashMap
     * iteration order; an empty map gives "". For example, {conversation_id=7} gives
     * "conversation_id=7".
     */
    public String getExtParamForUrl() {
        String retVal = "";
        if (!this.extParamMap.isEmpty()) {
            StringBuilder url = new StringBuilder();
            for (Map.Entry<String, String> entry : this.extParamMap.entrySet()) {
                url.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            retVal = url.toString();

            // A non-empty map always leaves one trailing '&', which is cut off here.
            if (retVal.indexOf("&") != -1) {
                retVal = retVal.substring(0, retVal.length() - 1); // 去掉最后的“&”
            }
        }

        return retVal;
    }

    public Map<String, String> getUrlParamMap() {
        return urlParamMap;
    }

    public void setUrlParamMap(Map<String, String> urlParamMap) {
        this.urlParamMap = urlParamMap;
    }

    public String getH5Parameters() {
        return h5Parameters;
    }

    public boolean isFromJs() {
        return isFromJs;
    }

    public void setFromJs(boolean isFromJs) {
        this.isFromJs = isFromJs;
    }

    public void construct(String url) {
        if (TextUtils.isEmpty(url))
            return;
        if (url.contains("$$")) {
            // The -1 limit keeps a trailing empty piece, so "op$$" gives h5Parameters ""; any text
            // after a second "$$" is dropped.
            String[] aryUrlAndParam = url.split("\\$\\$", -1);
            this.h5Parameters = aryUrlAndParam[1];
            url = aryUrlAndParam[0];
        }
        // With no '?', only the operation is set; with more than one '?', the array has more than
        // two parts and the whole query is ignored.
        String[] array = url.split("\\?");

        operation = array[0];

        if (array.length == 2)
            url = array[1];
        else
            url = null;

        if (url == null)
            return;
        if ("".equals(url)) {
            return;
        }

        String[] paramArray = url.split("&");
        handleParmaArray(paramArray);

    }

    private void handleParmaArray(String[] array) {
        for (String arg : array) {
            // Items are split on every '='. "k=v" is a pair, while a bare "k" or "k=" (split drops
            // the trailing empty) takes the single-value path; an item like "a=b=c" matches
            // neither branch and is ignored.
            String[] value = arg.split("=");
            if (value.length == 1) {
                if (value[0] == null || "".equals(value[0]))
                    continue;
                try {

                    // A bare item is decoded and tried as a JSON object first; if that parse fails
                    // or gives null, it becomes the sole element of param.
                    String content = URLDecoder.decode(value[0], "UTF-8");
                    JSONObject json = null;
                    try {
                        json = JSON.parseObject(content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (json != null)
                        handleJsonParameters(json);
                    else
                        handleSingleParameter(content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (value.length == 2) {
                handleKVParameter(value[0], value[1]);
            } 
        }
    }

    private void handleJsonParameters(JSONObject json) {
        Iterator<Map.Entry<String, Object>> it = json.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            // Null values reach handleKVParameter as null and are dropped there.
            handleKVParameter(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
        }
    }

    private void handleSingleParameter(String content) throws UnsupportedEncodingException {
        String quote = "";
        if (UrlBuilder.needsQuoting(content))             quote = "\"";
        // Wraps one value into an array, for example 42 becomes [42] when needsQuoting is false;
        // this replaces any earlier param.
        param = JSONArray.parseArray("[" + quote + content + quote + "]");
    }

    private void handleKVParameter(String key, String value) {
        // Pairs with a null or empty key or value are ignored.
        if (key == null || "".equals(key))
            return;

        if (value == null || "".equals(value))
            return;

        if ("args".equals(key)) {
            try {
                String quote = "";
                if (UrlBuilder.needsQuoting(URLDecoder.decode(value, "UTF-8")))                     quote = "\"";
                // The decoded args text is parsed as a whole JSON array, for example "%5B1%2C2%5D"
                // decodes to [1,2] when needsQuoting is false; a later args replaces an earlier
                // one.
                param = JSONArray.parseArray(quote + URLDecoder.decode(value, "UTF-8") + quote);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("callbackIndex".equals(key)) {
            try {
                callbackIndex = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if ("conversation_id".equals(key)) {
            try {
                // Only conversation_id feeds extParamMap, and so getExtParamForUrl.
                extParamMap.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject subObject = null;
                try {
                    // The raw, still-encoded value is tried as a JSON object, and its entries are
                    // handled as items, so a nested args or callbackIndex entry also sets those
                    // fields; the key itself is then stored with its decoded value.
                    subObject = JSON.parseObject(value);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (subObject != null)
                    handleJsonParameters(subObject);

                urlParamMap.put(key, URLDecoder.decode(value, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
