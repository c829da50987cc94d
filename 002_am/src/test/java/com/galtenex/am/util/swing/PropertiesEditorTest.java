/*
 * Builds a small war with a properties entry and a binary entry, edits one key through
 * PropertiesEditor and then checks the war in place. Only that key's line changes; the comment,
 * the other key and the other entry stay byte for byte, and no copy is left beside the war.
 */
package com.galtenex.am.util.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * PropertiesEditor's File > Save as Menu runs it: the changed keys are written into the war's
 * properties file, and the war is replaced by the edited copy.
 */
public class PropertiesEditorTest {

    private static final String LOG4J = "WEB-INF/classes/amlog4j.properties";

    @Test
    public void saveChangesOnlyTheEditedKeysLine() throws Exception {
        // The temporary directory is created under 002_am/target relative to the working
        // directory, so the test expects to run from the folder that holds 002_am.
        File dir = Files.createTempDirectory(new File("002_am/target").toPath(), "pe").toFile();
        File war = new File(dir, "am5.war");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(war))) {
            out.putNextEntry(new JarEntry(LOG4J));
            out.write(("# console\nlog4j.appender.console=A\nlog4j.appender.console.layout=B\n").getBytes("UTF-8"));
            out.putNextEntry(new JarEntry("index.jsp"));
            out.write(new byte[] {1, 2});
        }

        // The key match is exact: log4j.appender.console.layout shares the prefix but keeps the
        // value B.
        PropertiesEditor.replaceTextFromJar(new JarFile(war), LOG4J, Collections.singletonMap("log4j.appender.console", "C"));
        PropertiesEditor.editJar(war.getPath(), LOG4J);

        try (JarFile saved = new JarFile(war)) {
            assertEquals("# console\nlog4j.appender.console=C\nlog4j.appender.console.layout=B\n",
                    IOUtils.toString(saved.getInputStream(saved.getJarEntry(LOG4J)), "UTF-8"));
            assertArrayEquals(new byte[] {1, 2}, IOUtils.toByteArray(saved.getInputStream(saved.getJarEntry("index.jsp"))));
        }
        assertArrayEquals("the edited copy replaced the war", new String[] {"am5.war"}, dir.list());
    }
}
