/*
 * Looks up one message key in the resource bundle tied to this class, either as formatted text now
 * or as a Localizable.
 */
package com.cloudbees.jenkins.plugins.freeplugins;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;

public class Messages {
    
    private static final ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    
    public static String PluginImpl_removeUpdateCenter() {
        return holder.format("PluginImpl.removeUpdateCenter");
    }
    
    /**
     * Unlike the method above, this defers the lookup, so the locale is chosen when the result is
     * rendered.
     */
    public static Localizable _PluginImpl_removeUpdateCenter() {
        return new Localizable(holder, "PluginImpl.removeUpdateCenter");
    }
    
}
