/*
 * Checks three things about the class-loading support, using only the libraries and main classes
 * already on the test class path. ClassLoaderHelper keeps the settings from its first initialize
 * call and builds objects through a FilteredClassLoader that still shares the public pub/sub
 * interfaces. DirectLoadURLClassLoader resolves the listed prefixes only from its own URLs and
 * sends every other name to its parent. Two threads that load the same class at the same moment
 * get a single definition.
 */
package com.mathworks.aps.pubsub.classloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.mathworks.aps.pubsub.Client;
import com.mathworks.aps.pubsub.ClientBuilder;
import com.mathworks.aps.pubsub.ClientFactory;
import com.mathworks.aps.pubsub.Recorder;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ClassLoadersTest
{
    private static final String GSON_CLASS = "com/google/gson/Gson.class";
    private static final String[] GSON_PREFIXES = { "com.google.gson", "com/google/gson" };

    @Test
    public void helperKeepsItsFirstSetupAndCreatesInstancesThroughTheFilteredLoader() throws Exception
    {
        // Going through toURI turns the code-source URL into a file path with escaped characters
        // such as %20 decoded, which works whether the main classes are a directory or a jar.
        String mainClasses = new File(ClientFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        ClassLoaderHelper.initialize(new String[] { mainClasses });
        String[] whitelist = ClassLoaderHelper.getWhitelist();
        String[] directLoading = ClassLoaderHelper.getDirectLoading();
        // The helper's setup is static, and this test expects the first initialize to stick. So it
        // also relies on no earlier initialize in the same JVM. assertSame then checks that the
        // old array instances are kept, not just equal contents.
        ClassLoaderHelper.initialize(new String[] { "other.jar" }, new String[] { "x" }, new String[] { "y" });
        assertArrayEquals(new String[] { mainClasses }, ClassLoaderHelper.getJarPaths());
        assertSame(whitelist, ClassLoaderHelper.getWhitelist());
        assertSame(directLoading, ClassLoaderHelper.getDirectLoading());
        assertTrue(ClassLoaderHelper.isInitialized());

        Object builder = ClassLoaderHelper.createInstance("com.mathworks.aps.pubsub.impl.inmemory.InMemoryClientBuilder");
        assertTrue(builder.getClass().getClassLoader() instanceof FilteredClassLoader);
        // This cast succeeds only if ClientBuilder, as seen by the filtered loader's class, is the
        // same Class object the test sees. That requires the loader to delegate that interface to
        // its parent.
        Client client = ((ClientBuilder) builder).createClient();
        Recorder recorder = new Recorder();
        // The recorder is registered as a state listener before subscribing, so the subscribe
        // confirmation awaited below can reach it.
        client.addStateListener(recorder);
        client.subscribe("/loaded", recorder);
        recorder.await("subscribed /loaded");
        client.publish("/loaded", "m");
        recorder.await("received /loaded m");
        client.close();
    }

    @Test
    public void listedPrefixesLoadOnlyFromTheLoadersOwnUrls() throws Exception
    {
        URL gsonJar = Gson.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader parent = getClass().getClassLoader();
        // Both loaders list the Gson prefixes in dotted and slash form, for class names and
        // resource paths. Their shared parent can also see Gson, so any Gson they return from the
        // parent would show up.
        try (DirectLoadURLClassLoader own = new DirectLoadURLClassLoader(GSON_PREFIXES, new URL[] { gsonJar }, parent);
             DirectLoadURLClassLoader empty = new DirectLoadURLClassLoader(GSON_PREFIXES, new URL[0], parent))
        {
            Class<?> ownGson = own.loadClass("com.google.gson.Gson");
            // A Class object different from the test's own Gson proves the loader defined the
            // class from its URL instead of delegating.
            assertNotSame(Gson.class, ownGson);
            assertSame(own, ownGson.getClassLoader());
            assertSame(ownGson, own.loadClass("com.google.gson.Gson"));
            assertEquals(1, Collections.list(own.getResources(GSON_CLASS)).size());
            // One resource from own and one from the parent means own's lookup for a listed path
            // does not append the parent's copy.
            assertEquals(1, Collections.list(parent.getResources(GSON_CLASS)).size());
            assertNotNull(own.getResource(GSON_CLASS));

            try
            {
                // With no URLs there is nowhere to find Gson, and a listed prefix never falls back
                // to the parent, so this must throw.
                empty.loadClass("com.google.gson.Gson");
                fail("loaded the parent's copy");
            }
            catch (ClassNotFoundException expected)
            {
            }
            assertNull(empty.getResource(GSON_CLASS));
            assertTrue(Collections.list(empty.getResources(GSON_CLASS)).isEmpty());

            // A name outside the prefixes is delegated, giving the identical Client class the test
            // uses.
            assertSame(Client.class, empty.loadClass("com.mathworks.aps.pubsub.Client"));
            assertNotNull(empty.getResource("com/mathworks/aps/pubsub/Client.class"));
            assertEquals(Collections.list(parent.getResources("META-INF/MANIFEST.MF")), Collections.list(empty.getResources("META-INF/MANIFEST.MF")));
        }
    }

    @Test
    public void twoThreadsLoadingTheSameClassAtOnceGetOneDefinition() throws Exception
    {
        URL gsonJar = Gson.class.getProtectionDomain().getCodeSource().getLocation();
        ExecutorService threads = Executors.newFixedThreadPool(2);
        try
        {
            // Fifty fresh loaders give the race many chances to overlap. A second definition in
            // one loader would throw LinkageError, which reaches get() wrapped in an
            // ExecutionException.
            for (int i = 0; i < 50; i++)
            {
                try (DirectLoadURLClassLoader loader = new DirectLoadURLClassLoader(GSON_PREFIXES, new URL[] { gsonJar }, getClass().getClassLoader()))
                {
                    // The barrier lets both tasks call loadClass together. It needs the pool's two
                    // threads, because with one thread the first task would wait forever.
                    CyclicBarrier together = new CyclicBarrier(2);
                    Callable<Class<?>> load = () -> {
                        together.await();
                        return loader.loadClass("com.google.gson.Gson");
                    };
                    Future<Class<?>> first = threads.submit(load);
                    Future<Class<?>> second = threads.submit(load);
                    assertSame(first.get(), second.get());
                }
            }
        }
        finally
        {
            threads.shutdown();
        }
    }
}
