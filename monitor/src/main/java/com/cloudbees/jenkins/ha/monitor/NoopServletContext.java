package com.cloudbees.jenkins.ha.monitor;

import org.eclipse.jetty.server.handler.ContextHandler;

/**
 * A servlet context that does nothing, for running a cluster member outside a servlet container.
 */
class NoopServletContext extends ContextHandler.StaticContext {
}
