/*
 * Joins the HA cluster as a member that never serves. Its promote and doDemote are empty, and
 * reactToPrimarySwitch only records the new primary in a volatile field. After a five-second
 * delay, a timer thread checks that field every second. When the primary has changed, it compares
 * whether the old and new primaries are on this host. It runs the promotion script when hosting
 * starts and the demotion script when it ends. Each script is split into arguments and run as a
 * child process, and its merged output is copied to standard output.
 */
package com.cloudbees.jenkins.ha.monitor;

import com.cloudbees.jenkins.ha.AbstractJenkinsSingleton;
import com.cloudbees.jenkins.ha.JenkinsClusterMemberIdentity;
import com.cloudbees.jenkins.ha.singleton.Identity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.mortbay.util.QuotedStringTokenizer;

/**
 * Cluster member that never becomes the primary itself, but watches primary switches
 * and runs the host promotion/demotion scripts when the primary moves onto or off this host.
 */
public class GraveDigger extends AbstractJenkinsSingleton {

    /**
     * Written by the cluster callback and read by the timer thread; volatile so each tick sees the
     * latest switch.
     */
    private volatile JenkinsClusterMemberIdentity primary;

    /**
     * A non-daemon Timer, so its thread keeps the JVM running after start-up code returns.
     */
    private final Timer timer = new Timer();

    private String promotionScript;

    private String demotionScript;

    public GraveDigger(String promotionScript , String demotionScript) throws IOException {
        // getLocalHost can throw UnknownHostException, an IOException, which then leaves the
        // constructor.
        super(new JenkinsClusterMemberIdentity(Integer.MIN_VALUE, 0, "Jenkins HA monitoring tool "+loadVersion()+" from "+ InetAddress.getLocalHost().getHostName()));
        this.promotionScript = promotionScript;
        this.demotionScript = demotionScript;
        timer.scheduleAtFixedRate(new TimerTask() {
            JenkinsClusterMemberIdentity lastPrimary;
            // Starts null so the first switch runs whichever script fits: with a first primary on
            // this host, null!=TRUE and onTheSameHost give promoteHost, while null!=FALSE but
            // !onTheSameHost is false, so there is no demoteHost.
            Boolean lastPrimaryWasOnTheSameHost;

            public synchronized void run() {
                JenkinsClusterMemberIdentity p = primary;
                // Reference comparison on the value seen at this tick, so several switches between
                // two ticks are handled as one.
                if (p==lastPrimary)     return; // wait for the switch

                // A null primary counts as not on this host, which leads to demotion if the host
                // was last hosting or unknown.
                boolean onTheSameHost = p!=null && p.isOnTheSameHost();
                LOGGER.log(Level.INFO, "Processing the fail over from {0} to {1}",new Object[]{lastPrimary,primary});
                LOGGER.log(Level.FINE, "lastPrimaryWasOnTheSameHost={0} onTheSameHost={1}", new Object[]{lastPrimaryWasOnTheSameHost, onTheSameHost});
                // false to true promotes, true to false demotes below, and true to true or false
                // to false runs nothing.
                if (lastPrimaryWasOnTheSameHost!=Boolean.TRUE && onTheSameHost)
                    promoteHost();
                if (lastPrimaryWasOnTheSameHost!=Boolean.FALSE && !onTheSameHost)
                    demoteHost();

                // Updated only after the scripts finish, because run blocks until the child exits.
                lastPrimary = p;
                lastPrimaryWasOnTheSameHost = onTheSameHost;
            }
        }, 5000/*initial delay*/,1000/*then check every second*/);
    }

    @Override
    protected void reactToPrimarySwitch(Identity o, Identity n) {
        super.reactToPrimarySwitch(o, n);
        // The cast requires every identity reported here to be a JenkinsClusterMemberIdentity.
        primary = (JenkinsClusterMemberIdentity)n;
    }

    protected void promote() throws Exception {
    }

    protected void doDemote() {
    }

    protected void promoteHost() {
        LOGGER.warning("This host is now hosting the primary node");
        run(promotionScript);
    }

    protected void demoteHost() {
        LOGGER.warning("This host is no longer hosting the primary node");
        run(demotionScript);
    }

    /**
     * A null script means none was configured. Errors are logged rather than thrown, so the timer
     * thread keeps running.
     */
    protected void run(String script) {
        if (script==null)   return;
        try {
            LOGGER.info("Executing "+script);
            // Splits on whitespace but keeps quoted sections together; the first token is the
            // program, and no shell is involved.
            QuotedStringTokenizer tokens = new QuotedStringTokenizer(script);
            List<String> cmds = new ArrayList<String>();
            while (tokens.hasMoreTokens())
                cmds.add(tokens.nextToken());

            ProcessBuilder builder = new ProcessBuilder(cmds);
            builder.redirectErrorStream(true);
            Process p = builder.start();
            // Closing stdin gives the child end-of-input at once. With stderr merged, copying
            // stdout drains all output, and the copy blocks until the child closes it, before
            // waitFor.
            p.getOutputStream().close();
            IOUtils.copy(p.getInputStream(),System.out);
            p.getErrorStream().close();
            p.getInputStream().close();
            int exitCode = p.waitFor();
            LOGGER.info("Executed "+script+": exit code="+exitCode);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING,"Failed to execute the script",e);
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING,"Failed to execute the script",e);
        }
    }

    /**
     * Reads the version from the Maven metadata in the jar; a missing file or key yields a
     * bracketed placeholder instead of an error.
     */
    private static String loadVersion() throws IOException {
        InputStream is = GraveDigger.class.getClassLoader().getResourceAsStream("META-INF/maven/com.cloudbees.jenkins.ha/jenkins-ha/pom.properties");
        if (is!=null) {
            try {
                Properties p = new Properties();
                p.load(is);
                String v = p.getProperty("version");
                if (v==null)
                    return "<missing version in pom.properties>";
                return v;
            } finally {
                is.close();
            }
        } else {
            return "<missing pom.properties in "+ GraveDigger.class.getProtectionDomain().getCodeSource().getLocation()+">";
        }
    }

    private static final Logger LOGGER = Logger.getLogger(GraveDigger.class.getName());
}
