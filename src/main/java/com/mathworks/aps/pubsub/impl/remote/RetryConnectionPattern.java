/*
 * Holds reconnection pacing: an attempt counter that openConnection resets and checks against
 * maxRetryCounter, plus a phase that cycles through intervalWaitingTime and adds a fixed
 * per-connection shift to give the wait between checks.
 */
package com.mathworks.aps.pubsub.impl.remote;

public class RetryConnectionPattern {
	
	public static final int       DEFAULT_MAX_RETRY_COUNTER = 3;
	public static final int[]     DEFAULT_RETRY_INTERVALS = new int[]{1,5,10,30,60}; //1 , 5 , 10 , 30 , 60 => Waiting time intervals for the retry phases. 
	
	private int   maxRetryCounter;
	private int[] intervalWaitingTime;
	private int   shiftTimeInSeconds;
	
	private int   retryCounter;
	private int   phase;
	
	
	public RetryConnectionPattern(int maxRetryCounter, int[] intervalWaitingTime , int shiftTimeInSeconds) {
		super();
		this.maxRetryCounter = maxRetryCounter;
		this.intervalWaitingTime   = intervalWaitingTime;
		this.shiftTimeInSeconds    = shiftTimeInSeconds;
	}
	
	public void resetIntervalWaitingTime(){
		this.phase=0;
	}
 
	
	public void resetRetryCounter()
	{
		this.retryCounter=0;
	}
	
	public int getMaxRetryCounter() {
		return this.maxRetryCounter;
	}
	
	public int getRetryCounter()
	{
		return this.retryCounter;
	}
	
	public int getNextIntervalWaitingTimeInSeconds()
	{
		// The phase advances before the read, so index 0 comes up only after wrapping: with
		// {1,5,10,30,60} and a shift of 3, the waits are 8, 13, 33, 63, 4, 8 seconds.
		this.phase++;
		if (this.phase>=this.intervalWaitingTime.length) this.phase=0;
		return this.shiftTimeInSeconds+this.intervalWaitingTime[this.phase];
	}
	
	public void increaseRetryCounter() {
		this.retryCounter++;
	}

}
