package com.mathworks.aps.pubsub;

/**
 * Enums are used to indicate the different level of logging messages
 */
public enum LoggerLevel
{
    /**
     * Declared in increasing severity, so ordinal() follows that order.
     */
    INFO,
    WARNING,
    SEVERE
}
