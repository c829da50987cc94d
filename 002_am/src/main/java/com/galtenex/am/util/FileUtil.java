/*
 * Resolves relative paths against a parent directory, copies streams, and opens a named file from
 * the working directory or, failing that, from a class loader. getFileInputStream wraps the open
 * stream and its origin in a LoadedFile, and the caller owns and must close that stream.
 */
package com.galtenex.am.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtil {
    
    private FileUtil(){}

    public static String translateRelativeFilePathToCanonicalPath(final String parentPath, final String path) {
        return translateRelativeFilePathToCanonicalPath(parentPath, path, path);
    }

    /**
     * A path is taken as absolute if its second char is ':' as in a drive letter, or it starts
     * with a slash or backslash; otherwise "/opt/app" and "conf/../a.xml" give "/opt/app/a.xml".
     * Only an IOException yields the fallback.
     */
    public static String translateRelativeFilePathToCanonicalPath(final String parentPath, final String path, final String defaultPathIfFailed) {
        try {
            boolean isAbsolutePath = path != null && path.length() > 1 && (
                path.charAt(1) == ':' ||
                path.charAt(0) == '/' ||
                path.charAt(0) == '\\'
            );
            final File f = new File(isAbsolutePath ? null : parentPath, path);
            return f.getCanonicalPath();
        }
        catch (final IOException e) {
            return defaultPathIfFailed;
        }
    }

    /**
     * Copies until read returns -1 and leaves both streams open and unflushed; the caller closes
     * them.
     */
    public static void copyStream(final InputStream in, final OutputStream out, final int bufferSize) throws IOException {
        final byte[] buf = new byte[bufferSize]; 
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }

    /**
     * Result of getFileInputStream; file is null unless the path existed on disk, and url may be
     * null if neither lookup produced one.
     */
    public static class LoadedFile {
        
        public final InputStream stream;
        public final String fullPath;
        public final boolean isLoadedFromClassPath;
        public final URL url;
        public final File file;
        
        public LoadedFile(final InputStream stream, final URL url, final File file, final String fullPath, final boolean isLoadedFromClassPath) {
            this.stream = stream;
            this.url = url;
            this.file = file;
            this.fullPath = fullPath;
            this.isLoadedFromClassPath = isLoadedFromClassPath;
        }
    }

    /**
    * A convenient method to help load a file InputStream from file system first, and if not exist, from class path
    */
   public static LoadedFile getFileInputStream(final String path, final ClassLoader classLoader) {
       String loadedPath = "";
       URL url = null;
       boolean isLoadedFromClassLoader = false;

       // A null parent makes this the same as new File(path), so a relative path resolves against
       // the working directory.
       File f = new File((File) null, path);

       InputStream is = null;

       if (f.exists()) {
           try {
               is = new FileInputStream(f);
           }
           catch (final FileNotFoundException e) {
           }
           if (is != null) {
               loadedPath = f.getAbsolutePath();
               try {
                   url = f.toURL();
               } catch (final MalformedURLException e) {
                   e.printStackTrace();
               }
           }
       }
       else {
           f = null;
       }

       // Reached when the file is absent or could not be opened; a null class loader falls back to
       // the one that loaded FileUtil.
       if (is == null) {
           ClassLoader cl = classLoader;
           if (cl == null) {
               cl = FileUtil.class.getClassLoader();
           }

           is = cl.getResourceAsStream(path);
            if (is != null) {
                // getResource() gives the resource location, which need not be a real file (e.g. inside a packed WAR)
                url = cl.getResource(path);
                // With no URL, fullPath gets a fixed descriptive text, so it is non-null whenever
                // a stream is returned.
                loadedPath = url != null ? url.getFile() : "a file in the AccessMatrix ClassLoader";
               isLoadedFromClassLoader = true;
           }
       }

       return is != null ? new LoadedFile(is, url, f, loadedPath, isLoadedFromClassLoader) : null;
   }

}
