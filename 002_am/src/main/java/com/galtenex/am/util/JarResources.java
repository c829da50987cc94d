package com.galtenex.am.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Reads the entries of one JAR file as byte arrays.
 */
public class JarResources {

    /**
     * The class keeps no open handle. Every getResource call opens the JAR and closes it again.
     */
    private final String jarFileName;

    /**
     * @param jarFileName path of the JAR file; it is opened only when a resource is read
     */
    public JarResources(String jarFileName) {
        this.jarFileName = jarFileName;
    }

    /**
     * @param name entry name inside the JAR, e.g. "report/accessmatrix.jpg"
     * @return the entry's bytes, or null when the JAR holds no such entry
     * @throws IOException when the JAR cannot be read
     */
    public byte[] getResource(String name) throws IOException {
        // try-with-resources closes the JAR on every path, including the null return and a failed
        // read.
        try (JarFile jar = new JarFile(jarFileName)) {
            ZipEntry entry = jar.getEntry(name);
            if (entry == null) {
                return null;
            }
            try (InputStream in = jar.getInputStream(entry)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Reads until end of stream instead of using the entry's size, which a ZipEntry
                // may report as -1.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        }
    }
}
