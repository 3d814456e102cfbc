package com.mathworks.aps.pubsub;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Records every state event and received message as a line of text, and waits for lines to come.
 */
public class Recorder extends StateListenerAdapter implements TopicListener
{
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Override public void onSubscribeSuccess(String topic, TopicListener topicListener) { events.add("subscribed " + topic); }
    @Override public void onSubscribeFailure(String topic, TopicListener topicListener, Throwable ex) { events.add("subscribe failed " + topic); }
    @Override public void onUnSubscribeSuccess(String topic, TopicListener topicListener) { events.add("unsubscribed " + topic); }
    @Override public void onUnSubscribeFailure(String topic, TopicListener topicListener, Throwable ex) { events.add("unsubscribe failed " + topic); }
    @Override public void onPublishSuccess(String topic, String message) { events.add("published " + topic + " " + message); }
    @Override public void onPublishFailure(String topic, String message, Throwable ex) { events.add("publish failed " + topic + " " + message); }
    @Override public void onDisconnected() { events.add("disconnected"); }
    @Override public void onReconnected() { events.add("reconnected"); }
    @Override public void onClose() { events.add("closed"); }
    @Override public void onMessage(String topic, String message) { events.add("received " + topic + " " + message); }

    public int count(String event)
    {
        return Collections.frequency(new ArrayList<String>(events), event);
    }

    /** Waits until each given event has been recorded at least once. */
    public void await(String... expected) throws InterruptedException
    {
        for (String event : expected)
        {
            awaitCount(event, 1);
        }
    }

    /** Waits until the event has been recorded the given number of times. */
    public void awaitCount(String event, int times) throws InterruptedException
    {
        waitFor(() -> times + " x '" + event + "' expected in " + events, () -> count(event) >= times);
    }

    /** Polls the condition until it holds, failing with the given message after 30 seconds. */
    public static void waitFor(Supplier<String> failure, BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                fail(failure.get());
            }
            Thread.sleep(10);
        }
    }
}
