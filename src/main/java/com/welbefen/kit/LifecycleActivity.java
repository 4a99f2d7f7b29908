/*
 * Base activity that lets other objects observe its create, start, stop and destroy steps. Each
 * override first calls the superclass and then notifies every registered listener in registration
 * order. LifecycleListenerAdapter provides empty defaults, so an observer overrides only the
 * callbacks it needs.
 */
package com.welbefen.kit;

import android.os.Bundle;

import com.welbefen.kit.internal.BaseActivity;

import java.util.ArrayList;

public abstract class LifecycleActivity extends BaseActivity {

    public interface LifecycleListener {
        void onCreated(LifecycleActivity activity);
        void onStarted(LifecycleActivity activity);
        void onStopped(LifecycleActivity activity);
        void onDestroyed(LifecycleActivity activity);
    }

    public static class LifecycleListenerAdapter implements LifecycleListener {
        @Override public void onCreated(LifecycleActivity activity) { }
        @Override public void onStarted(LifecycleActivity activity) { }
        @Override public void onStopped(LifecycleActivity activity) { }
        @Override public void onDestroyed(LifecycleActivity activity) { }
    }

    private final ArrayList<LifecycleListener> lifecycleListeners;

    protected LifecycleActivity() {
        lifecycleListeners = new ArrayList<LifecycleListener>();
    }

    public void addLifecycleListener(LifecycleListener listener) {
        // An equal listener already in the list is ignored, so each is notified once per event.
        if (lifecycleListeners.contains(listener)) return;
        lifecycleListeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A listener added after this point is never told about creation. Callbacks must not add
        // or remove listeners, because the for-each loop over the ArrayList would throw
        // ConcurrentModificationException.
        for (LifecycleListener lifecycleListener : lifecycleListeners) {
            lifecycleListener.onCreated(this);
        }
    }

    @Override protected void onDestroy() {
        // Listeners hear about destruction only after the superclass has finished its own
        // teardown.
        super.onDestroy();
        for (LifecycleListener lifecycleListener : lifecycleListeners) {
            lifecycleListener.onDestroyed(this);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        for (LifecycleListener lifecycleListener : lifecycleListeners) {
            lifecycleListener.onStarted(this);
        }
    }

    @Override protected void onStop() {
        super.onStop();
        for (LifecycleListener lifecycleListener : lifecycleListeners) {
            lifecycleListener.onStopped(this);
        }
    }
}
