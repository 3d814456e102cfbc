/*
 * Runs one subscribe-then-publish round on a single topic and prints every client event. Arguments
 * that contain '=' become client params, and the remaining arguments are the topic followed by the
 * messages. An empty param map selects createClient() with no arguments; a non-empty map selects
 * the remote form. Three latches order the steps: publishing waits for the subscribe confirmation,
 * close waits for one delivery per message, and the program ends after the close event. Each wait
 * gives up after five seconds.
 */
import com.mathworks.aps.pubsub.Client;
import com.mathworks.aps.pubsub.ClientFactory;
import com.mathworks.aps.pubsub.StateListenerAdapter;
import com.mathworks.aps.pubsub.TopicListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Usage: java -cp target/pubsub-1.0.0.jar example/PubSubExample.java [key=value ...] topic message...
 * With no key=value arguments the client is in-memory; with them it is remote, the pairs being its params.
 */
public class PubSubExample
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> params = new HashMap<>();
        List<String> rest = new ArrayList<>();
        for (String arg : args)
        {
            // Splits at the first '=', so 'a=b=c' gives key 'a' and value 'b=c'.
            if (arg.contains("=")) params.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            else rest.add(arg);
        }
        // The first non-param argument is the topic; with no such argument this throws
        // IndexOutOfBoundsException.
        String topic = rest.remove(0);

        Client client;
        try
        {
            client = params.isEmpty() ? ClientFactory.createClient() : ClientFactory.createClient(params);
        }
        catch (Exception e)
        {
            // A failure to create the client is printed with its cause, and the program returns
            // before any latch is made.
            System.out.println("Error: " + e + (e.getCause() != null ? " caused by " + e.getCause() : ""));
            return;
        }

        CountDownLatch subscribed = new CountDownLatch(1);
        // One count per message, so messages 'one' and 'two' need two deliveries; with no messages
        // the latch starts open.
        CountDownLatch arrived = new CountDownLatch(rest.size());
        CountDownLatch closed = new CountDownLatch(1);
        client.addStateListener(new StateListenerAdapter()
        {
            @Override public void onSubscribeSuccess(String t, TopicListener l) { System.out.println("subscribed to " + t); subscribed.countDown(); }
            @Override public void onSubscribeFailure(String t, TopicListener l, Throwable ex) { System.out.println("subscribe to " + t + " failed: " + ex); }
            @Override public void onUnSubscribeSuccess(String t, TopicListener l) { System.out.println("unsubscribed from " + t); }
            @Override public void onPublishSuccess(String t, String m) { System.out.println("published '" + m + "' on " + t); }
            @Override public void onPublishFailure(String t, String m, Throwable ex) { System.out.println("publish of '" + m + "' failed: " + ex); }
            @Override public void onDisconnected() { System.out.println("disconnected"); }
            @Override public void onReconnected() { System.out.println("reconnected"); }
            @Override public void onClose() { System.out.println("closed"); closed.countDown(); }
        });

        client.subscribe(topic, (t, m) -> { System.out.println("received '" + m + "' on " + t); arrived.countDown(); });
        // The await result is ignored, so after five seconds without confirmation the publishes go
        // ahead anyway.
        subscribed.await(5, TimeUnit.SECONDS);
        for (String message : rest)
        {
            client.publish(topic, message);
        }
        arrived.await(5, TimeUnit.SECONDS);
        client.close();
        closed.await(5, TimeUnit.SECONDS);
    }
}
