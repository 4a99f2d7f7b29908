/*
 * Starts the server on the stored data and publishes its HTTP and push addresses as the kit.server
 * and kit.push properties. It then runs HostRun through JUnit, prints each failure trace, stops
 * the server and exits with 0 on success or 1 otherwise.
 */
package com.welbefen.example;

import com.welbefen.kit.server.StandInServer;
import com.welbefen.kit.server.Store;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the backend stand-in on fixed ports of 127.0.0.1 (HTTP 8080, push 8883), then
 * the example host under Robolectric against it.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Store.load());
        // The properties must be set before runClasses, because HostApplication reads them when
        // Robolectric creates it. The values returned by start and startPush are the ones used in
        // the addresses.
        System.setProperty("kit.server", "http://127.0.0.1:" + server.start(8080));
        System.setProperty("kit.push", "ssl://127.0.0.1:" + server.startPush(8883));
        System.out.println("stand-in server on " + System.getProperty("kit.server") + ", push on "
                + System.getProperty("kit.push"));
        Result result = JUnitCore.runClasses(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
