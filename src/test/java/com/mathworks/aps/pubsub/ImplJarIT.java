/*
 * Copies the built API and implementation jars into temporary folders in different layouts, then
 * runs example/PubSubExample.java in a child JVM. The child's class path holds only the API jar,
 * plus a stub-class directory in one case. Each run's class-load log shows which file every class
 * came from. Most tests also assert that the example printed its subscribe, receive, publish and
 * close lines; the test with no implementation jar expects the factory's error text instead. The
 * remote case starts a StubServer on a free port and passes its URLs as key=value arguments.
 */
package com.mathworks.aps.pubsub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubserver.StubServer;

/**
 * Runs the example in child JVMs whose class path holds only the API jar, in each layout of pubsub_impl.jar.
 */
public class ImplJarIT
{
    /**
     * These paths are relative to the working directory, so both jars must already be built under
     * target.
     */
    private static final File API_JAR = new File("target/pubsub-1.0.0.jar");
    private static final File IMPL_JAR = new File("target/pubsub_impl.jar");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File copy(File jar, File dir, String name) throws Exception
    {
        dir.mkdirs();
        // Files.copy throws if the target already exists, so each name is copied only once per
        // folder.
        return Files.copy(jar.toPath(), new File(dir, name).toPath()).toFile();
    }

