package com.mathworks.aps.pubsub;

/**
 * Interface used to receive messages
 */
public interface TopicListener
{
    /**
     * Called when a message from the topic listener is received
     * @param message JSON string
     */
    void onMessage(String topic, String message);
}
