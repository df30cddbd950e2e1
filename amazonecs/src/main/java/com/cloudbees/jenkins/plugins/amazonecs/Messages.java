/*
 * Looks up localized UI strings by key in the resource bundle bound to this class, offering each
 * key both as text formatted now and as a Localizable resolved later.
 */
package com.cloudbees.jenkins.plugins.amazonecs;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;

public class Messages {

    private final static ResourceBundleHolder holder =
            ResourceBundleHolder.get(Messages.class);

    public static String DisplayName() {
        return holder.format("DisplayName");
    }
    /**
     * Unlike DisplayName(), this defers the lookup until the Localizable is converted to a string.
     */
    public static Localizable _DisplayName() {
        return new Localizable(holder, "DisplayName");
    }

    public static String Template() {
        return holder.format("Template");
    }
    public static Localizable _Template() {
        return new Localizable(holder, "Template");
    }

}
