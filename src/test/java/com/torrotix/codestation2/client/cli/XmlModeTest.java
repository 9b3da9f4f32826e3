/*
 * Runs the command-line program with -xml, splits its standard output into separate XML documents
 * with StreamOfInputStreams, and parses each one with namespace awareness. Every document must
 * have a command-output root. The tests then read element text or attributes by local name,
 * whatever the namespace. Each catalogue command is checked against the names and ids it lists,
 * resolveDependencies is checked to send one command-message per document, and bad input is
 * checked to come back as an error document. Because documents() asserts status 0, these errors
 * still exit with 0 in XML mode.
 */
package com.torrotix.codestation2.client.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.torrotix.codestation2.client.StandInFixture;
import com.torrotix.codestation2.client.StandInFixture.Run;
import com.torrotix.codestation2.client.cli.sos.StreamOfInputStreams;

/**
 * XML mode: the catalogue commands, resolveDependencies and error documents, read back the
 * way a consumer of the stream reads them.
 */
public class XmlModeTest {

    @Rule
    public StandInFixture fx = new StandInFixture();

    /** The documents of the output, each a command-output. */
    private List<Document> documents(String... args) throws Exception {
        // -xml is placed before the caller's arguments, so it always comes first on the command
        // line.
        String[] all = new String[args.length + 1];
        all[0] = "-xml";
        System.arraycopy(args, 0, all, 1, args.length);
        // Every run uses the fixture's work directory, where resolveDependencies later writes
        // lib/libfoo-1.1.0.jar.
        Run run = fx.cli(fx.dir("work"), all);
        // Also applies to runs that produce error documents, so XML mode reports errors in the
        // output rather than in the exit status.
        assertEquals(run.err, 0, run.status);
        StreamOfInputStreams in = new StreamOfInputStreams(new ByteArrayInputStream(run.out.getBytes(StandardCharsets.US_ASCII)));
        List<Document> result = new ArrayList<>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the wildcard lookups in attributes(). Without it,
        // elements get no local name and getElementsByTagNameNS would match nothing.
        factory.setNamespaceAware(true);
        // Each pass reads the current part to its end, and the loop stops once current() returns
        // null.
        while (in.current() != null) {
            byte[] part = IOUtils.toByteArray(in.current());
            // A zero-length part is skipped, so it never reaches the parser or the root-element
            // check.
            if (part.length > 0) {
                Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(part));
                assertEquals("command-output", doc.getDocumentElement().getLocalName());
                result.add(doc);
            }
        }
        in.close();
        return result;
    }

    private static List<String> attributes(Document doc, String element, String attribute) {
        List<String> result = new ArrayList<>();
        // The "*" namespace matches the element by local name in any namespace, and the results
        // come back in document order.
        NodeList nodes = doc.getElementsByTagNameNS("*", element);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            // A null attribute means the element's text is read instead. A missing attribute gives
            // an empty string, as DOM getAttribute does.
            result.add(attribute == null ? e.getTextContent() : e.getAttribute(attribute));
        }
        return result;
    }

    @Test
    public void projects() throws Exception {
        List<Document> docs = documents("getAnthillProjects");
        assertEquals(1, docs.size());
        // List.toString gives the bracketed, comma-separated form, so order and count are checked
        // together, here two projects named app and libfoo.
        assertEquals("[app, libfoo]", attributes(docs.get(0), "project", "name").toString());
        assertEquals("[third-party]", attributes(documents("getCodestationProjects").get(0), "project", "name").toString());

        // A host listed in http.nonProxyHosts is reached directly, not through the (closed) proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
        // System properties are shared across the JVM, so the finally block clears the proxy
        // settings even if the assertion fails and keeps them from leaking into other tests.
        try {
            assertEquals("[app, libfoo]", attributes(documents("getAnthillProjects").get(0), "project", "name").toString());
        }
        finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    public void workflows() throws Exception {
        Document doc = documents("-pid", "2", "getAnthillWorkflows").get(0);
        // Project 2 has one workflow, whose profile id 201 is the one queried for build lives
        // below.
        assertEquals("[201]", attributes(doc, "workflow", "profileId").toString());
    }

    @Test
    public void projectDetailsByProjectOrCodestationProject() throws Exception {
        Document byPid = documents("-pid", "2", "getProjectDetails").get(0);
        assertEquals("[docs, jars]", attributes(byPid, "artifact-set", null).toString());
        assertEquals("[success, tested]", attributes(byPid, "status", null).toString());
        // -csid picks a Codestation project instead of an Anthill project and lists its own
        // artifact set.
        Document byCsid = documents("-csid", "301", "getProjectDetails").get(0);
        assertEquals("[bin]", attributes(byCsid, "artifact-set", null).toString());
    }

    @Test
    public void buildLivesNewestFirstUpToMax() throws Exception {
        // With -max 2, only the two newest build lives come back, ordered by descending id: 2003
        // and then 2002, each with its own latest stamp.
        Document doc = documents("-profile", "201", "-max", "2", "getProjectBuildLives").get(0);
        assertEquals("[2003, 2002]", attributes(doc, "build-life", "id").toString());
        assertEquals("[1.2.0-beta, 1.1.0]", attributes(doc, "build-life", "latest-stamp").toString());
        Document cs = documents("-csid", "301", "getProjectBuildLives").get(0);
        assertEquals("[3001]", attributes(cs, "build-life", "id").toString());
    }

    @Test
    public void resolveDependenciesSendsItsLogAsMessages() throws Exception {
        List<Document> docs = documents("resolveDependencies", "-p", "app", "-w", "build");
        // A resolve logs several lines, and each one arrives as its own document holding exactly
        // one command-message.
        assertTrue(docs.size() > 3);
        for (Document doc : docs) {
            assertEquals(1, doc.getElementsByTagNameNS("*", "command-message").getLength());
        }
        assertEquals("[INFO]", attributes(docs.get(0), "type", null).toString());
        String last = attributes(docs.get(docs.size() - 1), "message", null).get(0);
        // The last message matches the closing line checked in the Ant resolve test.
        assertTrue(last, last.startsWith("Retrieve all deps finished"));
        assertTrue(new File(fx.root, "work/lib/libfoo-1.1.0.jar").isFile());
    }

    @Test
    public void errorsBecomeCommandErrorDocuments() throws Exception {
        // Leaving out -pid gives an error document rather than a failing exit.
        Document missingId = documents("getAnthillWorkflows").get(0);
        assertEquals("[Must specify a project ID]", attributes(missingId, "message", null).toString());
        // The first item's text is the colon-joined chain of error names.
        assertEquals("InvalidOptions:InvalidCommandLine:ClientError", attributes(missingId, "item", null).get(0));
        // Three items, with keys in this order.
        assertEquals("[ErrorCode, ExceptionName, StackTrace]", attributes(missingId, "item", "key").toString());

        Document unknown = documents("-pid", "99", "getAnthillWorkflows").get(0);
        assertEquals("[Project 99 not found]", attributes(unknown, "message", null).toString());
        // Only the start of the error text is fixed.
        assertTrue(attributes(unknown, "item", null).get(0).startsWith("ProjectInfoNotFound"));
    }
}
