/*
 * Gives Groovy views typed calls to a select tag from the form tag library at the annotated URI.
 */
package com.cloudbees.jenkins.plugins.bitbucket;

import groovy.lang.Closure;

import java.util.Map;

import org.kohsuke.stapler.jelly.groovy.TagLibraryUri;
import org.kohsuke.stapler.jelly.groovy.TypedTagLibrary;

@TagLibraryUri("/com/cloudbees/jenkins/plugins/bitbucket/form")
public interface FormTagLib extends TypedTagLibrary {
    /**
     * The four overloads allow calling with attributes, a body, both, or neither.
     */
    void select(Map attributes, Closure body);

    void select(Closure body);

    void select(Map attributes);

    void select();
}
