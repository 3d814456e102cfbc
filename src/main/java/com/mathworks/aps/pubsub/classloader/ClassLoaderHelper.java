/*
 * Holds one process-wide FilteredClassLoader for the implementation jars and creates
 * implementation objects through it. initialize builds that loader once, with the system class
 * loader as parent, and offers it to the class named by OPAQUE_JAVA_INTERFACE_CLASS_NAME when that
 * class can be found. Later initialize calls change nothing. createInstance uses that class's
 * findClass when it was found, and otherwise loads through the filtered loader.
 */
package com.mathworks.aps.pubsub.classloader;

import java.lang.reflect.Method;

/**
 * This class is used by PubSub to load the implementation Jars
 */
public final class ClassLoaderHelper
{
    private static final String OPAQUE_JAVA_INTERFACE_CLASS_NAME = "com.mathworks.jmi.OpaqueJavaInterface";

    private static Class opaqueJavaInterfaceClass;
    private static FilteredClassLoader loader = null;
    private static boolean isLoaded = false;

    /**
     * Default name prefixes passed to the filtered loader; the first call to the three-argument
     * initialize replaces them with whatever arrays it receives.
     */
    private static String[] whitelist = new String[]{"com.mathworks.aps.pubsub.impl","com.mathworks.aps.pubsub.utils"};
    private static String[] directLoading = new String[]{"org.eclipse.jetty","com.google.gson", "org.apache.log4j","org.slf4j","org/slf4j","log4j.properties"};
    private static String[] jarPaths;

    public static synchronized void initialize(String[] jarPaths) throws Exception
    {
        initialize(jarPaths, whitelist, directLoading);
    }

    public static synchronized void initialize(String[] jarPaths, String[] whitelist, String[] directLoading) throws Exception
    {
        // Guarded by loader, so repeated calls keep the first configuration even if they pass
        // different arrays. isLoaded is set last, after registration.
        if(loader==null) {
            ClassLoaderHelper.jarPaths = jarPaths;
            ClassLoaderHelper.whitelist = whitelist;
            ClassLoaderHelper.directLoading = directLoading;
            loader = new FilteredClassLoader(jarPaths,whitelist,directLoading, ClassLoader.getSystemClassLoader());
            registerClassLoader(loader);
            isLoaded = true;
        }
    }

    public static synchronized boolean isInitialized()
    {
        return isLoaded;
    }

    public static synchronized String[] getJarPaths()
    {
        return jarPaths;
    }

    public static synchronized String[] getWhitelist()
    {
        return whitelist;
    }

    public static synchronized String[] getDirectLoading()
    {
        return directLoading;
    }

    private static synchronized void registerClassLoader(FilteredClassLoader classloader)
    {
        if (opaqueJavaInterfaceClass == null)
        {
            try
            {
                loadOpaqueJavaInterface();
            }
            catch (ClassNotFoundException e)
            {
                // Purposely left empty
            }
        }

        // Registration is best effort: if the class is absent or the reflective call fails, the
        // loader is still kept and used by createInstance.
        if (opaqueJavaInterfaceClass != null)
        {
            try
            {
                Method registerClassLoaderMethod = opaqueJavaInterfaceClass.getMethod("registerClassLoader",ClassLoader.class);
                registerClassLoaderMethod.invoke(null, classloader);
            }
            catch(Exception e)
            {
                // Purposely left empty
            }
        }
    }

    private static synchronized void loadOpaqueJavaInterface() throws ClassNotFoundException
    {
        if (opaqueJavaInterfaceClass == null)
        {
            try
            {
                opaqueJavaInterfaceClass = Class.forName(OPAQUE_JAVA_INTERFACE_CLASS_NAME);
            }
            catch (Exception e)
            {
                // Purposely left empty
            }
        }
    }
    public static Object createInstance(String className) throws Exception
    {
        // The class is looked up through the static findClass of the class found during
        // initialize, not through the filtered loader.
        if (opaqueJavaInterfaceClass != null)
        {
            Method findClassMethod = opaqueJavaInterfaceClass.getMethod("findClass", String.class);
            Class clazz = (Class) findClassMethod.invoke(null, className);
            return clazz.newInstance();
        }

        // Initializes the class as it loads it; newInstance then needs an accessible no-argument
        // constructor.
        Class clazz = Class.forName(className,true,loader);
        return clazz.newInstance();
    }
}
