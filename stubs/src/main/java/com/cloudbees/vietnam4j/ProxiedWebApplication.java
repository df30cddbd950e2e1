/*
 * Deploys the war in an embedded Jetty server bound to an ephemeral loopback port, and
 * handleRequest, which needs start to have run first so the connector has a port, copies each
 * request's method, headers and body to that port over HTTP, then copies back the status, most
 * headers and the body.
 */
package com.cloudbees.vietnam4j;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Stand-in for the library that runs a web application inside another one: deploys the war in
 * Jetty on a loopback port and relays each request to it over HTTP.
 */
public class ProxiedWebApplication {
    private final Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    private final WebAppContext context = new WebAppContext();

    public ProxiedWebApplication(File war, String contextPath) {
        context.setWar(war.getPath());
        context.setContextPath(contextPath.isEmpty() ? "/" : contextPath);
        // the war's own servlets only: the container's default servlet belongs to the outer Jetty
        context.setDefaultsDescriptor(null);
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
    }

    public void start() throws Exception {
        // Jetty loads its parts through the context class loader, which a container may hide them from
        Thread t = Thread.currentThread();
        ClassLoader caller = t.getContextClassLoader();
        t.setContextClassLoader(getClass().getClassLoader());
        try {
            server.start();
        } finally {
            t.setContextClassLoader(caller);
        }
    }

    public void stop() throws Exception {
        server.stop();
    }

    public ServletContext getProxiedServletContext() {
        return context.getServletContext();
    }

    public void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        String query = req.getQueryString();
        URL url = new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port,
                req.getRequestURI() + (query != null ? "?" + query : ""));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(req.getMethod());
        c.setInstanceFollowRedirects(false);
        for (String name : Collections.list(req.getHeaderNames()))
            for (String value : Collections.list(req.getHeaders(name)))
                c.addRequestProperty(name, value);
        if (req.getContentLengthLong() > 0) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                req.getInputStream().transferTo(out);
            }
        }
        resp.setStatus(c.getResponseCode());
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
            if (h.getKey() != null && !h.getKey().matches("(?i)Transfer-Encoding|Date|Server"))
                for (String value : h.getValue())
                    resp.addHeader(h.getKey(), value);
        InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
        try (in) {
            in.transferTo(resp.getOutputStream());
        }
    }
}
