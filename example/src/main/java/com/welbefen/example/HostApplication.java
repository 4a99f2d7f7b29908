package com.welbefen.example;

import android.app.Application;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXKitConfiguration;

/**
 * The example host's Application: configures and starts the kit, then prepares its resources.
 * The server and push addresses come from the system properties kit.server and kit.push.
 */
public class HostApplication extends Application {

    /** Set once prepareResource has completed; the tab container waits for it before logging in. */
    public static volatile boolean prepared;

    @Override
    public void onCreate() {
        super.onCreate();
        MXKitConfiguration config = new MXKitConfiguration.Builder(this)
                .hostOptions(System.getProperty("kit.server", "http://127.0.0.1:8080"),
                        System.getProperty("kit.push", "ssl://127.0.0.1:8883"))
                .build();
        MXKit.getInstance().init(this, config);
        MXKit.getInstance().prepareResource(this, true, new MXKit.MXKitPrepareResourceListener() {
            @Override
            public void onComplete() {
                prepared = true;
            }

            @Override
            public void onProcessing(String message) {
            }

            @Override
            public void onFail() {
                System.out.println("prepareResource failed");
            }
        });
    }
}
