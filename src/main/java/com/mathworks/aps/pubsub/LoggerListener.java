package com.mathworks.aps.pubsub;

/**
 * Interface is used to display logger messages to the end user
 */
public interface LoggerListener
{
    /**
     * ClientFactory can pass a null listener through to the builder.
     */
    void onLoggedMessage(LoggerLevel loggerLevel, String message);
}
