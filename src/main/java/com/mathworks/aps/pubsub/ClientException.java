package com.mathworks.aps.pubsub;

/**
 * Unchecked exception thrown by the pub/sub client on invalid calls and failed operations.
 */
public class ClientException extends RuntimeException
{
    public ClientException(String message)
    {
        super(message);
    }

    public ClientException(Throwable cause)
    {
        super(cause);
    }

    public ClientException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
