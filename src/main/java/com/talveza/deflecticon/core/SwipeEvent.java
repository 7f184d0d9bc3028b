package com.talveza.deflecticon.core;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * One pooled input event: a touch (type 1) with its MotionEvent action and point, or a key
 * (type 2) with its key code, plus the pool it goes back to.
 */
public final class SwipeEvent
{
	// fields
	public byte type;
	public int action;
	public int keyCode;
	public int x;
	public int y;
	public long timestamp;
	public ArrayBlockingQueue pool;
	
	// constructor
	public SwipeEvent(ArrayBlockingQueue pool)
	{
		this.pool = pool;
	}
}
