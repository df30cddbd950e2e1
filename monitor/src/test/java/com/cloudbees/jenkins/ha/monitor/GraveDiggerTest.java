/*
 * Checks that GraveDigger runs its promotion command when the primary moves onto this host, and
 * its demotion command when it moves off. A move between two members on the same host must run
 * neither. Two members share one temporary JENKINS_HOME in this JVM, and the test reads the log
 * file that both commands append to.
 */
package com.cloudbees.jenkins.ha.monitor;

import static org.junit.Assert.*;

import com.cloudbees.jenkins.ha.AbstractJenkinsSingleton;
import com.cloudbees.jenkins.ha.JenkinsClusterMemberIdentity;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.ServletContextEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GraveDiggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void hostScriptsRunWhenThePrimaryMovesOntoOrOffThisHost() throws Exception {
        // A system property is read before any other source of the home, so GraveDigger and every
        // member here share this folder.
        System.setProperty("JENKINS_HOME", tmp.newFolder().getPath());
        File log = tmp.newFile();
        // arguments are split at tabs
        new GraveDigger("sh\t-c\techo promoted >> " + log, "sh\t-c\techo demoted >> " + log)
                .contextInitialized(new ServletContextEvent(new NoopServletContext()));
        AbstractJenkinsSingleton first = member(), second;
        // Two seconds let the first member claim the role before the second joins, so the first is
        // the primary.
        Thread.sleep(2000);
        second = member();
        await(log, "promoted\n");

        // The first member withdraws its claim. On its next beat the second member sees no holder
        // and claims, but both run on this host, so the log must still hold one line.
        first.contextDestroyed(null);
        Thread.sleep(5000);
        assertEquals("a move on this host runs no script", "promoted\n", new String(Files.readAllBytes(log.toPath())));

        // With no member left to claim, the primary is eventually seen as gone, which must append
        // the demotion line.
        second.contextDestroyed(null);
        await(log, "promoted\ndemoted\n");
    }

    private static AbstractJenkinsSingleton member() throws Exception {
        // preferred=false gives priority 0, so both members are eligible; their promote and demote
        // do nothing.
        AbstractJenkinsSingleton m = new AbstractJenkinsSingleton(new JenkinsClusterMemberIdentity(false, "member")) {
            protected void promote() { }
            protected void doDemote() { }
        };
        m.contextInitialized(new ServletContextEvent(new NoopServletContext()));
        return m;
    }

    private static void await(File log, String expected) throws Exception {
        // Polls up to 200 times 100 ms, about 20 seconds, before the final check.
        for (int i = 0; i < 200 && !expected.equals(new String(Files.readAllBytes(log.toPath()))); i++)
            Thread.sleep(100);
        assertEquals(expected, new String(Files.readAllBytes(log.toPath())));
    }
}
