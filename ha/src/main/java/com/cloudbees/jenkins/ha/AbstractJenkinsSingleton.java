package com.cloudbees.jenkins.ha;

import com.cloudbees.jenkins.ha.singleton.Identity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletResponse;

/**
 * A member of the cluster of processes that share one JENKINS_HOME, of which at most one live,
 * eligible member is the primary.
 *
 * <p>The primary's claim is the file JENKINS_HOME/ha.primary: a serial number and the primary's
 * identity. Every member reads it under a file lock once a second. The primary renews it by
 * writing the next serial; a claim that no member has seen change for {@link #TIMEOUT} is dead,
 * and an eligible member then claims the role by writing itself under the same lock, so two
 * members racing for it never both win. A member that is never the primary waits twice as long
 * before it sees no primary, dead or withdrawn, so that it sees a move between two members as
 * one switch.
 */
public abstract class AbstractJenkinsSingleton implements ServletContextListener {
    private static final long TIMEOUT = TimeUnit.SECONDS.toNanos(5);

    protected ServletContext servletContext;

    protected File homeDir;

    private final JenkinsClusterMemberIdentity identity;

    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(daemon("heartbeat"));

    /**
     * Runs promotions and demotions, so a slow one does not hold up the renewals.
     */
    private final ExecutorService reactions = Executors.newSingleThreadExecutor(daemon("primary switch"));

    private byte[] lastClaim;

    private long lastChange;

    private Identity primary;

    protected AbstractJenkinsSingleton(JenkinsClusterMemberIdentity identity) {
        this.identity = identity;
    }

    public static AbstractJenkinsSingleton get(ServletContext context) {
        return (AbstractJenkinsSingleton) context.getAttribute(AbstractJenkinsSingleton.class.getName());
    }

    public static void set(ServletContext context, AbstractJenkinsSingleton singleton) {
        context.setAttribute(AbstractJenkinsSingleton.class.getName(), singleton);
    }

    public void contextInitialized(ServletContextEvent sce) {
        servletContext = sce.getServletContext();
        String home = System.getProperty("JENKINS_HOME");
        if (home == null)
            home = System.getenv("JENKINS_HOME");
        if (home == null)
            home = getInitParameter("JENKINS_HOME", new File(System.getProperty("user.home"), ".jenkins").getPath());
        homeDir = new File(home);
        homeDir.mkdirs();
        LOGGER.info(identity + " joins the cluster in " + homeDir);
        heartbeat.scheduleWithFixedDelay(this::beat, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Leaves the cluster: the renewals stop, and a claim of this member's is withdrawn.
     */
    public void contextDestroyed(ServletContextEvent sce) {
        heartbeat.shutdown();
        try {
            heartbeat.awaitTermination(10, TimeUnit.SECONDS);
            withLease(lease -> {
                if (identity.equals(holder(read(lease))))
                    lease.truncate(0);
                return null;
            });
        } catch (IOException | InterruptedException e) {
            LOGGER.log(Level.WARNING, "Failed to leave the cluster", e);
        }
        reactions.shutdown();
    }

    public String getInitParameter(String name, String defaultValue) {
        String v = servletContext.getInitParameter(name);
        return v != null ? v : defaultValue;
    }

    public HAConfig getConfig() throws IOException {
        return new HAConfig(homeDir);
    }

    public void serveStandbyMessage(HttpServletResponse rsp) throws IOException {
        rsp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        rsp.setContentType("text/plain");
        rsp.getWriter().println("This node is standing by: it does not serve Jenkins now.");
    }

    /**
     * Called once for each change of the primary; newPrimary is null when no primary is left.
     */
    protected void reactToPrimarySwitch(Identity oldPrimary, Identity newPrimary) {
        LOGGER.log(Level.INFO, "The primary switched from {0} to {1}", new Object[]{oldPrimary, newPrimary});
        if (identity.equals(newPrimary)) {
            try {
                promote();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to promote " + identity, e);
            }
        } else if (identity.equals(oldPrimary)) {
            doDemote();
        }
    }

    protected abstract void promote() throws Exception;

    protected abstract void doDemote();

    private void beat() {
        try {
            Identity p = withLease(lease -> {
                byte[] claim = read(lease);
                if (!Arrays.equals(claim, lastClaim)) {
                    lastClaim = claim;
                    lastChange = System.nanoTime();
                }
                Identity holder = holder(claim);
                long timeout = identity.isEligible() ? TIMEOUT : 2 * TIMEOUT;
                boolean fresh = System.nanoTime() - lastChange < timeout;
                boolean alive = holder != null && fresh;
                if (identity.equals(holder) || !alive && identity.isEligible()) {
                    long serial = claim.length > 0 ? new ObjectInputStream(new ByteArrayInputStream(claim)).readLong() + 1 : 0;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                        out.writeLong(serial);
                        out.writeObject(identity);
                    }
                    lease.truncate(0);
                    lease.write(ByteBuffer.wrap(bytes.toByteArray()), 0);
                    lastClaim = bytes.toByteArray();
                    lastChange = System.nanoTime();
                    return identity;
                }
                // a watcher keeps the primary it saw while a withdrawn claim is fresh
                return alive ? holder : fresh && !identity.isEligible() ? primary : null;
            });
            if (!Objects.equals(p, primary)) {
                Identity old = primary;
                primary = p;
                reactions.execute(() -> reactToPrimarySwitch(old, p));
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Failed to read the primary's claim", e);
        }
    }

    private interface LeaseAction<T> {
        T apply(FileChannel lease) throws IOException;
    }

    /**
     * Runs the action under the file lock. Members in one JVM take turns first, since a file lock
     * is held for the whole JVM.
     */
    private <T> T withLease(LeaseAction<T> action) throws IOException {
        synchronized (AbstractJenkinsSingleton.class) {
            try (FileChannel lease = FileChannel.open(new File(homeDir, "ha.primary").toPath(),
                    StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                 FileLock lock = lease.lock()) {
                return action.apply(lease);
            }
        }
    }

    private static byte[] read(FileChannel lease) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate((int) lease.size());
        while (buf.hasRemaining() && lease.read(buf, buf.position()) >= 0) { }
        return buf.array();
    }

    private static Identity holder(byte[] claim) throws IOException {
        if (claim.length == 0)
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(claim))) {
            in.readLong();
            return (Identity) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractJenkinsSingleton.class.getName());
}
