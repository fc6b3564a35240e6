// Stand-in for the app's backend server: starts it once per test JVM (registered as a JUnit RunListener
// by the pom's surefire configuration, so it runs outside Robolectric's sandbox), or alone through main.
package com.zenvotra.server;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

    private static Server server;

    /**
     * Starts the server on System property server.port (18443) with its working folder server.dir
     * and the key store server.p12 beside that folder. Later calls do nothing. The threads are
     * started from a daemon thread, so all of them are daemons.
     */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        File dir = new File(System.getProperty("server.dir", "target/server")).getAbsoluteFile();
        server = new Server(Integer.parseInt(System.getProperty("server.port", "18443")), dir,
                new File(dir.getParentFile(), "server.p12"));
        Exception[] failure = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                server.start();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        if (failure[0] != null) throw failure[0];
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in on https://localhost:" + System.getProperty("server.port", "18443") + "/");
        Thread.currentThread().join();
    }
}
