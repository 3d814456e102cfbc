package com.mathworks.aps.pubsub.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Loads the classes whose names start with a whitelist prefix, and the entries that start with a
 * directLoading prefix, only from the jar files at jarPaths; everything else goes to the parent
 * first.
 */
public class FilteredClassLoader extends DirectLoadURLClassLoader
{
    public FilteredClassLoader(String[] jarPaths, String[] whitelist, String[] directLoading, ClassLoader parent) throws MalformedURLException
    {
        super(concat(whitelist, directLoading), toURLs(jarPaths), parent);
    }

    private static String[] concat(String[] whitelist, String[] directLoading)
    {
        String[] prefixes = new String[whitelist.length + directLoading.length];
        System.arraycopy(whitelist, 0, prefixes, 0, whitelist.length);
        System.arraycopy(directLoading, 0, prefixes, whitelist.length, directLoading.length);
        return prefixes;
    }

    private static URL[] toURLs(String[] jarPaths) throws MalformedURLException
    {
        URL[] urls = new URL[jarPaths.length];
        for (int i = 0; i < jarPaths.length; i++)
        {
            urls[i] = new File(jarPaths[i]).toURI().toURL();
        }
        return urls;
    }
}
