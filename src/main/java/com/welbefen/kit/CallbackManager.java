/*
 * Keeps ForwardCallBack objects in one lazily created map under generated string keys. A caller
 * registers a callback, passes the returned key on, and later takes the callback back out by that
 * key. Removal deletes the entry, so a key gives back its callback only once.
 */
package com.welbefen.kit;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CallbackManager {
    private static CallbackManager instance = null;

    private CallbackManager() {
    }

    public static CallbackManager getInstance() {

        if (instance == null) {
            instance = new CallbackManager();
            // init runs right after creation, so the map exists before the first add or remove.
            instance.init();
        }
        return instance;
    }

    private Map<String, ForwardCallBack> mCallbacks = null;

    private void init() {
        if (mCallbacks != null) {
            mCallbacks.clear();
            mCallbacks = null;
        }
        mCallbacks = new HashMap<>();
    }

    /**
     * 保存回调接口
     */
    public String addCallback(ForwardCallBack cb) {
        if (mCallbacks == null || cb == null) {
            return null;
        }
        String key = generateCallbackKey();
        mCallbacks.put(key, cb);
        return key;
    }

    /**
     * 根据回调的唯一key获取回调接口
     */
    public ForwardCallBack removeCallback(String key) {
        if (mCallbacks == null) {
            return null;
        } else {
            return mCallbacks.remove(key);
        }
    }

    /**
     * 生成最终的回调key
     */
    private String generateCallbackKey() {
        // The key is a random number below 999999 followed by the current time in milliseconds,
        // e.g. 42 and 1000 give "421000".
        String key = String.valueOf(new Random().nextInt(999999));
        key += System.currentTimeMillis();
        return key;
    }

}
