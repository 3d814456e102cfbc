/*
 * Holds one topic and message pair, fixed at construction and read only through the two getters.
 */
package com.mathworks.aps.pubsub;

/**
 * One topic-message pair of a batch publish.
 */
public class PublishEvent
{
    private String topic;
    private String message;

    public PublishEvent(String topic, String message)
    {
        this.topic = topic;
        this.message = message;
    }

    public String getTopic()
    {
        return topic;
    }

    public String getMessage()
    {
        return message;
    }
}
