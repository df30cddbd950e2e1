package com.cloudbees.jenkins.ha;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of this node, read from JENKINS_HOME/ha.properties; without that file every setting
 * has its default.
 */
public class HAConfig {
    /**
     * What a demoted node does once it has stopped Jenkins: stand by, end its JVM, or execute the
     * same java command line again in the same process.
     */
    public enum DemoteAction { STANDBY, EXIT, RESTART }

    private final DemoteAction demoteAction;

    HAConfig(File homeDir) throws IOException {
        Properties p = new Properties();
        File f = new File(homeDir, "ha.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        demoteAction = DemoteAction.valueOf(p.getProperty("demote.action", "STANDBY").trim());
    }

    public DemoteAction getDemoteAction() {
        return demoteAction;
    }
}
