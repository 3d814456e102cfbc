/*
 * Keeps a WebSocket link to the 'service.url' parameter open for a RemoteClientImpl and turns link
 * events and text frames into strings that the remote client processes on its from-network
 * executor. The constructor reads retry settings into a RetryConnectionPattern and starts an
 * AutoReconnection thread, which calls openConnection whenever isConnected is false; each attempt
 * there builds fresh Jetty clients. sendMessage writes only while the session is open, and
 * close(false) ends reconnection and stops the clients. A class-wide count of live instances
 * staggers the retry timing of new connections.
 */
package com.mathworks.aps.pubsub.impl.remote;

import com.mathworks.aps.pubsub.ClientException;
import com.mathworks.aps.pubsub.LoggerLevel;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class APSWebSocketClient implements WebSocketListener 
{
	private static final int OPEN_CONNECTION_TIMEOUT_SECONDS  = 5;
	/**
	 * Live-instance count, guarded by the class lock. It is raised at the end of each successful
	 * constructor and lowered by close(false), or by finalize when that did not happen. Its value
	 * modulo 10 is a new connection's shift; for example, 13 gives 3 seconds.
	 */
	private static  int      webSocketConnectionsCounter      = 0;
	
	private WebSocketClient webSocketClient     = null;
	private Session         webSocketConnection = null;

	private RetryConnectionPattern retryConnectionPattern;
	/**
	 * Set by close to its argument; openConnection's loop runs only while it is true.
	 */
	private boolean retryConnection = true;

	private RemoteClientImpl remoteClient;
	private Map<String, String> paramsMap;
	
    /**
     * Set by close(false) so that finalize does not count this instance down again.
     */
    private boolean closedByUser= false;
    private AutoReconnection autoReconnection;
    
    
	public APSWebSocketClient(RemoteClientImpl remoteClient,Map<String, String> paramsMap)
	{
		this.remoteClient = remoteClient;
		this.paramsMap = paramsMap;
    
		
		int maxRetryCounter       = RetryConnectionPattern.DEFAULT_MAX_RETRY_COUNTER;
		int[] intervalWaitingTime = RetryConnectionPattern.DEFAULT_RETRY_INTERVALS;
		int shiftTimeInSeconds    = getWebSocketConnectionsCounter() % 10; // Using this counter to spread the retries of different connections over time.
		
		 // A non-integer or a value below 1 is logged as SEVERE and rethrown as
		 // IllegalArgumentException. The constructor therefore fails before the reconnection
		 // thread starts and before the counter is raised.
		 try
		 {
		   String         connectionMaxRetryStr      = paramsMap.get("connection.maxretry");
		   if (connectionMaxRetryStr != null) {
			   maxRetryCounter = Integer.parseInt(connectionMaxRetryStr);
			   if (maxRetryCounter < 1) throw new IllegalArgumentException("'connection.maxretry' should be a positive integer");
		   } 
		 }
		 catch (Exception ex) {
			 String exMessage = "Invalid value for 'connection.maxretry' : "+ paramsMap.get("connection.maxretry")+" , default value "+RetryConnectionPattern.DEFAULT_MAX_RETRY_COUNTER+" will be used, "+ex.getMessage();
			 remoteClient.createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
			 throw new IllegalArgumentException(exMessage);
		 }
		 
		 try { 
			 
			 String retryintervalsStr = paramsMap.get("connection.retryintervals");
			 if (retryintervalsStr != null) {
				 // Semicolon-separated seconds; for example, "2;4;8" gives {2, 4, 8}. Any item
				 // that is not an integer, including an empty one, fails the whole value and the
				 // constructor in the same way.
				 String[] strArray = retryintervalsStr.split(";");
				 
				 int[] intArray = new int[strArray.length];
	             for(int i = 0; i < intArray.length; i++) {
	                 intArray[i] = Integer.parseInt(strArray[i]);
	             }
				 
				 intervalWaitingTime = intArray;
				 
			 }
		 }
		 catch (Exception ex) {
			 String exMessage = "Invalid value for 'connection.retryintervals' : "+ paramsMap.get("connection.retryintervals")+" , default value "+Arrays.asList(RetryConnectionPattern.DEFAULT_RETRY_INTERVALS)+" will be used";
			 remoteClient.createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
			 throw new IllegalArgumentException(exMessage);
		 }

		 
		 // Must exist before the thread starts, since AutoReconnection reads it through
		 // getRetryConnectionPattern at the top of run.
		 retryConnectionPattern = new RetryConnectionPattern(maxRetryCounter,intervalWaitingTime,shiftTimeInSeconds);
		 
		 //Create AutoReconnection 
		 autoReconnection = new AutoReconnection(this);
		 
		 //start the AutoReconnection thread
		 autoReconnection.start();
		 
		 // Raised after the shift was read, so this connection's shift comes from the count of
		 // earlier live instances.
		 increaseWebSocketConnectionsCounter();
		 
	}
	
    public RetryConnectionPattern getRetryConnectionPattern(){
		return retryConnectionPattern;
	}

 	
	public void createLoggedMessageNotifications(LoggerLevel level,String message){
		remoteClient.createLoggedMessageNotifications(level, message);
	}
 
	
	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int len) {
		
		// Incoming binary data is not supported in this implementation.
		
	}

	@Override
	public void onWebSocketText(final String msg) {
		
		// The frame is logged and then handed to the executor, so this Jetty callback returns
		// without waiting for processIncomingMessage.
		remoteClient.createLoggedMessageNotifications(LoggerLevel.INFO, "WS.RECEIVE <----- ["+msg+"]");

		//fill the incoming message queue
		remoteClient.getFromNetworkTasksExecutor().submit(new Callable<Void>() {
			@Override
    		public Void call() {
				remoteClient.processIncomingMessage(msg);
    			return null;
    		}
		});
	}

 
	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		
		// A close becomes a synthetic JSON object keyed "disconnected" with the current time.
		// Reopening is left to AutoReconnection, which sees isConnected() turn false.
		remoteClient.createLoggedMessageNotifications(LoggerLevel.INFO, "WS.CLOSED");
		
		//fill the incoming message queue with disconnected message
		final String disconnectedJSON = "{ \"disconnected\": \""+new Date(System.currentTimeMillis())+"\" }";

		remoteClient.getFromNetworkTasksExecutor().submit(new Callable<Void>() {
			@Override
    		public Void call() {
				remoteClient.processIncomingMessage(disconnectedJSON);
    			return null;
    		}
		});

	}

	/**
	 * Nothing to do here: openConnection takes the Session from the connect Future instead.
	 */
	@Override
	public void onWebSocketConnect(Session session) {
		
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		
		// Only logged; recovery depends on isConnected() later reporting false.
		remoteClient.createLoggedMessageNotifications(LoggerLevel.WARNING, "WS.ERROR <----- ["+ExceptionUtils.getStackTrace(cause)+"]");
		
	}
	

	private int  THREAD_POOL_MIN = 10;
	private int  THREAD_POOL_MAX = 50;
	
	/**
	 * Makes up to maxRetryCounter attempts in a row, stopping early once connected or when
	 * retryConnection is false; each attempt stops the previous WebSocketClient and HttpClient,
	 * those of a failed attempt or a dropped link, and builds a fresh HttpClient, thread pool and
	 * WebSocketClient.
	 */
	public void openConnection() {
		 
		// Attempts within one call follow each other with no pause beyond each one's 5-second
		// connect wait; pacing between calls comes from AutoReconnection's sleep.
		retryConnectionPattern.resetRetryCounter();
		
		while ( this.retryConnection  && !isConnected() && (retryConnectionPattern.getRetryCounter()<retryConnectionPattern.getMaxRetryCounter()) )
		{
		 
		   retryConnectionPattern.increaseRetryCounter();
		 
		   try
		   {
			   // A failure while stopping the old clients goes to the catch below and still uses
			   // up an attempt.
			   if (webSocketClient != null) {
				   HttpClient previousHttpClient = webSocketClient.getHttpClient();
				   webSocketClient.stop();
				   previousHttpClient.stop();
			   }
			   SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
			   HttpClient httpClient = new HttpClient(sslContextFactory); 
			
			   QueuedThreadPool threadPool = new QueuedThreadPool();
		
			   threadPool.setMinThreads(THREAD_POOL_MIN);
			   threadPool.setMaxThreads(THREAD_POOL_MAX);
			   threadPool.setName("APS_WSHttpClientThreadPool");
			   
			   httpClient.setExecutor(threadPool);
			   
			   webSocketClient = new WebSocketClient(httpClient);
			   // Size limits are raised to Integer.MAX_VALUE so the policy does not reject large
			   // frames.
			   webSocketClient.getPolicy().setMaxBinaryMessageSize(Integer.MAX_VALUE);
			   webSocketClient.getPolicy().setMaxTextMessageSize(Integer.MAX_VALUE);
			   
			   webSocketClient.start();
			   
			   ClientUpgradeRequest request = new ClientUpgradeRequest();
			   
			   Future<Session> sessionFut = webSocketClient.connect(this,new URI(paramsMap.get("service.url")) , request);
			   // A timeout after 5 seconds throws, so the catch logs a failed attempt and
			   // webSocketConnection keeps its previous, possibly closed, session.
			   webSocketConnection = sessionFut.get(OPEN_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			   
			   // Only an open session counts; the "connected" notice goes through the same
			   // executor as incoming frames.
			   if ( (webSocketConnection != null) && (webSocketConnection.isOpen()) ) {
 				   
				   remoteClient.createLoggedMessageNotifications(LoggerLevel.INFO, "WS.OPENED");
				   
				   final String connectedJSON = "{ \"connected\": \""+new Date(System.currentTimeMillis())+"\" }";
				 
				   remoteClient.getFromNetworkTasksExecutor().submit(new Callable<Void>() {
					   @Override
					   public Void call() {
						   remoteClient.processIncomingMessage(connectedJSON);
						   return null;
					   }
				   });
  
			   } 
		   }  catch (Exception ex)  {  
			   
			   String exMessage = "Unable to create the websocket connection , ex: "+ex.getMessage();
			   
			   remoteClient.createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
			  
		   }
		 
		}
		
	}
	
	public void sendMessage(String data) throws ClientException
	{
		
		// Fails fast while disconnected instead of queuing, so the caller must send again after
		// the link comes back.
		if (!this.isConnected()){
			String exMessage = "Exception in Sending data ='"+data+"' , The Remote Server is currently unreachable. ReConnection will be established automatically once the Remote Server is up again.";
			remoteClient.createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
			throw new ClientException(exMessage);
		}
		
		try{	
			webSocketConnection.getRemote().sendString(data);
			remoteClient.createLoggedMessageNotifications(LoggerLevel.INFO, "WS.SEND    -----> ["+data+"]");
		}
		catch(Throwable ex){
			String exMessage = "Exception in Sending data ='"+data+"' , ex : "+ex.getMessage();
			remoteClient.createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
			throw new ClientException(exMessage,ex);
		}
	}
	
	public boolean isConnected()
	{
		if (webSocketConnection == null) {
			return false;
		}
		return webSocketConnection.isOpen();
	}
	
  
	public void close(boolean retryConnection)
	{
		
		// Only close(false) stops the reconnection thread; close(true) stops an open link and
		// leaves the thread to reopen it.
		if (!retryConnection) {
			if (autoReconnection != null)  autoReconnection.stopCheckingConnection();
		}
		
		boolean httpStopped = false;
		this.retryConnection=retryConnection;
		
		// close(false) also stops the clients of a link that has dropped.
		if (isConnected() || (!retryConnection && webSocketClient != null))
		{
			// If stopping the WebSocketClient throws, the HttpClient stop is skipped and the rest
			// of close, including the counter update, does not run.
			HttpClient wsHttpClient = webSocketClient.getHttpClient();

			try {
				webSocketClient.stop();
			}
			catch (Throwable t) {
				String exMessage = "Exception while closing the websocket connection ex : "+t.getMessage();
				remoteClient.createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
				throw new ClientException(exMessage,t);
			}
			
			try {
				wsHttpClient.stop();
				httpStopped = wsHttpClient.isStopped();
			}
			catch (Throwable t) {
				String exMessage = "Exception while closing the http connection ex : "+t.getMessage();
				remoteClient.createLoggedMessageNotifications(LoggerLevel.SEVERE, exMessage);
				throw new ClientException(exMessage,t);
			}
		} 
		// Also logged when nothing was stopped, since httpStopped only becomes true after a
		// successful stop.
		if (!httpStopped) remoteClient.createLoggedMessageNotifications(LoggerLevel.SEVERE, "httpClient not stopped");
		
		// Each call with false counts the shared total down once and marks the instance as closed
		// by the user.
		if (!retryConnection) 
		{
			this.closedByUser = true;
			synchronized(APSWebSocketClient.class){
				webSocketConnectionsCounter--;
			}
		} 	    
	}

	
	private static void increaseWebSocketConnectionsCounter()
	{
		synchronized(APSWebSocketClient.class)
		{
			webSocketConnectionsCounter++;
		}
	}
	
	private static int getWebSocketConnectionsCounter()
	{
		synchronized(APSWebSocketClient.class)
		{
		   return webSocketConnectionsCounter;
		}
	}
  
	@Override
	protected void finalize()
	{
		// Runs when the garbage collector finalizes the object; the AutoReconnection thread keeps
		// a reference to it while checking.
		synchronized(APSWebSocketClient.class)
		{
			if (!this.closedByUser) {
			   webSocketConnectionsCounter--;
			}
		}
	}
 
  
}
