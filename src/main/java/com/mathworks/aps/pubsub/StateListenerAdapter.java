/*
 * Gives an empty implementation of every StateListener callback, so a listener can extend it and
 * override only the events it cares about.
 */
package com.mathworks.aps.pubsub;

public class StateListenerAdapter implements StateListener
{
    public StateListenerAdapter()
    {
    }

    @Override
    public void onSubscribeFailure(String topic, TopicListener topicListener, Throwable ex)
    {

    }

    @Override
    public void onSubscribeSuccess(String topic, TopicListener topicListener)
    {

    }

    @Override
    public void onUnSubscribeFailure(String topic, TopicListener topicListener, Throwable ex)
    {

    }

    @Override
    public void onUnSubscribeSuccess(String topic, TopicListener topicListener)
    {

    }

    @Override
    public void onPublishFailure(String topic, String message, Throwable ex)
    {

    }

    @Override
    public void onPublishSuccess(String topic, String message)
    {

    }

    /**
     * The disconnect, reconnect and close events are ignored here as well, and the adapter keeps
     * no state of its own.
     */
    @Override
    public void onDisconnected()
    {

    }

    @Override
    public void onReconnected()
    {

    }

    @Override
    public void onClose()
    {

    }
}
