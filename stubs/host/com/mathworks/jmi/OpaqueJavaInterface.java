/*
 * Plain stand-in for the host application's class of this name, which an application embedding
 * this library provides and which can't be had here. ClassLoaderHelper calls its two static
 * members by reflection when it is on the class path. It keeps the class loaders registered with
 * it and finds a class through them.
 */
package com.mathworks.jmi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpaqueJavaInterface
{
    private static final List<ClassLoader> classLoaders = new CopyOnWriteArrayList<ClassLoader>();

    public static void registerClassLoader(ClassLoader classLoader)
    {
        classLoaders.add(classLoader);
    }

    public static Class<?> findClass(String className) throws ClassNotFoundException
    {
        for (ClassLoader classLoader : classLoaders)
        {
            try
            {
                return Class.forName(className, true, classLoader);
            }
            catch (ClassNotFoundException e)
            {
                // try the next registered loader
            }
        }
        throw new ClassNotFoundException(className);
    }
}
