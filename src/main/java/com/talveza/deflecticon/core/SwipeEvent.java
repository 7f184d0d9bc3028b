package com.talveza.deflecticon.core;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Holder for one swipe's endpoints and time, plus the queue passed in.
 */
public final class SwipeEvent
{
	// fields
	public byte type;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public long timestamp;
	public ArrayBlockingQueue queue;
	
	// constructor
	public SwipeEvent(ArrayBlockingQueue queue)
	{
		this.queue = queue;
	}
}
