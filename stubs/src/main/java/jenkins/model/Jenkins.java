package jenkins.model;

import javax.servlet.ServletContext;

/**
 * Stand-in for the host program's root object: the host creates one over its web application's
 * servlet context, and plug-ins find it through {@link #getInstance()}.
 */
public class Jenkins {
    private static volatile Jenkins theInstance;

    public final ServletContext servletContext;

    public Jenkins(ServletContext servletContext) {
        this.servletContext = servletContext;
        theInstance = this;
    }

    public static Jenkins getInstance() {
        return theInstance;
    }
}
