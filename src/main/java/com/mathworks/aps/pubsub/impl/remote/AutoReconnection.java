package com.mathworks.aps.pubsub.impl.remote;

import com.mathworks.aps.pubsub.LoggerLevel;

/**
 * One background thread per APSWebSocketClient: whenever the link is down it runs a round of
 * openConnection attempts, then sleeps the next interval of the retry pattern.
 */
public class AutoReconnection extends Thread
{
	private APSWebSocketClient    apsWebSocketClient;
	private volatile boolean checkConnection = true;
	
	public AutoReconnection(APSWebSocketClient apsWebSocketClient) {
		this.apsWebSocketClient = apsWebSocketClient;
	}
	
	
	@Override
	public void run() {
            
		
       RetryConnectionPattern retryConnectionPattern = apsWebSocketClient.getRetryConnectionPattern();
       
       while (this.checkConnection)
       {
	       try{  
		
		       if (!apsWebSocketClient.isConnected()){
			       apsWebSocketClient.openConnection();
		       }
				
		       if (this.checkConnection) 
		       {   // if checking is still enabled then wait before the next check.
		
		    	  //The waiting time includes a per-connection shift, so that the reconnection threads
		    	  //of different connections do not contact the remote server at the same time.
		    	  
				   long waitTime = 1000 * retryConnectionPattern.getNextIntervalWaitingTimeInSeconds();
					
				   Thread.sleep( waitTime);
		       }
		  
		   }
	       catch (Exception ex)
	       {
		       // Exceptions, including the InterruptedException caused by stopCheckingConnection,
		       // are logged, and the loop then rechecks checkConnection.
		       String exMessage = "Exception in AutoReconnection.run() , ex : "+ex.toString();
		       apsWebSocketClient.createLoggedMessageNotifications(LoggerLevel.WARNING, exMessage);
	       } 
       }
	 
	}
	
	public void stopCheckingConnection()
	{
		this.checkConnection = false;
		
		try 
		  {
			  // Interrupts only while the thread is sleeping, cutting the wait short; a round of
			  // openConnection already under way runs to its end.
			  if (getState()==Thread.State.TIMED_WAITING) interrupt();
		  }catch(Exception e){
			  // ignore exception
		  }
	 }
  
}
