package com.galtenex.am.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Utility class (cannot be instanciated) to perform some common operations on class
 * loaders.
 *
 * <p>Provides methods to:<br/>
 * - get the package name (and so the package directory) of a class<br/>
 * - get the list of classes in the same package as another class from the package
 *   directory (JAR format only!)<br/></p>
 *
 */
public class ClassLoaderUtil {
    
    private ClassLoaderUtil() {
    }
    
    /**
     * Returns the name of the package the class belong to.
     *
     * @param clz a class.
     * @return the package name, or an empty string.
     */
    public static String getPackageName(Class clz) {
        int lastDot = clz.getName().lastIndexOf('.');
        if (lastDot < 0) {
            return "";
        }
        return clz.getName().substring(0, lastDot);
    }
    
    /**
     * Returns the list of classes that are in the same package as the specified class.
     *
     * @param loader the class loader to use.
     * @param clz the class.
     * @return the list of classes as a list of Strings, or null if the class is not in a JAR file.
     * @throws IOException if the JAR file could not be read.
     */
    public static List getClassesOfSamePackage(ClassLoader loader, Class clz) throws IOException {
        // need this extra information to extract the list of classes when the 
        // class is in a JAR or ZIP file
        String jarFileName = loader.getResource(clz.getName().replace('.', '/') + ".class").toString();
        int idx = jarFileName.indexOf('!');
        if (idx == -1) {
            return null;
        }
        
        // This strips the "jar:" prefix and everything from '!' on. For example,
        // "jar:file:/a.jar!/p/C.class" becomes "file:/a.jar".
        jarFileName = jarFileName.substring("jar:".length(), idx);
        InputStream is = new URL(jarFileName).openStream();
        try (JarInputStream jar = new JarInputStream(is)) {
            List classes = new ArrayList();
            String folder = getPackageName(clz).replace('.', '/') + '/';
            JarEntry entry = null;
            while ((entry = jar.getNextJarEntry()) != null) {
                String name = entry.getName();
                // The lastIndexOf check keeps only direct members of the package and skips
                // subpackages: for folder "p/", "p/C.class" passes and "p/q/D.class" fails.
                if (name.startsWith(folder) && name.lastIndexOf('/') <= folder.length() && name.indexOf(".class") > 0) {
                    // The ".class" suffix is removed and slashes become dots, so "p/C.class"
                    // becomes "p.C".
                    classes.add(name.substring(0, name.lastIndexOf('.')).replace('/', '.'));
                }
            }
            return classes;
        }
    }
}
