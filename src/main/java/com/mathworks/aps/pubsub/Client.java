package com.mathworks.aps.pubsub;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Represents an abstraction to the pub/sub framework
 */
public interface Client
{
    /**
     * Will add the listener to interested listeners for the topic specified
     * @param topic Can include '#' and '*' characters
     * @param listener The listener to add
     * @return When the subscribe is complete
     */
    Future<Void> subscribe(String topic, TopicListener listener) throws ClientException;

    /**
     * Will remove the listener from interested listeners
     * @param listener The listener to remove
     * @param topic The topic to remove listener from
     * @return When the unsubscribe is complete
     */
    Future<Void> unsubscribe(String topic, TopicListener listener) throws ClientException;

    /**
     * Remove all topic listener that have been registered to this topic
     * @param topic The topic to remove all listeners from
     * @return When the unsubscribe is complete
     */
    Future<Void> unsubscribe(String topic) throws ClientException;

    /**
     * Publish the {@code message}
     * @param topic The topic to publish to (cannot contain wild-cards)
     * @param message json string represent the message for the topic
     * @return When the publish is complete
     */
    Future<Void> publish(String topic, String message) throws ClientException;

    /**
     * Publish the {@code message} to multiple topics
     * @return When the publish is complete
     */
    Future<Void> publish(List<String> topics, String message) throws ClientException;

    /**
     * Publish multiple topic messages
     * @param publishEvents List of topic-messages to publish to server in batch
     * @return When the publish is complete
     */
    Future<Void> publish(List<PublishEvent> publishEvents) throws ClientException;

    /**
     * Closes the client for further operations
     * @return When the close is complete
     */
    Future<Void> close() throws ClientException;

    /**
     * Adds a state listener
     */
    void addStateListener(StateListener stateListener);

    /**
     * removes a state listener
     */
    void removeStateListener(StateListener stateListener);

    /**
     * Return the topic name space supported by the PubSub server
     * @return Topic name space
     */
    String getTopicNameSpace();
}
