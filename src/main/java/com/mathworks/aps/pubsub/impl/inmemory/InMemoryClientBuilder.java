/*
 * Hands out in-memory pub/sub clients. The no-argument createClient goes through a lazily made
 * shared builder and returns a new InMemoryClientImpl on each call. The variant taking parameters
 * and a logger listener always throws ClientException.
 */
package com.mathworks.aps.pubsub.impl.inmemory;

import com.mathworks.aps.pubsub.Client;
import com.mathworks.aps.pubsub.ClientBuilder;
import com.mathworks.aps.pubsub.ClientException;
import com.mathworks.aps.pubsub.LoggerListener;

import java.util.Map;

public final class InMemoryClientBuilder implements ClientBuilder {
	
	private static InMemoryClientBuilder singletonInstance;
	
	/**
	 * @see ClientBuilder#createClient()
	 */
	@Override
	public Client createClient() throws ClientException {
		return getInstance().createClientInstance();
	}

	/**
	 * @see ClientBuilder#createClient(Map<String,String> params , LoggerListener loggerListener)
	 */
	@Override
	public Client createClient(Map<String,String> params , LoggerListener loggerListener) throws ClientException {
		throw new ClientException("Not Supported in the InMemory Implementation");
	}
	
	/**
	 * Synchronized on the class so that concurrent first calls make only one builder; it has no
	 * instance fields, so clients built through it share nothing via the builder.
	 */
	private static synchronized InMemoryClientBuilder getInstance() {

		if (InMemoryClientBuilder.singletonInstance == null) {
			InMemoryClientBuilder.singletonInstance = new InMemoryClientBuilder();
		} 
		
		return InMemoryClientBuilder.singletonInstance;
	}
	
    private Client createClientInstance() throws ClientException {
		return new InMemoryClientImpl();
	}
	
}
