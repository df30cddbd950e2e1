package hudson.model;

/**
 * Stand-in for the host program's build cause: only the member the plug-ins call.
 */
public abstract class Cause {
    public abstract String getShortDescription();
}
