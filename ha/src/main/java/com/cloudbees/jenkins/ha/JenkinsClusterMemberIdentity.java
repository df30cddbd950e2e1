package com.cloudbees.jenkins.ha;

import com.cloudbees.jenkins.ha.singleton.Identity;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A process that takes part in the cluster sharing one JENKINS_HOME.
 */
public class JenkinsClusterMemberIdentity extends Identity {
    private static final long serialVersionUID = 1L;

    /**
     * {@link Integer#MIN_VALUE} for a member that only watches and is never the primary.
     */
    private final int priority;

    private final String host;

    private final String description;

    /**
     * @param weight accepted from the callers; no rule of the election reads it.
     */
    public JenkinsClusterMemberIdentity(int priority, int weight, String description) throws IOException {
        this.priority = priority;
        this.host = InetAddress.getLocalHost().getHostName();
        this.description = description;
    }

    public JenkinsClusterMemberIdentity(boolean preferred, String description) throws IOException {
        this(preferred ? 1 : 0, 0, description);
    }

    public boolean isEligible() {
        return priority != Integer.MIN_VALUE;
    }

    /**
     * True when this member runs on the host of the process that asks.
     */
    public boolean isOnTheSameHost() {
        try {
            return host.equals(InetAddress.getLocalHost().getHostName());
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return description;
    }
}
