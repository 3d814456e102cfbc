/*
 * Creates remote pub/sub clients. The createClient taking parameters and a logger listener goes
 * through a lazily made shared builder and returns a new RemoteClientImpl with both arguments on
 * each call. The no-argument variant always throws ClientException.
 */
package com.mathworks.aps.pubsub.impl.remote;

import com.mathworks.aps.pubsub.Client;
import com.mathworks.aps.pubsub.ClientBuilder;
import com.mathworks.aps.pubsub.ClientException;
import com.mathworks.aps.pubsub.LoggerListener;

import java.util.Map;

public class RemoteClientBuilder implements ClientBuilder {
	
	private static RemoteClientBuilder singletonInstance;
 

	@Override
	public Client createClient(Map<String,String> params , LoggerListener loggerListener) throws ClientException {
		return getInstance().createClientInstance(params,loggerListener);
	}
  
	
	@Override
	public Client createClient() throws ClientException {
		throw new ClientException("Not Supported in the Remote Implementation");
	}

	
	
	/**
	 * Class-synchronized so that concurrent first calls make only one builder; it holds no
	 * instance fields.
	 */
	private static synchronized RemoteClientBuilder getInstance() {

		if (RemoteClientBuilder.singletonInstance == null) {
			RemoteClientBuilder.singletonInstance = new RemoteClientBuilder();
		} 
		
		return RemoteClientBuilder.singletonInstance;
	}
	
    private Client createClientInstance(Map<String,String> params,LoggerListener loggerListener) throws ClientException {
    	return new RemoteClientImpl(params,loggerListener);
    }
 
}
