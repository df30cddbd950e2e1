/*
 * Reads a product-description properties file from the servlet context and publishes its
 * user-facing product name into the page state under "product-description". getStateJson calls
 * getProductDescription, which returns null when the resource is absent or unreadable. That case
 * is logged as a warning, while a missing or empty name yields an empty JSON object.
 */
package com.cloudbees.jenkins.plugins.blueoceandefaultheme;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;

import io.jenkins.blueocean.commons.PageStatePreloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

@Extension
public class ProductNameLoader extends PageStatePreloader {

    private final static Logger LOGGER = Logger.getLogger(ProductNameLoader.class.getName());

    @Override
    public String getStatePropertyPath () {
        return "product-description";
    }

    @Override
    public String getStateJson () {

        final Properties productDescription = getProductDescription();

        if (productDescription != null) {
            // The "" default sends an absent key down the same "{}" path as an empty value.
            final String name = productDescription.getProperty("product.userfacingsolution", "");

            if (!name.isEmpty()) {
                // escape backslashes and quotes so the name stays a valid JSON string
                final String escapedName = name.replace("\\", "\\\\").replace("\"", "\\\"");
                // For example, the name My "X" becomes { "name": "My \"X\"" }.
                return "{ \"name\": \"" + escapedName + "\" }";
            }

            return "{}";

        }

        LOGGER.log(Level.WARNING, "Product description not found");

        return "{}";
    }

    @CheckForNull
    private Properties getProductDescription () {

        final Jenkins instance = Jenkins.getInstance();

        // Try-with-resources closes the stream after loading, and a null resource is allowed here
        // and handled below.
        try ( final InputStream productDescriptionInputStream = instance.servletContext.getResourceAsStream("/WEB-INF/plugins/product-description.properties")) {

            if (productDescriptionInputStream == null) {
                return null;
            }

            final Properties props = new Properties();

            props.load(productDescriptionInputStream);

            return props;

        } catch (final IOException e) {
            // A read failure is treated like an absent file, so the caller logs the same warning.
            return null;
        }
    }
}
