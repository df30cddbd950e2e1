/*
 * Tests failover of the proxy web application in src/main/webapp. Each node runs it in Jetty, with
 * its JENKINS_HOME passed as an init parameter. In the first test, a node in a child JVM becomes
 * primary and relays to the echo war. A second node in this JVM answers 503 until the child is
 * suspended, and then takes over. The resumed child must exit under demote.action=EXIT. The second
 * test checks that a node with no jenkins.war logs a failure and keeps answering 503.
 */
package com.cloudbees.jenkins.ha;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyWarTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Runs one node of the proxy war in its own JVM: JENKINS_HOME and port. */
    public static void main(String[] args) throws Exception {
        // Lets the first test start a node in its own JVM; join blocks until that server stops.
        node(new File(args[0]), Integer.parseInt(args[1])).join();
    }

    static Server node(File home, int port) throws Exception {
        // Binds only to loopback; port 0 picks any free port.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        WebAppContext war = new WebAppContext("src/main/webapp", "/");
        // AbstractJenkinsSingleton.contextInitialized uses this parameter only when neither the
        // JENKINS_HOME system property nor the environment variable is set.
        war.setInitParameter("JENKINS_HOME", home.getPath());
        server.setHandler(war);
        server.start();
        return server;
    }

    @Test
    public void standbyTakesOverFromASuspendedPrimaryWhichIsDemoted() throws Exception {
        File home = tmp.getRoot();
        // The stubs module builds this war around EchoServlet, so a relayed request answers with a
        // line such as "jenkins.war: GET /job/a?b=c (0 bytes)".
        Files.copy(Paths.get("../stubs/target/jenkins.war"), home.toPath().resolve("jenkins.war"));
        // EXIT makes the demoted primary end its JVM, which waitFor below checks.
        Files.write(home.toPath().resolve("ha.properties"), "demote.action=EXIT\n".getBytes());
        int port;
        // Binding port 0 and closing the socket finds a free port for the child to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The child runs main above, with this JVM's java binary and class path.
        Process primary = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ProxyWarTest.class.getName(), home.getPath(), "" + port)
                .inheritIO().start();
        try {
            String url = "http://127.0.0.1:" + port;
            // Retries until the child listens and, as primary, relays to the war.
            assertEquals("jenkins.war: GET /job/a?b=c (0 bytes)\n", await(url + "/job/a?b=c", 200));
            assertEquals(200, get(url + "/ha/health-check").getResponseCode());

            Server standby = node(home, 0);
            String standbyUrl = "http://127.0.0.1:" + ((ServerConnector) standby.getConnectors()[0]).getLocalPort();
            // The standby answers 503 while the child keeps renewing its claim.
            assertEquals(503, get(standbyUrl + "/ha/health-check").getResponseCode());
            assertEquals(503, get(standbyUrl + "/job/a").getResponseCode());

            // SIGSTOP freezes the child's heartbeat, so its claim stops changing. After the
            // five-second timeout the standby claims the role, well within await's 30 seconds.
            signal("STOP", primary);
            assertEquals("jenkins.war: GET /job/a (0 bytes)\n", await(standbyUrl + "/job/a", 200));
            // On resuming, the child's next beat finds the claim held by the standby. Its primary
            // changes away from itself, so reactToPrimarySwitch demotes it.
            signal("CONT", primary);
            assertTrue("the demoted primary exits", primary.waitFor(20, TimeUnit.SECONDS));
            standby.stop();
        } finally {
            // Ends the child even when an assertion failed, so it cannot outlive the test.
            primary.destroyForcibly();
        }
    }

    @Test
    public void primaryWithoutAWarKeepsStandingBy() throws Exception {
        // Collects the messages of exceptions logged by AbstractJenkinsSingleton; a copy-on-write
        // list suits the heartbeat and reaction threads adding to it.
        List<String> failures = new CopyOnWriteArrayList<>();
        Logger.getLogger(AbstractJenkinsSingleton.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord r) {
                if (r.getThrown() != null) failures.add(r.getThrown().getMessage());
            }
            public void flush() { }
            public void close() { }
        });
        Server node = node(tmp.getRoot(), 0);
        String url = "http://127.0.0.1:" + ((ServerConnector) node.getConnectors()[0]).getLocalPort();
        // Waits up to 100 times 100 ms for the first logged failure.
        for (int i = 0; i < 100 && failures.isEmpty(); i++)
            Thread.sleep(100);
        // The temporary home holds no jenkins.war, so the first logged failure must name that
        // path.
        assertTrue(failures.toString(), failures.get(0).startsWith("No jenkins.war at " + new File(tmp.getRoot(), "jenkins.war")));
        assertEquals(503, get(url + "/ha/health-check").getResponseCode());
        node.stop();
    }

    private static HttpURLConnection get(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * Tries up to 300 times, 100 ms apart, about 30 seconds. Connection errors while the server is
     * not listening are swallowed, and any other status simply retries.
     */
    private static String await(String url, int status) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                HttpURLConnection c = get(url);
                if (c.getResponseCode() == status)
                    return new String(c.getInputStream().readAllBytes());
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError(url + " never answered " + status);
    }

    private static void signal(String signal, Process p) throws Exception {
        // Sends the signal through the kill command, so this test needs a Unix-like system.
        new ProcessBuilder("kill", "-" + signal, "" + p.pid()).inheritIO().start().waitFor();
    }
}
