package io.jenkins.blueocean.commons;

/**
 * Stand-in for the host's page state preloader: the state JSON it puts on a page under a
 * property path.
 */
public abstract class PageStatePreloader {
    public abstract String getStatePropertyPath();

    public abstract String getStateJson();
}
