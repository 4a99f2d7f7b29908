package com.welbefen.kit.api.internal;

import com.welbefen.kit.api.callback.MXApiCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the host's callbacks while a kit screen works for it: only the key travels in the
 * intents, and the screen that has the result takes the callback back with popCallback.
 */
public class MXCallbackHost {

    private static MXCallbackHost instance;

    private final Map<String, MXApiCallback> callbacks = new HashMap<String, MXApiCallback>();

    public static synchronized MXCallbackHost getInstance() {
        if (instance == null) {
            instance = new MXCallbackHost();
        }
        return instance;
    }

    /**
     * Stores the callback and gives its key; a null callback is not stored and gives null.
     */
    public synchronized String putCallback(MXApiCallback callback) {
        if (callback == null) {
            return null;
        }
        String key = UUID.randomUUID().toString();
        callbacks.put(key, callback);
        return key;
    }

    /**
     * Hands the callback back and forgets it; an unknown or null key gives null.
     */
    public synchronized MXApiCallback popCallback(String key) {
        if (key == null) {
            return null;
        }
        return callbacks.remove(key);
    }
}
