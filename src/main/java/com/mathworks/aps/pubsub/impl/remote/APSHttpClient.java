/*
 * Sends JSON POST requests for a RemoteClientImpl through a single lazily built Jetty HttpClient
 * with TLS support, logging each payload through that remote client. getHttpClient builds the
 * client once and starts it whenever it is not running. The synchronous path stops the client
 * after each response, so it gets restarted on the next request, while the asynchronous path
 * leaves it running.
 */
package com.mathworks.aps.pubsub.impl.remote;

import com.mathworks.aps.pubsub.LoggerLevel;

import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class APSHttpClient
{
	
	private int  CONNECT_TIMEOUT = 30000;//millis
	/**
	 * Derived from the connect timeout: 30000 + 10000 = 40000 ms for the whole synchronous
	 * exchange.
	 */
	private long SYNCHRONOUS_WAIT_RESPONSE_TIMEOUT = CONNECT_TIMEOUT+10000;
	private int  MAX_CONNECTION_PER_ADDRESS = 50;
	private int  THREAD_POOL_MIN = 10;
	private int  THREAD_POOL_MAX = 50;
	
	private HttpClient httpClient;
	private RemoteClientImpl remoteClient;
	
	public APSHttpClient(RemoteClientImpl remoteClient) {
		this.remoteClient=remoteClient;
	}
	
	/**
	 * Synchronized so that concurrent callers neither build two clients nor race to start one.
	 */
	private synchronized HttpClient getHttpClient() throws Exception
	{
		
		if (httpClient==null) {
			
			SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
			
			httpClient = new HttpClient(sslContextFactory);
			 
			httpClient.setMaxConnectionsPerDestination(MAX_CONNECTION_PER_ADDRESS);
			httpClient.setConnectTimeout(CONNECT_TIMEOUT);
			
			QueuedThreadPool threadPool = new QueuedThreadPool();
		
		    threadPool.setMinThreads(THREAD_POOL_MIN);
		    threadPool.setMaxThreads(THREAD_POOL_MAX);
		    threadPool.setName("APSHttpClientThreadPool");
		   
			httpClient.setExecutor(threadPool);
		}
		
		if (!httpClient.isRunning()) {
			httpClient.start();
		}
		
		return httpClient;
	}
	
	
	/**
	 * Send synchronous POST Request
	 */
	public String synchronousPostRequest(String url,String postData) throws Exception
	{
		remoteClient.createLoggedMessageNotifications(LoggerLevel.INFO, "HTTP.SEND    -----> ["+postData+"]");
		
		// If send throws, for instance on the 40-second timeout, the exception propagates and
		// neither the stop nor the RECEIVE log happens.
		ContentResponse response = getHttpClient().
		POST(url).
		content(new StringContentProvider(postData), "application/json").
		timeout(SYNCHRONOUS_WAIT_RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS).
		send();

		String responseData = response.getContentAsString();
		
		getHttpClient().stop();
		
		remoteClient.createLoggedMessageNotifications(LoggerLevel.INFO, "HTTP.RECEIVE <----- ["+responseData+"]");
		
		return responseData;
	}
	

	/**
	 * Send asynchronous POST Request
	 */
	public void asynchronousPostRequest(String url,String postData,Response.CompleteListener callbackExchange) throws Exception
	{
		// send with a listener does not wait; the result reaches callbackExchange later, and the
		// SEND log is written after the request is queued.
		getHttpClient().
		POST(url).
		content(new StringContentProvider(postData), "application/json").
		send(callbackExchange);

		
		remoteClient.createLoggedMessageNotifications(LoggerLevel.INFO, "HTTP.SEND  Async  -----> ["+postData+"]");
	}
	
	public void stopHttpClient() throws Exception
	{
		// getHttpClient first creates and starts a client if none is running, so there is a client
		// here to stop.
		getHttpClient().stop();
	}
}
