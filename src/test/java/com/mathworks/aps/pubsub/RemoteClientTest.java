/*
 * Tests the remote client against a StubServer that is started once for the class, on a free port,
 * with a token already known to it. params builds a login-by-MWA-token map with overrides. create
 * attaches the shared state Recorder and records the client so that closeClients closes it after
 * each test. Coverage includes handshakes in both message versions, validation messages and their
 * timing, publishing by socket and by HTTP POST, reconnection after a server restart, close, and
 * logger output. Several tests read private implementation fields by reflection to watch the
 * socket, the reconnection thread and the HTTP client.
 */
package com.mathworks.aps.pubsub;

import static com.mathworks.aps.pubsub.InMemoryClientTest.assertRefused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.StubServer;

public class RemoteClientTest
{
    /**
     * The server receives this token at start, so a client given it as credentials.apstoken
     * connects without the authnz login.
     */
    private static final String GIVEN_TOKEN = "token-given-at-start";
    private static int port;
    private static StubServer server;

    private final List<Client> clients = new ArrayList<>();
    private final Recorder state = new Recorder();

    @BeforeClass
    public static void startServer() throws Exception
    {
        port = freePort();
        server = new StubServer(port, GIVEN_TOKEN);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    @After
    public void closeClients()
    {
        for (Client client : clients)
        {
            client.close();
        }
    }

    /**
     * Binding port 0 lets the OS pick an unused port; the socket is closed before the number is
     * returned, so the port can be taken again before the server binds it.
     */
    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /** Login by MWA token against the server on the given port; each pair of extra sets (or, with null, removes) a param. */
    static Map<String, String> params(int port, String... extra)
    {
        Map<String, String> params = new HashMap<>();
        params.put("service.url", "ws://127.0.0.1:" + port + "/websocket/agent");
        params.put("service.name", "demo");
        params.put("credentials.user", "me");
        params.put("credentials.mwatoken", "mwa-token");
        params.put("authnz.url", "http://127.0.0.1:" + port + "/authnz");
        // extra is read in key/value pairs. For example, ('authnz.url', null) removes that key and
        // ('service.name', 'x') replaces it. An odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < extra.length; i += 2)
        {
            if (extra[i + 1] == null) params.remove(extra[i]);
            else params.put(extra[i], extra[i + 1]);
        }
        return params;
    }

    private Client create(Map<String, String> params)
    {
        Client client = ClientFactory.createClient(params);
        client.addStateListener(state);
        clients.add(client);
        return client;
    }

    @Test
    public void loginByMwaTokenHandshakesInBothMessageVersions() throws Exception
    {
        // With the default message versions and service name 'demo', the reported namespace is
        // '/demo'.
        assertEquals("/demo", create(params(port)).getTopicNameSpace());

        // With both versions set to 1.0.0, subscribing still works but getTopicNameSpace throws
        // ClientException.
        Client older = create(params(port, "pubsub.msg.version", "1.0.0", "authnz.msg.version", "1.0.0"));
        older.subscribe("/older", state);
        state.await("subscribed /older");
        try
        {
            older.getTopicNameSpace();
            fail();
        }
        catch (ClientException expected)
        {
        }
    }

    @Test
    public void tokenGivenToTheServerAtStartNeedsNoLogin() throws Exception
    {
        // The MWA token and authnz URL are removed, so the server's given token is the only
        // credential.
        Client client = create(params(port, "credentials.apstoken", GIVEN_TOKEN, "credentials.mwatoken", null, "authnz.url", null));
        client.subscribe("/given", state);
        state.await("subscribed /given");
    }

    @Test
    public void mistakesAreRefusedWithTheCodesOwnMessages() throws Exception
    {
        // An empty map is refused before any individual param is checked.
        assertRefused("Invalid params", () -> ClientFactory.createClient(new HashMap<String, String>()));
        // Each case pairs a param map with the expected start of the error message. The last two
        // fail only after contacting the server: an empty MWA token fails at login, and an unknown
        // token with requires.initial.connection fails by handshake timeout.
        Object[][] cases = {
                { params(port, "service.name", null), "'service.name' is not set" },
                { params(port, "service.url", "http://127.0.0.1:1/websocket/agent"), "'service.url' should start with 'ws://' or 'wss://'" },
                { params(port, "service.url", "ws://127.0.0.1:1/agent"), "Invalid URI for 'service.url'" },
                { params(port, "credentials.user", null), "'user' is not properly set" },
                { params(port, "credentials.mwatoken", null), "Tokens are not properly set." },
                { params(port, "authnz.url", null), "'authnz.url' is not set" },
                { params(port, "requires.initial.connection", "yes"), "Invalid value for 'requires.initial.connection' : yes" },
                { params(port, "always.use.post.for.publish", "1"), "Invalid value for 'always.use.post.for.publish' : 1" },
                { params(port, "connection.maxretry", "0"), "Invalid value for 'connection.maxretry' : 0" },
                { params(port, "connection.retryintervals", "1;x"), "Invalid value for 'connection.retryintervals' : 1;x" },
                { params(port, "credentials.mwatoken", ""), "Aps Login Failure. Server Fault: InvalidCredentials" },
                { params(port, "credentials.apstoken", "refused", "requires.initial.connection", "true"), "Initial HandShake Timed out" } };
        for (Object[] mistake : cases)
        {
            long start = System.currentTimeMillis();
            try
            {
                @SuppressWarnings("unchecked")
                Map<String, String> params = (Map<String, String>) mistake[0];
                // The client is recorded in case creation succeeds, so closeClients still closes
                // it.
                clients.add(ClientFactory.createClient(params));
                fail("accepted " + mistake[0]);
            }
            catch (ClientException | IllegalArgumentException e)
            {
                // Either exception type is accepted, and startsWith lets the message carry more
                // detail after the expected text.
                assertTrue(e.getMessage(), e.getMessage().startsWith((String) mistake[1]));
            }
            // Every refusal, including the handshake timeout, must come within 20 seconds.
            assertTrue("the refusal took too long", System.currentTimeMillis() - start < 20000);
        }
    }

    @Test
    public void subscriptionsReceiveWhatAnyClientPublishesUntilUnsubscribed() throws Exception
    {
        Client subscriber = create(params(port));
        // The second client uses the given token, so messages cross between clients with different
        // credentials.
        Client other = create(params(port, "credentials.apstoken", GIVEN_TOKEN));
        Recorder wildcard = new Recorder();
        Recorder exact = new Recorder();
        subscriber.subscribe("/r/*", wildcard);
        subscriber.subscribe("/r/x", exact);
        state.await("subscribed /r/*", "subscribed /r/x");

        other.publish("/r/x", "from-other");
        // A client also receives what it publishes itself.
        subscriber.publish("/r/x", "from-self");
        wildcard.await("received /r/x from-other", "received /r/x from-self");
        exact.await("received /r/x from-other", "received /r/x from-self");

        subscriber.unsubscribe("/r/x", exact);
        state.await("unsubscribed /r/x");
        other.publish("/r/x", "late");
        other.publish("/r/y", "marker");
        wildcard.await("received /r/x late", "received /r/y marker");
        // exact keeps only the two messages from before unsubscribing, while the /r/y marker shows
        // that later traffic still reaches the wildcard.
        assertEquals(2, exact.events.size());
    }

    @Test
    public void publishesGoBySocketOrPostAndAllArrive() throws Exception
    {
        Recorder received = new Recorder();
        create(params(port)).subscribe("/p/**", received);
        state.await("subscribed /p/**");
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        Client client = create(params(port));
        // Created directly so it can take a logger lambda, which means it must be registered in
        // clients and given the state listener by hand.
        Client postOnly = ClientFactory.createClient(params(port, "always.use.post.for.publish", "true"), (level, message) -> log.add(message));
        postOnly.addStateListener(state);
        clients.add(postOnly);

        client.publish("/p/socket", "1");
        postOnly.publish("/p/post", "2");
        client.publish(Arrays.asList("/p/list1", "/p/list2"), "3");
        client.publish(new ArrayList<>(Arrays.asList(new PublishEvent("/p/batch1", "4"), new PublishEvent("/p/batch2", "5"))));
        String[] topicsAndMessages = { "/p/socket 1", "/p/post 2", "/p/list1 3", "/p/list2 3", "/p/batch1 4", "/p/batch2 5" };
        for (String topicAndMessage : topicsAndMessages)
        {
            state.await("published " + topicAndMessage);
            received.await("received " + topicAndMessage);
        }
        // An async HTTP send line naming /p/post shows that the post-only client published over
        // HTTP.
        waitFor(() -> log.stream().anyMatch(line -> line.startsWith("HTTP.SEND  Async") && line.contains("/p/post")));
    }

    @Test
    public void clientReconnectsAndResubscribesWhenTheServerComesBack() throws Exception
    {
        // A separate server that can be stopped and restarted without affecting the class-wide
        // one.
        int secondPort = freePort();
        StubServer second = new StubServer(secondPort);
        second.start();
        try
        {
            Client client = create(params(secondPort, "connection.retryintervals", "1"));
            client.subscribe("/lost", state);
            state.await("subscribed /lost");
            // Reflection reaches the socket wrapper and its Jetty WebSocketClient, so the stopping
            // of the dropped link can be observed.
            Object webSocket = field(client, "apsWebSocketClient");
            WebSocketClient dropped = (WebSocketClient) field(webSocket, "webSocketClient");

            second.stop();
            state.await("disconnected");
            // While disconnected, subscribe and each publish report failure through the state
            // listener instead of throwing.
            client.subscribe("/other", state);
            client.publish("/lost", "while-down");
            client.publish(Arrays.asList("/lost", "/other"), "list-while-down");
            state.await("subscribe failed /other", "publish failed /lost while-down",
                    "publish failed /lost list-while-down", "publish failed /other list-while-down");
            // the next attempt stops the client of the dropped link
            waitFor(() -> dropped.isStopped() && dropped.getHttpClient().isStopped());

            second.start();
            state.await("reconnected");
            // A new client publishes after the reconnect; the old client's /lost listener
            // receiving it shows the subscription was restored.
            create(params(secondPort)).publish("/lost", "back");
            state.await("received /lost back");

            // closed while the link is down and reconnection waits between attempts
            second.stop();
            state.awaitCount("disconnected", 2);
            Thread reconnection = (Thread) field(webSocket, "autoReconnection");
            // Waits until the reconnection thread is in sleep between attempts, so close lands
            // during that wait.
            waitFor(() -> Arrays.stream(reconnection.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("sleep")));
            // Read again here because the field may now hold a different client from the one
            // captured before the first drop.
            WebSocketClient last = (WebSocketClient) field(webSocket, "webSocketClient");
            client.close();
            waitFor(() -> last.isStopped() && last.getHttpClient().isStopped());
        }
        finally
        {
            // The server is stopped again even when the test body already stopped it.
            second.stop();
        }
    }

    @Test
    public void closeReportsSubscriptionsAndStopsTheConnection() throws Exception
    {
        Client client = create(params(port));
        client.subscribe("/c1", state);
        client.subscribe("/c2", state);
        state.await("subscribed /c1", "subscribed /c2");

        client.close();
        state.await("unsubscribed /c1", "unsubscribed /c2", "closed");
        assertRefused("Invalid subscribe call on a closed client", () -> client.subscribe("/c1", state));
        assertRefused("Invalid publish call on a closed client", () -> client.publish("/c1", "m"));

        Object webSocket = field(client, "apsWebSocketClient");
        Thread reconnection = (Thread) field(webSocket, "autoReconnection");
        HttpClient httpClient = (HttpClient) field(field(client, "apsHttpClient"), "httpClient");
        // After close, the reconnection thread must end, the HTTP client must stop, and the socket
        // must report not connected.
        waitFor(() -> !reconnection.isAlive() && httpClient.isStopped()
                && !((com.mathworks.aps.pubsub.impl.remote.APSWebSocketClient) webSocket).isConnected());
    }

    @Test
    public void loggerListenerReceivesTheSocketTraffic() throws Exception
    {
        List<String> log = Collections.synchronizedList(new ArrayList<String>());
        Client client = ClientFactory.createClient(params(port), (level, message) -> {
            // Only INFO lines are kept.
            if (level == LoggerLevel.INFO) log.add(message);
        });
        clients.add(client);
        client.addStateListener(state);
        client.subscribe("/logged", state);
        state.await("subscribed /logged");
        // WS.SEND and WS.RECEIVE mark outgoing and incoming socket traffic; both the subscribe
        // request and its response must be logged.
        waitFor(() -> log.stream().anyMatch(line -> line.startsWith("WS.SEND") && line.contains("\"subscribe\""))
                && log.stream().anyMatch(line -> line.startsWith("WS.RECEIVE") && line.contains("subscribeResponse")));
    }

    private static Object field(Object owner, String name) throws Exception
    {
        // getDeclaredField searches only the runtime class itself, so each name must be declared
        // directly on that class, not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Gives the general condition wait a generic failure message, after Recorder's 30-second
        // limit.
        Recorder.waitFor(() -> "condition not met in time", condition);
    }
}
