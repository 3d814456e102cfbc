/*
 * Incoming message of type ACKNOWLEDGMENT that reports whether the request with the given id
 * succeeded, together with a failure message. Its values are set once in the constructor and are
 * only read afterwards.
 */
package com.mathworks.aps.pubsub.impl;

public class Acknowledgment extends IncomingMessage
{
    private String acknowledgedRequestId;
    private boolean succeeded;
    private String failureMessage;

    public Acknowledgment(String acknowledgedRequestId, boolean succeeded, String failureMessage)
    {
        super(Type.ACKNOWLEDGMENT);
        this.acknowledgedRequestId = acknowledgedRequestId;
        this.succeeded = succeeded;
        this.failureMessage = failureMessage;
    }

    public String getAcknowledgedRequestId()
    {
        return acknowledgedRequestId;
    }

    public boolean hasSucceeded()
    {
        return succeeded;
    }

    public String getFailureMessage()
    {
        return failureMessage;
    }
}
