package com.mathworks.aps.pubsub;

import java.util.Map;

/**
 * Interface used to build instance{@code Client}s from different implementations
 */
public interface ClientBuilder
{
    Client createClient() throws ClientException;
    /**
     * ClientFactory only calls this with non-empty params; loggerListener may be null.
     */
    Client createClient(Map<String, String> params, LoggerListener loggerListener) throws ClientException;
}
