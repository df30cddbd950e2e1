/*
 * Front servlet that reads the current web application from Main on every request. When one is
 * running, it answers the health-check path itself with 200 and forwards all other requests to the
 * app. When none is running, it writes Main's standby message.
 */
package com.cloudbees.jenkins.ha;

import com.cloudbees.vietnam4j.ProxiedWebApplication;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards requests to the {@link ProxiedWebApplication}, or serves the standby message when there is none.
 *
 */
public class ProxyServlet extends HttpServlet {
    Main main;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Works because listeners' contextInitialized runs before servlet init, and Main registers
        // itself there.
        main = Main.get(getServletContext());
    }

    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Read once so a request uses one value throughout, even if demotion clears the field
        // meanwhile.
        ProxiedWebApplication webApp = getProxyWebApplication();
        if (webApp!=null) {
            // Path taken relative to the context, e.g. context "/jenkins" with URI
            // "/jenkins/ha/health-check" gives "/ha/health-check"; a standby node never reaches
            // this check and gets the standby message instead.
            if (req.getRequestURI().substring(req.getContextPath().length()).equals("/ha/health-check")) {
                // health check: answer 200 since this node is serving the content
                resp.setStatus(HttpServletResponse.SC_OK);
                return;
            }

            webApp.handleRequest(req,resp);
        } else {
            main.serveStandbyMessage(resp);
        }
    }

    private ProxiedWebApplication getProxyWebApplication() throws ServletException {
        return main.getWebApp();
    }
}
