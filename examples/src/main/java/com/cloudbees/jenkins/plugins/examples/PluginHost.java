/*
 * Runs the plug-in classes outside a servlet container and prints what they give. It creates a
 * Jenkins root object over a Jetty context whose resources come from the folder in the first
 * argument. It then prints the ProductNameLoader state, the WebHookCause short description and
 * every static String method of four Messages classes. When a second argument is given, it renders
 * that Groovy view to HTML on standard output. The Jenkins object is created before the loaders,
 * so Jenkins.getInstance() already returns it when they run.
 */
package com.cloudbees.jenkins.plugins.examples;

import com.cloudbees.jenkins.plugins.blueoceandefaultheme.ProductNameLoader;
import com.cloudbees.jenkins.plugins.xpdev.WebHookCause;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import jenkins.model.Jenkins;

import org.apache.commons.jelly.XMLOutput;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.kohsuke.stapler.MetaClassLoader;
import org.kohsuke.stapler.RequestImpl;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.jelly.JellyClassLoaderTearOff;
import org.kohsuke.stapler.jelly.groovy.GroovyClassLoaderTearOff;

/**
 * Does the host's part for the plug-in parts: creates the Jenkins stand-in over the web
 * application folder of the first argument, prints what the plug-ins give, and renders the Groovy
 * view of the second argument, if any.
 */
public class PluginHost {
    public static void main(String[] args) throws Exception {
        ContextHandler webApp = new ContextHandler();
        // The servlet context serves resources from this folder; the test puts
        // WEB-INF/plugins/product-description.properties here, and a missing first argument throws
        // ArrayIndexOutOfBoundsException.
        webApp.setResourceBase(args[0]);
        ServletContext servletContext = webApp.getServletContext();
        // The constructor stores itself as the instance Jenkins.getInstance() returns, so the
        // reference need not be kept.
        new Jenkins(servletContext);

        ProductNameLoader loader = new ProductNameLoader();
        // Prints "path: json"; the test expects "product-description: { ... }".
        System.out.println(loader.getStatePropertyPath() + ": " + loader.getStateJson());
        System.out.println("WebHookCause: " + new WebHookCause().getShortDescription());
        for (Class<?> messages : Arrays.asList(
                com.cloudbees.jenkins.plugins.amazonecs.Messages.class,
                com.cloudbees.jenkins.plugins.freeplugins.Messages.class,
                com.cloudbees.jenkins.plugins.insights.Messages.class,
                com.cloudbees.jenkins.plugins.sshagent.Messages.class)) {
            Method[] texts = messages.getMethods();
            // getMethods gives no fixed order, so sorting by name keeps the printed lines in a
            // stable order.
            Arrays.sort(texts, Comparator.comparing(Method::getName));
            // Instance methods inherited from Object are skipped because they are not static;
            // one-parameter messages get "example", so SSHAgentBuildWrapper_UnableToReadKey prints
            // "Unable to read the key of example".
            for (Method m : texts)
                if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == String.class)
                    System.out.println(messages.getPackage().getName() + "." + m.getName() + ": "
                            + m.invoke(null, m.getParameterCount() == 1 ? new Object[]{"example"} : new Object[0]));
        }

        // With only one argument, nothing is rendered.
        if (args.length > 1) {
            // a view runs inside a request to Stapler, both in the web application's servlet context
            ClassLoader cl = PluginHost.class.getClassLoader();
            // One proxy serves as both request and servlet config: getServletContext answers with
            // the web application's context, and every other call returns null.
            Object host = Proxy.newProxyInstance(cl, new Class<?>[]{HttpServletRequest.class, ServletConfig.class},
                    (proxy, method, a) -> method.getName().equals("getServletContext") ? servletContext : null);
            Stapler stapler = new Stapler();
            stapler.init((ServletConfig) host);
            // CURRENT_REQUEST is Stapler's private thread-local. Setting it by reflection makes
            // Stapler.getCurrentRequest() see a request on this thread while the view runs.
            Field current = Stapler.class.getDeclaredField("CURRENT_REQUEST");
            current.setAccessible(true);
            ((ThreadLocal<Object>) current.get(null)).set(new RequestImpl(stapler, (HttpServletRequest) host, new ArrayList<>(), null));

            // The MetaClassLoader for this class loader supplies the Groovy and Jelly tear-offs
            // used below.
            MetaClassLoader meta = MetaClassLoader.get(cl);
            StringWriter html = new StringWriter();
            XMLOutput out = XMLOutput.createXMLOutput(html);
            // The Groovy tear-off compiles the file into a script, which runs in a new Jelly
            // context and writes its tags into out.
            meta.loadTearOff(GroovyClassLoaderTearOff.class).parse(new File(args[1]).toURI().toURL())
                    .run(meta.loadTearOff(JellyClassLoaderTearOff.class).createContext(), out);
            // Flushing first makes sure buffered output has reached the StringWriter before it is
            // printed.
            out.flush();
            System.out.println(html);
        }
    }
}
