/*
 * Command-line entry point that parses options into fields with args4j. It then optionally forks
 * into a daemon, applies JENKINS_HOME, output redirection and the log level, and starts a
 * GraveDigger through its contextInitialized hook. Forking comes first so that the redirection and
 * log settings take effect in the process that keeps running. After run returns, the GraveDigger
 * timer thread keeps the JVM alive.
 */
package com.cloudbees.jenkins.ha.monitor;

import com.sun.akuma.Daemon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;

import org.apache.commons.io.IOUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 *
 * Monitors a cluster and execute scripts on fail over
 */
public class Main {
    /**
     * Both script strings are tokenized by GraveDigger.run, so they may carry arguments after the
     * program.
     */
    @Option(name="-host-promotion", usage="Script to execute when this host is chosen as the primary", metaVar="FILE")
    String promotionScript;

    @Option(name="-host-demotion", usage="Script to execute when this host is no longer chosen as the primary", metaVar="FILE")
    String demotionScript;

    @Option(name="-home", usage="Location of the JENKINS_HOME directory. By default, the usual look-up is performed.", metaVar="JENKINS_HOME")
    String home;

    @Option(name="-log", usage="Redirect stdout/stderr to the specified file", metaVar="FILE")
    File log;

    /**
     * Parsed with Level.parse, so names such as FINE or numeric values work; an invalid value
     * throws IllegalArgumentException out of run.
     */
    @Option(name="-level", usage="java.util.logging.Level to set", metaVar="LEVEL")
    String level;

    private static final Logger HA_LOGGER = Logger.getLogger("com.cloudbees.jenkins.ha");


    @Option(name="-daemon",usage="Fork into a background daemon")
    boolean daemon;

    @Option(name="-pidfile",usage="file to record the pid of the daemon", metaVar="FILE")
    File pidfile;


    public static void main(String[] args) throws Exception {
        Main main = new Main();
        CmdLineParser p = new CmdLineParser(main);
        try {
            // A CmdLineException prints the message and usage and returns without starting
            // anything.
            p.parseArgument(args);
            main.run();
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            System.err.println("Usage: java -jar jenkins-ha-monitor.jar ...options...");
            p.printUsage(System.err);
        }
    }

    private void run() throws Exception {
        if (daemon) {
            Daemon d = new Daemon() {
                public void init() throws Exception {
                    // Passes the pid file path, or null when -pidfile is absent.
                    init(pidfile!=null ? pidfile.getAbsolutePath() : null);
                }
            };
            // Printed only by the parent before forking; the daemonized child skips it.
            if (!d.isDaemonized()) {
                System.out.println("Forking into background");
                if (log==null)
                    System.out.println("Use -log to redirect the output to a file");
            }
            // Forks when not yet daemonized, and the parent then exits; in the daemon child it
            // runs init, so only the child continues past this line.
            d.all(true);
        }
        if (home!=null)
            System.setProperty("JENKINS_HOME",home);
        if (log!=null) {
            // Opened in append mode. Both streams share one PrintStream, which also receives
            // script output copied to System.out.
            PrintStream fos = new PrintStream(new FileOutputStream(log, true));
            System.setErr(fos);
            System.setOut(fos);
        }
        if (level!=null) {
            HA_LOGGER.setLevel(Level.parse(level));
            // Handlers filter by their own level, so the root handlers are changed too; otherwise
            // finer records from the HA logger would still be dropped.
            for (Handler h : Logger.getLogger("").getHandlers()) {
                h.setLevel(Level.parse(level));
                System.err.println("Set log level to "+level);
            }
        }
        new GraveDigger(promotionScript,demotionScript).contextInitialized(new ServletContextEvent(new NoopServletContext()));
        // Called after the monitor has started; failures are ignored.
        avoidLinuxOOMKiller();
    }

    /**
     * Tries to protect the process from being killed by Linux OOM killer
     */
    private void avoidLinuxOOMKiller() {
        File oom = new File("/proc/self/oom_adj");
        // The file exists only on Linux kernels that offer this interface; elsewhere nothing
        // happens.
        if (oom.exists()) {
            FileOutputStream fos=null;
            try {
                fos = new FileOutputStream(oom);
                // -17 is the legacy oom_adj value that exempts the process from the OOM killer;
                // writing it can fail without privileges, and that is ignored.
                fos.write("-17\n".getBytes());
            } catch (IOException e) {
                return; // this didn't work
            } finally {
                IOUtils.closeQuietly(fos);
            }
        }
    }
}
