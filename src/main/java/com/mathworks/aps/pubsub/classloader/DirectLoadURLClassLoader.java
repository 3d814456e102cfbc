/*
 * A URLClassLoader that inverts delegation for chosen name prefixes. Classes and resources whose
 * names start with one of these prefixes come only from its own URLs. All other names go through
 * the usual parent-first lookup.
 */
package com.mathworks.aps.pubsub.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import sun.misc.CompoundEnumeration;

public class DirectLoadURLClassLoader extends URLClassLoader
{
    private String[] packagesToDirectlyLoad;

    public DirectLoadURLClassLoader(String[] packagesToDirectlyLoad, URL[] urls, ClassLoader parent)
    {
        super(urls,parent);
        this.packagesToDirectlyLoad = packagesToDirectlyLoad;
    }

    /**
     * Synchronized, so two threads never both define the same class.
     */
    @Override public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
        Class loadedClass = findLoadedClass(name);
        // Checked first because defining the same class twice in one loader throws a LinkageError.
        if(loadedClass==null) {
            for(String pack: this.packagesToDirectlyLoad) {
                // Prefixes match raw names, so a dotted prefix matches class names and a slashed
                // one matches resource paths.
                if(name.startsWith(pack)) {
                    return findClass(name);
                }
            }
            loadedClass = super.loadClass(name);
        }
        return loadedClass;
    }

    @Override
        public Enumeration<URL> getResources(String name) throws IOException {
        for(String pack: this.packagesToDirectlyLoad) {
            if(name.startsWith(pack)) {
                // Wraps only this loader's own results, so parent resources with the same name are
                // left out.
                return new CompoundEnumeration(new Enumeration[] { findResources(name) });
            }
        }
        return super.getResources(name);
    }

    @Override
        public URL getResource(String name) {
        for(String pack: this.packagesToDirectlyLoad) {
            if(name.startsWith(pack)) {
                return findResource(name);
            }
        }
        return super.getResource(name);
    }
}
