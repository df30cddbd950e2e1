/*
 * Runs a Jenkins web application inside this servlet context only while this cluster member holds
 * leadership. promote looks for jenkins.war in homeDir, then at the "jenkins.war" init parameter
 * (default ./jenkins.war). It starts a ProxiedWebApplication under the same context path and
 * publishes it through the volatile webApp field, which ProxyServlet reads on each request.
 * doDemote clears that field, stops the app, then applies the configured demote action: exit the
 * JVM, or re-exec the current process with its current JVM arguments.
 */
package com.cloudbees.jenkins.ha;

import com.cloudbees.vietnam4j.ProxiedWebApplication;
import com.sun.akuma.Daemon;
import com.sun.akuma.JavaVMArguments;
import com.sun.jna.Native;
import com.sun.jna.StringArray;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * Used for relaying HTTP requests while maintaining the leadership election.
 *
 */
public class Main extends AbstractJenkinsSingleton {
    static {
        System.setProperty("com.cloudbees.jenkins.ha","false");
    }

    /**
     * Child web application context. Non-null when this instance has leadership.
     */
    private volatile ProxiedWebApplication webApp;

    private static final Logger LOGGER = Logger.getLogger(Main.class.getName());

    public Main() throws IOException {
        super(new JenkinsClusterMemberIdentity(false, "Proxy war to Jenkins"));
    }

    public static Main get(ServletContext context) {
        return (Main)AbstractJenkinsSingleton.get(context);
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        set(sce.getServletContext(),this);
        super.contextInitialized(sce);
    }

    public ProxiedWebApplication getWebApp() {
        return webApp;
    }

    @Override
    protected void promote() throws Exception {
        // Promoting again while an app is already running does nothing.
        if (webApp!=null)   return;

        File defaultWar = new File(homeDir, "jenkins.war");
        File war = defaultWar;
        // The fallback is made absolute, so the relative default "./jenkins.war" resolves against
        // the JVM working directory and appears in full in the error below.
        if (!war.exists())   war = new File(getInitParameter("jenkins.war", "./jenkins.war")).getAbsoluteFile();
        if (!war.exists())   throw new Exception("No jenkins.war at "+defaultWar+" nor at "+war);

        LOGGER.severe("Starting up Jenkins at " + war);
        ProxiedWebApplication w = new ProxiedWebApplication(war,servletContext.getContextPath());
        w.start();
        set(w.getProxiedServletContext(),this);
        // Published only after start and set succeed, so requests never see a half-started app; if
        // start throws, webApp stays null and the standby message keeps being served.
        webApp = w;
    }

    @Override
    protected void doDemote() {
        // The field is cleared before stop so ProxyServlet stops forwarding new requests to an app
        // that is shutting down; the local copy keeps the reference needed for stop.
        ProxiedWebApplication w = webApp;
        webApp = null;
        try {
            if (w!=null) {
                LOGGER.severe("Shutting down Jenkins");
                w.stop();

                switch (getConfig().getDemoteAction()) {
                case EXIT:
                    LOGGER.info("Exiting JVM");
                    System.exit(0);
                    break;
                case RESTART:
                    try {
                        JavaVMArguments args = JavaVMArguments.current();
                        // mark FDs other than stdin/out/err as close-on-exec
                        int sz = GNUCLibrary.LIBC.getdtablesize();
                        // Descriptors 3 and up that are not open return a negative flag and are
                        // skipped; the rest get close-on-exec so they do not stay open in the
                        // re-executed process.
                        for (int i=3; i<sz; i++) {
                            int flags = GNUCLibrary.LIBC.fcntl(i, 1); // F_GETFD
                            if (flags<0 ) continue;

                            GNUCLibrary.LIBC.fcntl(i, 2, flags|1); // F_SETFD, FD_CLOEXEC
                        }

                        String exe = Daemon.getCurrentExecutable();
                        // execv replaces the process image and returns only on failure, so the log
                        // line after it runs only when exec failed, reporting errno via
                        // Native.getLastError.
                        GNUCLibrary.LIBC.execv(exe, new StringArray(args.toArray(new String[args.size()])));
                        LOGGER.severe("Failed to exec '"+exe+"' "+GNUCLibrary.LIBC.strerror(Native.getLastError()));
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Failed to restart",e);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Failures from stop or from the demote action are logged as a warning and not
            // propagated to the caller.
            LOGGER.log(Level.WARNING, "Failed to orderly shutdown Jenkins",e);
        }
    }
}
