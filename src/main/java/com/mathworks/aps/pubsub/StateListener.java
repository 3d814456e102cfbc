package com.mathworks.aps.pubsub;

/**
 * Listen for asynchronous state changes in the pub/sub client
 */
public interface StateListener
{
    /**
     * Called on sucess of the Subscription
     * @param topic Can include '*' and '#' character
     */
    void onSubscribeSuccess(String topic, TopicListener topicListener);

    /**
     * Called on failure of the Subscription
     * @param topic Can include '*' and '#' character
     */
    void onSubscribeFailure(String topic, TopicListener topicListener, Throwable ex);

    /**
     * Called on sucess of the Unsubscription
     */
    void onUnSubscribeSuccess(String topic, TopicListener topicListener);

    /**
     * Called on failure of the Unsubscription
     */
    void onUnSubscribeFailure(String topic, TopicListener topicListener, Throwable ex);

    /**
     * Called on success of publish
     */
    void onPublishSuccess(String topic, String message);

    /**
     * Called on failure of publish
     */
    void onPublishFailure(String topic, String message, Throwable ex);

    /**
     * Called when disconnected from the remote socket
     */
    void onDisconnected();

    /**
     * Called when reconnected from the remote socket
     */
    void onReconnected();

    /**
     * Called when client is closed
     */
    void onClose();
}
