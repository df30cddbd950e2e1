/*
 * Calls PluginHost.main with standard output captured and checks the printed lines. Each web
 * application folder is a temporary directory holding a properties file under WEB-INF/plugins. The
 * first test checks the product description, plug-in messages and the select tag's HTML; the
 * second checks the empty description.
 */
package com.cloudbees.jenkins.plugins.examples;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginHostTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsWhatThePluginsGiveAndRendersTheSelectTag() throws Exception {
        File view = tmp.newFile("view.groovy");
        // The four select calls cover a name with a body, a name alone, a body alone and neither;
        // the name holds < and " to check escaping.
        Files.write(view.toPath(), ("def f = namespace(com.cloudbees.jenkins.plugins.bitbucket.FormTagLib)\n"
                + "f.select(name: 'a<\"b') { option('one') }\nf.select(name: 'n')\nf.select { option('two') }\nf.select()\n").getBytes());
        // The Java literal writes two backslashes into the file, which the properties loader reads
        // as one, so the name is say "x" \ and its JSON escapes the quotes and the backslash.
        String out = run(description("product.userfacingsolution=say \"x\" \\\\\n"), view.getPath());
        assertTrue(out, out.contains("product-description: { \"name\": \"say \\\"x\\\" \\\\\" }\n"));
        assertTrue(out, out.contains("WebHookCause: xp-dev WebHook\n"));
        assertTrue(out, out.contains("amazonecs.Template: Amazon ECS agent template\n"));
        assertTrue(out, out.contains("sshagent.SSHAgentBuildWrapper_UnableToReadKey: Unable to read the key of example\n"));
        assertTrue(out, out.contains("<select name=\"a&lt;&quot;b\"><option>one</option></select><select name=\"n\"></select>"
                + "<select><option>two</option></select><select></select>"));
    }

    @Test
    public void productDescriptionWithoutANameIsAnEmptyObject() throws Exception {
        // An empty value gives {}.
        assertTrue(run(description("product.userfacingsolution=\n")).startsWith("product-description: {}\n"));
        // A folder without the properties file also gives {}.
        assertTrue(run(tmp.newFolder().getPath()).startsWith("product-description: {}\n"));
    }

    /**
     * Returns the folder path, which main takes as its first argument.
     */
    private String description(String properties) throws Exception {
        File webApp = tmp.newFolder();
        new File(webApp, "WEB-INF/plugins").mkdirs();
        Files.write(new File(webApp, "WEB-INF/plugins/product-description.properties").toPath(), properties.getBytes());
        return webApp.getPath();
    }

    private static String run(String... args) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Auto-flush keeps every println in out; the finally block restores standard output even
        // when main throws.
        System.setOut(new PrintStream(out, true));
        try {
            PluginHost.main(args);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }
}
