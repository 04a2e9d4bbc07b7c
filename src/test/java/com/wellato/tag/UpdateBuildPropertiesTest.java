/*
 * Exercises the command-line entry point UpdateBuildProperties.main with argument vectors that
 * name a mode ("prop" or "xml"), a subtype and file paths. Each test writes UTF-8 fixture files
 * into a fresh temporary folder, calls main, then reads the target back with java.util.Properties
 * or a DOM parser to see which keys or attributes changed. The write, load and run helpers are
 * shared by all tests, and the last test swaps System.out to capture the printed error.
 */
package com.wellato.tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateBuildPropertiesTest {

    /**
     * JUnit creates a new root directory for each test and deletes it afterwards, so fixture names
     * such as src.properties can repeat across tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File write(String aName, String aText) throws IOException {
        File lFile = new File(mFolder.getRoot(), aName);
        Files.write(lFile.toPath(), aText.getBytes(StandardCharsets.UTF_8));
        return lFile;
    }

    private Properties load(File aFile) throws IOException {
        Properties lProps = new Properties();
        try (FileInputStream lInputStream = new FileInputStream(aFile)) {
            lProps.load(lInputStream);
        }
        return lProps;
    }

    private void run(String... aArgs) {
        UpdateBuildProperties.main(aArgs);
    }

    @Test
    public void propAllOverwritesOnlyKeysTheTargetHas() throws IOException {
        File lSrc = write("src.properties", "shared=Caf\u00e9\nsrcOnly=x\n");
        File lTarget = write("target.properties", "shared=old\ntargetOnly=keep\n");

        run("prop", "all", lSrc.getPath(), lTarget.getPath());

        Properties lProps = load(lTarget);
        assertEquals("Caf\u00e9", lProps.getProperty("shared"));
        assertNull(lProps.getProperty("srcOnly"));
        assertEquals("keep", lProps.getProperty("targetOnly"));
    }

    @Test
    public void propSingleAddsOrOverwritesOneKey() throws IOException {
        File lSrc = write("src.properties", "a=1\nb=2\n");
        File lTarget = write("target.properties", "b=old\nc=3\n");

        run("prop", "single", lSrc.getPath(), lTarget.getPath(), "a");
        run("prop", "single", lSrc.getPath(), lTarget.getPath(), "b");
        // A key absent from the source must leave the target unchanged; the size check of 3 (a, b,
        // c) confirms "missing" was not added.
        run("prop", "single", lSrc.getPath(), lTarget.getPath(), "missing");

        Properties lProps = load(lTarget);
        assertEquals("1", lProps.getProperty("a"));
        assertEquals("2", lProps.getProperty("b"));
        assertEquals("3", lProps.getProperty("c"));
        assertEquals(3, lProps.size());

        File lAbsent = new File(mFolder.getRoot(), "absent.properties");
        // When the target file does not exist, the expectation is that nothing is created.
        run("prop", "single", lSrc.getPath(), lAbsent.getPath(), "a");
        assertFalse(lAbsent.exists());
    }

    @Test
    public void xmlProjPropSetsValueOfFirstMatchingElement() throws Exception {
        File lSrc = write("src.properties", "version=2.0\nempty=\n");
        File lTarget = write("target.xml", "<!-- project settings -->\n<project name=\"p\">\n"
                + "  <description>no name attribute</description>\n"
                + "  <property name=\"Other\" value=\"o\"/>\n"
                + "  <property name=\"Version\" value=\"1.0\"/>\n"
                + "  <property name=\"version\" value=\"1.1\"/>\n"
                + "</project>\n");

        // The arguments are: source file, source key, target file, element name. The name match is
        // case-insensitive and stops at the first hit: the "description" element has no name
        // attribute, "Other" does not match, and "Version" (item 1) takes 2.0 while the later
        // "version" keeps 1.1.
        run("xml", "projpropxml", lSrc.getPath(), "version", lTarget.getPath(), "version");

        NodeList lElements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(lTarget)
                .getElementsByTagName("property");
        assertEquals("o", ((Element) lElements.item(0)).getAttribute("value"));
        assertEquals("2.0", ((Element) lElements.item(1)).getAttribute("value"));
        assertEquals("1.1", ((Element) lElements.item(2)).getAttribute("value"));

        // A missing source key, an empty source value and an element name with no match must all
        // leave the file byte-for-byte identical, with no reformatting.
        byte[] lBefore = Files.readAllBytes(lTarget.toPath());
        run("xml", "projpropxml", lSrc.getPath(), "missing", lTarget.getPath(), "Other");
        run("xml", "projpropxml", lSrc.getPath(), "empty", lTarget.getPath(), "Other");
        run("xml", "projpropxml", lSrc.getPath(), "version", lTarget.getPath(), "nomatch");
        assertArrayEquals(lBefore, Files.readAllBytes(lTarget.toPath()));
    }

    @Test
    public void unknownTypeAtEachLevelPrintsError() {
        // These vectors reach an unknown type at the top level, at the prop level and at the xml
        // level.
        String[][] lArgsList = { { "foo" }, { "prop", "foo", "A", "B" }, { "xml", "foo", "A", "B" } };
        PrintStream lOut = System.out;
        try {
            for (String[] lArgs : lArgsList) {
                ByteArrayOutputStream lBuffer = new ByteArrayOutputStream();
                System.setOut(new PrintStream(lBuffer, true));
                run(lArgs);
                assertTrue(lBuffer.toString().contains("ERROR: PLEASE PROVIDE VALID INPUT PARAMEMTERS"));
            }
        } finally {
            // Restoring stdout in finally keeps a failed assertion from leaving later tests
            // writing into a dead buffer.
            System.setOut(lOut);
        }
    }
}
