/*
 * Tags Jenkins builds as triggered by an xp-dev web hook, giving the fixed label shown for that
 * cause.
 */
package com.cloudbees.jenkins.plugins.xpdev;

import hudson.model.Cause;

public class WebHookCause extends Cause {

    @Override
    public String getShortDescription() {
        return "xp-dev WebHook";
    }
}
