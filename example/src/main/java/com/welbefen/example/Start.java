package com.welbefen.example;

import com.welbefen.kit.server.StandInServer;
import com.welbefen.kit.server.Store;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the backend stand-in on 127.0.0.1 (free ports), then the example host under
 * Robolectric against it.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Store.load());
        int port = server.start(0);
        System.setProperty("kit.server", "http://127.0.0.1:" + port);
        System.out.println("stand-in server on " + System.getProperty("kit.server"));
        Result result = JUnitCore.runClasses(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
