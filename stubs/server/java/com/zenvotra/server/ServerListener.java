// Stand-in for the app's backend server: starts it once per test JVM (registered as a JUnit RunListener
// by the pom's surefire configuration), or alone through main.
package com.zenvotra.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class ServerListener extends RunListener {

    private static Process server;

    /**
     * Runs main in a JVM of its own: Robolectric installs its TLS provider for the whole test JVM,
     * and the JDK's HTTPS server fails its handshakes under that provider. The server ends when
     * this JVM does (its standard input closes). Later calls do nothing.
     */
    @Override
    public synchronized void testRunStarted(Description description) throws Exception {
        if (server != null) return;
        String port = System.getProperty("server.port", "18443");
        File log = new File(System.getProperty("server.dir", "target/server"), "server.log");
        log.getParentFile().mkdirs();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dserver.port=" + port,
                "-Dserver.dir=" + System.getProperty("server.dir", "target/server"),
                // test runs end the free turbo trial after 3 s, so its banners can be seen in turn
                "-Dserver.trialSeconds=" + System.getProperty("server.trialSeconds", "3"), ServerListener.class.getName())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port))) {
                return;
            } catch (IOException notYet) {
                if (!server.isAlive() || System.currentTimeMillis() > end) throw new IllegalStateException("server stand-in did not start", notYet);
            }
        }
    }

    /**
     * Starts the server on System property server.port (18443) with its working folder server.dir
     * and the key store server.p12 beside that folder, until standard input closes.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(System.getProperty("server.dir", "target/server")).getAbsoluteFile();
        new Server(Integer.parseInt(System.getProperty("server.port", "18443")), dir, new File(dir.getParentFile(), "server.p12")).start();
        System.out.println("Backend stand-in on https://localhost:" + System.getProperty("server.port", "18443") + "/");
        while (System.in.read() != -1) ;
        System.exit(0);
    }
}
