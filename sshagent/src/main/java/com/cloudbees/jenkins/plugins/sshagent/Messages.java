/*
 * Serves this package's user-facing message texts as static calls backed by one resource bundle.
 * Each key has a pair of accessors. The plain one formats the text at once. The
 * underscore-prefixed one returns a Localizable that keeps the key and any arguments, so the text
 * can be resolved later.
 */
package com.cloudbees.jenkins.plugins.sshagent;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * NoExternalUse marks these accessors as meant for this plugin's own code, not for other plugins.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * Looked up once from Messages.class when the class loads, and shared by every accessor below.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    /**
     * Resolves the key through the holder at call time and returns finished text as a String.
     */
    public static String SSHAgentBuildWrapper_DisplayName() {
        return holder.format("SSHAgentBuildWrapper.DisplayName");
    }

    /**
     * Returns the holder and key wrapped in a Localizable instead of text, so the locale is chosen
     * only when it is turned into a string.
     */
    public static Localizable _SSHAgentBuildWrapper_DisplayName() {
        return new Localizable(holder, "SSHAgentBuildWrapper.DisplayName");
    }

    public static String SSHAgentBuildWrapper_CredentialsNotFound() {
        return holder.format("SSHAgentBuildWrapper.CredentialsNotFound");
    }

    public static Localizable _SSHAgentBuildWrapper_CredentialsNotFound() {
        return new Localizable(holder, "SSHAgentBuildWrapper.CredentialsNotFound");
    }

    /**
     * The argument is handed to holder.format with the key, to be substituted into the stored
     * pattern.
     */
    public static String SSHAgentBuildWrapper_UnableToReadKey(Object arg0) {
        return holder.format("SSHAgentBuildWrapper.UnableToReadKey", arg0);
    }

    /**
     * Keeps arg0 inside the Localizable, so the same value is substituted whenever it is formatted
     * later.
     */
    public static Localizable _SSHAgentBuildWrapper_UnableToReadKey(Object arg0) {
        return new Localizable(holder, "SSHAgentBuildWrapper.UnableToReadKey", arg0);
    }

    public static String SSHAgentBuildWrapper_UsingCredentials(Object arg0) {
        return holder.format("SSHAgentBuildWrapper.UsingCredentials", arg0);
    }

    public static Localizable _SSHAgentBuildWrapper_UsingCredentials(Object arg0) {
        return new Localizable(holder, "SSHAgentBuildWrapper.UsingCredentials", arg0);
    }

    public static String SSHAgentBuildWrapper_Started() {
        return holder.format("SSHAgentBuildWrapper.Started");
    }

    public static Localizable _SSHAgentBuildWrapper_Started() {
        return new Localizable(holder, "SSHAgentBuildWrapper.Started");
    }

    public static String SSHAgentBuildWrapper_Stopped() {
        return holder.format("SSHAgentBuildWrapper.Stopped");
    }

    public static Localizable _SSHAgentBuildWrapper_Stopped() {
        return new Localizable(holder, "SSHAgentBuildWrapper.Stopped");
    }

    public static String SSHAgentBuildWrapper_CouldNotStartAgent() {
        return holder.format("SSHAgentBuildWrapper.CouldNotStartAgent");
    }

    public static Localizable _SSHAgentBuildWrapper_CouldNotStartAgent() {
        return new Localizable(holder, "SSHAgentBuildWrapper.CouldNotStartAgent");
    }

    /**
     * The key's dotted form follows the method name, with each underscore in the name standing for
     * a dot in the key.
     */
    public static String SSHAgentBuildWrapper_CredentialHolder_DisplayName() {
        return holder.format("SSHAgentBuildWrapper.CredentialHolder.DisplayName");
    }

    public static Localizable _SSHAgentBuildWrapper_CredentialHolder_DisplayName() {
        return new Localizable(holder, "SSHAgentBuildWrapper.CredentialHolder.DisplayName");
    }

}
