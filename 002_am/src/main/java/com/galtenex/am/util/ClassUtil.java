package com.galtenex.am.util;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class and resource loading helpers.
 */
public final class ClassUtil {

    private ClassUtil() {
    }

    /**
     * The class name without its package, e.g. "LdapUserStore" for
     * com.galtenex.am.infra.LdapUserStore; this is the name handler classes are registered under.
     */
    public static String getClassShortName(Class<?> clazz) {
        String name = clazz.getName();
        // A class without a package gives its full name, since lastIndexOf returns -1. A nested
        // class keeps its "Outer$Inner" form.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * The full names of the classes, in the same order.
     */
    public static List<String> getClassNames(Collection<Class<?>> classes) {
        List<String> names = new ArrayList<String>(classes.size());
        for (Class<?> c : classes) {
            names.add(c.getName());
        }
        return names;
    }

    /**
     * Loads the classes named, in the same order.
     *
     * @param classNames full class names
     * @param initialize whether the classes are initialized when loaded
     * @param loader the class loader to use; null means the thread's context class loader, or
     *            this class's loader when the thread has none
     * @throws IllegalArgumentException when a class cannot be found
     */
    public static List<Class<?>> getClasses(String[] classNames, boolean initialize, ClassLoader loader) {
        if (loader == null) {
            loader = getDefaultClassLoader();
        }
        List<Class<?>> classes = new ArrayList<Class<?>>(classNames.length);
        for (String name : classNames) {
            try {
                classes.add(Class.forName(name, initialize, loader));
            } catch (ClassNotFoundException e) {
                // The first missing class ends the call, and no classes are returned.
                throw new IllegalArgumentException("Class not found: " + name, e);
            }
        }
        return classes;
    }

    /**
     * True when clazz is, extends or implements one of the classes given; false for a null clazz.
     */
    public static boolean isClazzExtendsOrImplementsAny(Class<?> clazz, Collection<Class<?>> classes) {
        // A null collection also gives false.
        if (clazz == null || classes == null) {
            return false;
        }
        for (Class<?> c : classes) {
            if (c.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The fields, of any visibility, declared by clazz and its superclasses that carry at least
     * one of the annotations; superclass fields come first.
     */
    @SafeVarargs
    public static List<Field> getAllFieldsHavingAnnotations(Class<?> clazz, Class<? extends Annotation>... annotations) {
        List<Class<?>> hierarchy = new ArrayList<Class<?>>();
        // Stops before Object, whose fields are never included; for an interface, only its own
        // fields are read.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            // Inserting at the front puts the topmost superclass first.
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                for (Class<? extends Annotation> a : annotations) {
                    if (f.isAnnotationPresent(a)) {
                        fields.add(f);
                        // A field carrying several of the annotations is added only once.
                        break;
                    }
                }
            }
        }
        return fields;
    }

    /**
     * Looks the resource up with the thread's context class loader, then with this class's
     * loader.
     *
     * @return the resource's stream, or null when neither loader finds it
     */
    public static InputStream getResourceAsStream(String name) {
        InputStream in = null;
        ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
        // A thread may have no context class loader.
        if (contextLoader != null) {
            in = contextLoader.getResourceAsStream(name);
        }
        // Also covers a context loader that does not find the name.
        if (in == null) {
            in = ClassUtil.class.getClassLoader().getResourceAsStream(name);
        }
        return in;
    }

    private static ClassLoader getDefaultClassLoader() {
        // The same fallback as getResourceAsStream.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassUtil.class.getClassLoader();
    }
}
