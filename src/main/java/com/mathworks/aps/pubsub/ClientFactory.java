/*
 * Builds Client instances by reflectively loading one of two builder classes by name: an in-memory
 * one for the no-argument call, and a remote one when connection parameters are given. Each
 * builder is created at most once and cached in a static field. Loading first tries the caller's
 * class path. If that fails, it finds the implementation jar on disk and hands it to
 * ClassLoaderHelper, which supplies a separate loader from then on.
 */
package com.mathworks.aps.pubsub;

import com.mathworks.aps.pubsub.classloader.ClassLoaderHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Factory object used to get access to the various PubSub Implementations
 */
public class ClientFactory
{
    private static final String IN_MEMORY_CLIENT_BUILDER_CLASS_NAME = "com.mathworks.aps.pubsub.impl.inmemory.InMemoryClientBuilder";
    private static final String REMOTE_CLIENT_BUILDER_CLASS_NAME = "com.mathworks.aps.pubsub.impl.remote.RemoteClientBuilder";

    /**
     * Relative directory, taken from two levels above the API jar's folder, and checked last by
     * getPubSubImplJarURL.
     */
    private static final String PUBSUB_IMPL_JAR_PATH = "aps_impl" + File.separator + "pubsub_impl_java" + File.separator;
    private static final String PUBSUB_IMPL_JAR_NAME = "pubsub_impl.jar";

    /**
     * Volatile so createClient can test for null without a lock; the synchronized load methods
     * check again before creating, so two racing threads build only one builder.
     */
    private static volatile ClientBuilder inMemoryClientBuilder;
    private static volatile ClientBuilder remoteClientBuilder;

    private ClientFactory()
    {
    }

    private static synchronized void loadInMemoryClientBuilder() throws Exception
    {
        if (inMemoryClientBuilder == null)
        {
            inMemoryClientBuilder = (ClientBuilder)createInstance(IN_MEMORY_CLIENT_BUILDER_CLASS_NAME);
        }
    }

    private static synchronized void loadRemoteClientBuilder() throws Exception
    {
        if (remoteClientBuilder == null)
        {
            remoteClientBuilder = (ClientBuilder)createInstance(REMOTE_CLIENT_BUILDER_CLASS_NAME);
        }
    }

    @SuppressWarnings("unchecked")
    public static Object createInstance(String className) throws Exception
    {
        try
        {
            // Class.forName uses this class's loader; any failure here, not only a missing class,
            // falls through to the jar-based loader.
            Class clazz = Class.forName(className);
            return clazz.newInstance();
        }
        catch (Exception e)
        {
            // Load the Implementation Using Filtered Classloader
            if (!ClassLoaderHelper.isInitialized())
            {
                // The helper is set up only on the first fallback, and later calls reuse the
                // loader built from this jar path. The URL path is decoded so that escapes such as
                // %20 become real characters.
                URL pubSubImplJarURL = getPubSubImplJarURL();
                ClassLoaderHelper.initialize(new String[] { URLDecoder.decode(pubSubImplJarURL.getPath(), "UTF-8") });
            }

            return ClassLoaderHelper.createInstance(className);
        }
    }

    private static URL getPubSubImplJarURL() throws Exception
    {
        // Lookup order is the pubsub.impl.path system property, then pubsub_impl.jar beside the
        // API jar, then the aps_impl layout. For an API jar at /opt/x/lib/java/api.jar, the last
        // candidate resolves to /opt/x/aps_impl/pubsub_impl_java/pubsub_impl.jar.
        String pubsubImplPath = System.getProperty("pubsub.impl.path");

        if (pubsubImplPath != null)
        {
            return new File(URLDecoder.decode(pubsubImplPath, "UTF-8")).toURI().toURL();
        }

        // Determine the PubSub API Jar Path
        File apiJarFile = new File(URLDecoder.decode(ClientFactory.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8"));

        // Check if the pubsub_impl.jar is in the same directory
        File sameDirectoryPubSubImplJarFile = new File(apiJarFile.getParentFile(), PUBSUB_IMPL_JAR_NAME);
        if (sameDirectoryPubSubImplJarFile.exists())
        {
            return sameDirectoryPubSubImplJarFile.toURI().toURL();
        }

        File pubsubImplJarFile = new File(apiJarFile.getParentFile(), ".." + File.separator + ".." + File.separator + PUBSUB_IMPL_JAR_PATH + PUBSUB_IMPL_JAR_NAME);

        if (!pubsubImplJarFile.exists())
        {
            throw new FileNotFoundException("Unable to Load the PubSub Implementation");
        }

        return pubsubImplJarFile.toURI().toURL();
    }

    /**
     * Creates a pub/sub client for in memory pub/sub
     * @return The {@link com.mathworks.aps.pubsub.Client} impl
     */
    public static Client createClient() throws ClientException
    {
        if (inMemoryClientBuilder == null)
        {
            try
            {
                loadInMemoryClientBuilder();
            }
            catch (Exception ex)
            {
                // Any loading or instantiation failure, including a missing implementation jar,
                // reaches the caller as a ClientException.
                throw new ClientException(ex);
            }
        }

        return inMemoryClientBuilder.createClient();
    }

    /**
     * Creates a remote pub/sub client
     * @return The {@link Client} impl
     */
    public static Client createClient(Map<String, String> params) throws ClientException
    {
        return createClient(params, null);
    }

    /**
     * Creates a remote pub/sub client
     * @return The {@link Client} impl
     */
    public static Client createClient(Map<String, String> params, LoggerListener loggerListener) throws ClientException
    {
        // A null or empty map is rejected before any loading, so remote creation needs at least
        // one parameter.
        if (params == null || params.size() == 0)
        {
            throw new ClientException("Invalid params");
        }

        if (remoteClientBuilder == null)
        {
            try
            {
                loadRemoteClientBuilder();
            }
            catch (Exception ex)
            {
                throw new ClientException(ex);
            }
        }

        return remoteClientBuilder.createClient(params, loggerListener);
    }
}
