/*
 * Exercises the in-memory client returned by ClientFactory.createClient() with no params. Both
 * clients share one Recorder as state listener, and what one client publishes reaches the other's
 * subscriptions. Each check waits for recorded text lines instead of sleeping for a fixed time.
 * Coverage includes topic matching with '*' and '**', multi-topic and batch publish, unsubscribe,
 * close, argument checks with exact ClientException messages, and each ExecutorServiceAllocator
 * mode. The executor mode is global state, so the mode test restores NOTHING_SHARED_MODE in
 * finally.
 */
package com.mathworks.aps.pubsub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mathworks.aps.pubsub.impl.BaseClientImpl;
import com.mathworks.aps.pubsub.impl.ExecutorServiceAllocator;
import com.mathworks.aps.pubsub.impl.ExecutorServiceAllocator.Mode;
import com.mathworks.aps.pubsub.impl.ExecutorServiceGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class InMemoryClientTest
{
    /**
     * Both clients report into this one list, so it holds text such as 'subscribed /demo/a' from
     * either of them.
     */
    private final Recorder state = new Recorder();
    private Client subscriber;
    private Client publisher;

    @Before
    public void createClients()
    {
        subscriber = ClientFactory.createClient();
        publisher = ClientFactory.createClient();
        subscriber.addStateListener(state);
        publisher.addStateListener(state);
    }

    @After
    public void closeClients()
    {
        // Runs even when a test already closed the client; the close test shows that a repeated
        // close returns a future that is already done.
        subscriber.close();
        publisher.close();
    }

    @Test
    public void subscribedListenerReceivesWhatAnotherClientPublishesOnItsTopicOnly() throws Exception
    {
        Recorder onA = new Recorder();
        Recorder onB = new Recorder();
        subscriber.subscribe("/demo/a", onA);
        subscriber.subscribe("/demo/b", onB);
        state.await("subscribed /demo/a", "subscribed /demo/b");

        publisher.publish("/demo/a", "one");
        // Once the marker on /demo/b has arrived, onB's list must hold only that marker, with
        // nothing from /demo/a.
        publisher.publish("/demo/b", "marker");
        onA.await("received /demo/a one");
        onB.await("received /demo/b marker");
        assertEquals("[received /demo/b marker]", onB.events.toString());
    }

    @Test
    public void wildcardSubscriptionsReceiveEachMatchingMessageOnce() throws Exception
    {
        Recorder single = new Recorder();
        Recorder all = new Recorder();
        subscriber.subscribe("/demo/*", single);
        subscriber.subscribe("/demo/a", single);
        subscriber.subscribe("/demo/**", all);
        state.await("subscribed /demo/*", "subscribed /demo/a", "subscribed /demo/**");

        publisher.publish("/demo/a", "one");
        publisher.publish("/demo/b/c", "deep");
        publisher.publish("/demo/d", "marker");
        single.await("received /demo/d marker");
        all.await("received /demo/a one", "received /demo/b/c deep", "received /demo/d marker");
        assertEquals("[received /demo/a one, received /demo/d marker]", single.events.toString());
    }

    @Test
    public void publishDeliversAndReportsSuccess() throws Exception
    {
        subscriber.subscribe("/demo/a", state);
        state.await("subscribed /demo/a");
        publisher.publish("/demo/a", "one");
        state.await("published /demo/a one", "received /demo/a one");
    }

    @Test
    public void publishToSeveralTopicsSkipsInvalidOnes() throws Exception
    {
        subscriber.subscribe("/demo/**", state);
        state.await("subscribed /demo/**");
        // 'demo' has no leading slash; it is skipped without an exception, and only the two valid
        // topics report success.
        publisher.publish(Arrays.asList("/demo/a", "demo", "/demo/b"), "m");
        state.await("published /demo/a m", "published /demo/b m", "received /demo/a m", "received /demo/b m");
        publisher.publish("/demo/c", "marker");
        state.await("received /demo/c marker");
        // Exactly three 'published' events are expected: the two valid list topics plus the
        // marker, so none is reported for 'demo'.
        assertEquals(3, state.events.stream().filter(e -> e.startsWith("published")).count());
    }

    @Test
    public void publishBatchDropsInvalidEventsAndDeliversTheRestInOrder() throws Exception
    {
        Recorder received = new Recorder();
        subscriber.subscribe("/demo/**", received);
        state.await("subscribed /demo/**");
        List<PublishEvent> events = new ArrayList<>(Arrays.asList(new PublishEvent("/demo/a", "1"),
                new PublishEvent("/demo/", "bad"), new PublishEvent("/demo/b", "2")));

        // publish removes the invalid '/demo/' event from the caller's list, leaving two entries,
        // so the list passed in must be mutable.
        publisher.publish(events);
        assertEquals(2, events.size());
        state.await("published /demo/a 1", "published /demo/b 2");
        received.await("received /demo/b 2");
        assertEquals("[received /demo/a 1, received /demo/b 2]", received.events.toString());
    }

    @Test
    public void unsubscribeStopsDelivery() throws Exception
    {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder third = new Recorder();
        subscriber.subscribe("/demo/a", first);
        subscriber.subscribe("/demo/b", second);
        subscriber.subscribe("/demo/b", third);
        subscriber.subscribe("/demo/c", state);
        state.await("subscribed /demo/a", "subscribed /demo/c");
        // Each of the two listeners on /demo/b produces its own success event.
        assertEquals(2, state.count("subscribed /demo/b"));

        subscriber.unsubscribe("/demo/a", first);
        // Unsubscribing by topic alone removes both /demo/b listeners and reports each one, which
        // the count of two checks later.
        subscriber.unsubscribe("/demo/b");
        state.await("unsubscribed /demo/a");
        publisher.publish("/demo/a", "late");
        publisher.publish("/demo/b", "late");
        publisher.publish("/demo/c", "marker");
        // The /demo/c marker is awaited first, so late deliveries to the removed listeners would
        // already be recorded before the size check.
        state.await("received /demo/c marker");
        assertEquals(2, state.count("unsubscribed /demo/b"));
        assertEquals(0, first.events.size() + second.events.size() + third.events.size());
    }

    @Test
    public void closeReportsSubscriptionsThenRefusesEveryCall() throws Exception
    {
        subscriber.subscribe("/demo/a", state);
        state.await("subscribed /demo/a");
        // get blocks until the close future completes; the unsubscription of /demo/a must then be
        // recorded before 'closed'.
        subscriber.close().get();
        state.await("unsubscribed /demo/a", "closed");
        assertTrue(state.events.indexOf("unsubscribed /demo/a") < state.events.indexOf("closed"));

        assertRefused("Invalid subscribe call on a closed client", () -> subscriber.subscribe("/demo/a", state));
        assertRefused("Invalid unsubscribe call on a closed client", () -> subscriber.unsubscribe("/demo/a", state));
        assertRefused("Invalid unsubscribe call on a closed client", () -> subscriber.unsubscribe("/demo/a"));
        assertRefused("Invalid publish call on a closed client", () -> subscriber.publish("/demo/a", "m"));
        assertRefused("Invalid publish call on a closed client", () -> subscriber.publish(Arrays.asList("/demo/a"), "m"));
        assertRefused("Invalid publish call on a closed client", () -> subscriber.publish(new ArrayList<PublishEvent>()));
        assertTrue(subscriber.close().isDone());
    }

    @Test
    public void harmlessMistakesAreRefusedAndNothingIsSent() throws Exception
    {
        // Rejected topics are: no leading slash, a trailing slash, three stars, and null. Each
        // message is built from the topic, so null gives 'Invalid topic : [null]'.
        for (String topic : new String[] { "a", "/a/", "/a/***", null })
        {
            assertRefused("Invalid topic : [" + topic + "]", () -> publisher.subscribe(topic, state));
            assertRefused("Invalid topic : [" + topic + "]", () -> publisher.unsubscribe(topic, state));
            assertRefused("Invalid topic : [" + topic + "]", () -> publisher.unsubscribe(topic));
            assertRefused("Invalid topic : [" + topic + "]", () -> publisher.publish(topic, "m"));
        }
        assertRefused("null topicListener.", () -> publisher.subscribe("/a", null));
        assertRefused("null topicListener.", () -> publisher.unsubscribe("/a", null));
        assertRefused("null message.", () -> publisher.publish("/a", null));
        assertRefused("null message.", () -> publisher.publish(Arrays.asList("/a"), null));
        assertRefused("null message.", () -> publisher.publish((List<PublishEvent>) null));
        assertRefused("null value for stateListener.", () -> { publisher.addStateListener(null); return null; });

        publisher.subscribe("/a", state);
        state.await("subscribed /a");
        // Only the final valid subscribe produced an event, so none of the refused calls reached
        // the state listener.
        assertEquals("[subscribed /a]", state.events.toString());
    }

    @Test
    public void everyExecutorModeServesSubscribePublishAndClose() throws Exception
    {
        try
        {
            for (Mode mode : Mode.values())
            {
                ExecutorServiceAllocator.setExecutorServiceGroup(mode);
                Recorder recorder = new Recorder();
                Client first = ClientFactory.createClient();
                Client second = ClientFactory.createClient();
                first.addStateListener(recorder);
                second.addStateListener(recorder);
                second.subscribe("/mode", recorder);
                recorder.await("subscribed /mode");

                // The first client closes before the second publishes, so in every mode the
                // surviving client must still publish, receive and close.
                first.close();
                recorder.await("closed");
                second.publish("/mode", mode.name());
                recorder.await("published /mode " + mode, "received /mode " + mode);
                second.close();
                recorder.await("unsubscribed /mode");
                recorder.awaitCount("closed", 2);
                // After the last close, the second client's scheduled-task executor must be shut
                // down in every mode.
                Recorder.waitFor(() -> mode + " left its executors running",
                        () -> ((BaseClientImpl) second).getScheduledTasksExecutor().isShutdown());
            }
        }
        finally
        {
            ExecutorServiceAllocator.setExecutorServiceGroup(Mode.NOTHING_SHARED_MODE);
        }
    }

    @Test
    public void sharedExecutorsCountTheClientsThatTakeAndReleaseThemOnOtherThreads() throws Exception
    {
        // After two million take-and-release calls split over two threads, the active-client count
        // must be back at its starting value. The timeout executor must still be running, because
        // held still has a reference.
        for (Mode mode : new Mode[] { Mode.SHARED_JVM_MODE, Mode.COMPACTED_SHARED_JVM_MODE })
        {
            // Holding this group keeps its active count above zero for the whole loop.
            ExecutorServiceGroup held = ExecutorServiceAllocator.getExecutorServiceGroup(mode);
            int before = held.getActiveClients();
            Runnable takeAndRelease = () -> {
                for (int i = 0; i < 1000000; i++)
                {
                    ExecutorServiceAllocator.getExecutorServiceGroup(mode).releaseExecutors();
                }
            };
            Thread other = new Thread(takeAndRelease);
            other.start();
            takeAndRelease.run();
            other.join();
            assertEquals(mode.name(), before, held.getActiveClients());
            assertFalse(mode.name(), held.getTimeOutExecutor().isShutdown());
            // Releases the group taken at the top of this iteration.
            held.releaseExecutors();
        }
    }

    /**
     * Passes only when the call throws ClientException with exactly this message; any other
     * exception propagates and fails the test.
     */
    static void assertRefused(String message, Callable<?> call) throws Exception
    {
        try
        {
            call.call();
            fail("accepted; expected: " + message);
        }
        catch (ClientException e)
        {
            assertEquals(message, e.getMessage());
        }
    }
}
