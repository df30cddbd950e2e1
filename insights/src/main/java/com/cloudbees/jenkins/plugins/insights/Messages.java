/*
 * Gives typed access to four localized texts, each with a method that formats it now and an
 * underscore-prefixed twin returning a Localizable resolved later.
 */
package com.cloudbees.jenkins.plugins.insights;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;

public class Messages {

    /**
     * Resource bundle named after this class, loaded once and shared by every method below.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String Insights_DisplayName() {
        return holder.format("Insights_DisplayName");
    }

    /**
     * Defers the lookup, so the text follows the locale in use when rendered.
     */
    public static Localizable _Insights_DisplayName() {
        return new Localizable(holder, "Insights_DisplayName");
    }

    public static String Insights_Disclaimer() {
        return holder.format("Insights_Disclaimer");
    }

    public static Localizable _Insights_Disclaimer() {
        return new Localizable(holder, "Insights_Disclaimer");
    }

    public static String Insights_ActionBlurb() {
        return holder.format("Insights_ActionBlurb");
    }

    public static Localizable _Insights_ActionBlurb() {
        return new Localizable(holder, "Insights_ActionBlurb");
    }

    public static String Insights_Title() {
        return holder.format("Insights_Title");
    }

    public static Localizable _Insights_Title() {
        return new Localizable(holder, "Insights_Title");
    }

}