    private String runExample(String classPath, List<String> jvmOptions, String... args) throws Exception
    {
        // -Xlog:class+load=info makes the child JVM print one line per loaded class, including its
        // source; assertLoadedFrom searches those lines.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Xlog:class+load=info"));
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", classPath, "example/PubSubExample.java"));
        command.addAll(Arrays.asList(args));
        File output = folder.newFile();
        // Standard error goes to the same file, so error text and class-load lines end up together
        // with the example's output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        // A child that has not ended after 90 seconds fails the test.
        assertTrue("the example did not end", process.waitFor(90, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(output.toPath()));
    }

    private static void assertLoadedFrom(String output, String jarName, String... classNames)
    {
        for (String className : classNames)
        {
            // (?s) lets .* span lines. The pattern needs '] ', the escaped class name, ' source:
            // ', then any non-space path ending in jarName, then a newline. For example, ']
            // com.x.Y source: file:/tmp/beside/pubsub_impl.jar' matches jarName 'pubsub_impl.jar'.
            assertTrue(className + " not from " + jarName + ":\n" + output,
                    output.matches("(?s).*\\] " + className.replace(".", "\\.") + " source: \\S*" + jarName + "\n.*"));
        }
    }

    private static void assertWorked(String output)
    {
        for (String line : new String[] { "subscribed to /demo/a", "received 'one' on /demo/a", "received 'two' on /demo/a",
                "published 'one' on /demo/a", "published 'two' on /demo/a", "closed" })
        {
            // Each expected line must be followed by a newline, so it has to end the printed line
            // rather than start a longer one.
            assertTrue(line + " missing:\n" + output, output.contains(line + "\n"));
        }
    }

    @Test
    public void implJarBesideTheApiJarServesBothKindsOfClient() throws Exception
    {
        File dir = folder.newFolder("beside");
        String api = copy(API_JAR, dir, "pubsub-1.0.0.jar").getPath();
        copy(IMPL_JAR, dir, "pubsub_impl.jar");

        String inMemory = runExample(api, new ArrayList<String>(), "/demo/a", "one", "two");
        assertWorked(inMemory);
        assertLoadedFrom(inMemory, "pubsub_impl.jar", "com.mathworks.aps.pubsub.impl.inmemory.InMemoryClientImpl",
                "com.mathworks.aps.pubsub.utils.TopicsUtils");
        assertLoadedFrom(inMemory, "pubsub-1.0.0.jar", "com.mathworks.aps.pubsub.Client", "com.mathworks.aps.pubsub.ClientBuilder",
                "com.mathworks.aps.pubsub.StateListenerAdapter", "com.mathworks.aps.pubsub.TopicListener");
        // Without the stub directory on the class path, no OpaqueJavaInterface class may appear in
        // the log.
        assertFalse(inMemory.contains("OpaqueJavaInterface"));

        // freePort closes its socket before returning, so the port is only likely to still be free
        // when the stub server binds it.
        int port = RemoteClientTest.freePort();
        StubServer server = new StubServer(port);
        server.start();
        try
        {
            // The key=value arguments make the example build a remote client against the stub
            // server's websocket and authnz paths.
            String remote = runExample(api, new ArrayList<String>(), "service.url=ws://127.0.0.1:" + port + "/websocket/agent",
                    "service.name=demo", "credentials.user=me", "credentials.mwatoken=mwa", "authnz.url=http://127.0.0.1:" + port + "/authnz",
                    "/demo/a", "one", "two");
            assertWorked(remote);
            assertLoadedFrom(remote, "pubsub_impl.jar", "com.mathworks.aps.pubsub.impl.remote.RemoteClientImpl",
                    "org.eclipse.jetty.websocket.client.WebSocketClient", "com.google.gson.JsonParser");
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void implPathPropertyIsDecodedAndWinsOverTheJarBeside() throws Exception
    {
        File dir = folder.newFolder("api");
        String api = copy(API_JAR, dir, "pubsub-1.0.0.jar").getPath();
        // A file that is not a jar sits beside the API jar, so the run only works if the
        // property's path is used instead.
        Files.write(new File(dir, "pubsub_impl.jar").toPath(), "not a jar".getBytes());
        File implDir = new File(folder.getRoot(), "with space");
        // The space is written as %20, so the property value must be decoded before the file can
        // be found.
        String implPath = copy(IMPL_JAR, implDir, "pubsub_impl.jar").getPath().replace(" ", "%20");

        String output = runExample(api, Arrays.asList("-Dpubsub.impl.path=" + implPath), "/demo/a", "one", "two");
        assertWorked(output);
        // The expected logged source keeps the encoded 'with%20space' form.
        assertLoadedFrom(output, "with%20space/pubsub_impl.jar", "com.mathworks.aps.pubsub.impl.inmemory.InMemoryClientImpl");
    }

    @Test
    public void implJarIsFoundAtTheInstallationRelativePlace() throws Exception
    {
        File root = folder.newFolder("install");
        String api = copy(API_JAR, new File(root, "a/b"), "pubsub-1.0.0.jar").getPath();
        // The implementation jar goes under aps_impl/pubsub_impl_java, two levels above the API
        // jar's a/b folder.
        copy(IMPL_JAR, new File(root, "aps_impl/pubsub_impl_java"), "pubsub_impl.jar");

        String output = runExample(api, new ArrayList<String>(), "/demo/a", "one", "two");
        assertWorked(output);
        assertLoadedFrom(output, "aps_impl/pubsub_impl_java/pubsub_impl.jar", "com.mathworks.aps.pubsub.impl.inmemory.InMemoryClientImpl");
    }

    @Test
    public void missingImplJarIsReported() throws Exception
    {
        // Only the API jar is copied, into a nested folder with no implementation jar anywhere
        // near it.
        String api = copy(API_JAR, new File(folder.newFolder("none"), "a"), "pubsub-1.0.0.jar").getPath();

        String output = runExample(api, new ArrayList<String>(), "/demo/a", "one");
        // The example catches the factory's exception and prints it, so the check reads the
        // printed cause chain instead of an exit status.
        assertTrue(output, output.contains("Error: com.mathworks.aps.pubsub.ClientException: java.io.FileNotFoundException: "
                + "Unable to Load the PubSub Implementation"));
    }

    @Test
    public void hostInterfaceOnTheClassPathRegistersTheLoaderAndFindsTheClasses() throws Exception
    {
        File dir = folder.newFolder("host");
        String api = copy(API_JAR, dir, "pubsub-1.0.0.jar").getPath();
        copy(IMPL_JAR, dir, "pubsub_impl.jar");

        // The extra class-path entry supplies com.mathworks.jmi.OpaqueJavaInterface; that class
        // must load from the directory, while the client class still loads from the jar.
        String output = runExample(api + File.pathSeparator + "target/host-stub-classes", new ArrayList<String>(), "/demo/a", "one", "two");
        assertWorked(output);
        assertLoadedFrom(output, "host-stub-classes/", "com.mathworks.jmi.OpaqueJavaInterface");
        assertLoadedFrom(output, "pubsub_impl.jar", "com.mathworks.aps.pubsub.impl.inmemory.InMemoryClientImpl");
    }
}
