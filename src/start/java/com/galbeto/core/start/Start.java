/*
 * Entry point that starts the local BackendServer with the JVM's trust store settings and logs
 * each request it receives. It then runs StartSession through JUnit and prints every failure
 * trace. Finally it stops the server and exits with 0 on success and 1 otherwise. StartSession
 * reaches the same server through the static sBackend field.
 */
package com.galbeto.core.start;

import com.galbeto.backend.BackendServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import javax.net.ssl.SSLContext;

/**
 * The app's start on this machine (README): starts the backend stand-in on its settings' ports,
 * then runs {@link StartSession} under Robolectric, which plays the Android host and the web page.
 */
public class Start {
    public static BackendServer sBackend;

    public static void main(String[] args) throws Exception {
        // The server's TLS must be set up before Robolectric puts its security provider first.
        SSLContext.getDefault().createSSLEngine();
        // The trust store path and password come from system properties and are null when those
        // are not set.
        sBackend = new BackendServer(System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
        sBackend.setRequestListener(request -> System.out.println("backend <- :" + request.port + " " + request));
        sBackend.start();
        Result result = new JUnitCore().run(StartSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        sBackend.stop();
        // OkHttp's and the statistics timer's threads are not daemons.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
