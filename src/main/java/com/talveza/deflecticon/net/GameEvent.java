/*
 * Holds one ball event (its kind, order number, time, the ball's position, travel, spin and flags)
 * and writes it to or reads it from a stream in one fixed field order. type leads each record and
 * decides which body follows, so read and write must keep the same fields in the same order for
 * each case. Otherwise every later event in a shared stream is misread.
 */
package com.talveza.deflecticon.net;

import com.talveza.deflecticon.graphics.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameEvent {
	
	/* Event types */	
	public static final int PADDLE_HIT = 40;
	
	public static final int BARRIER_HIT = 41;
	
	public int type;
	/**
	 * Neither written nor read; only type and sequence travel, so an event built by read keeps the
	 * 0 a new instance starts with.
	 */
	public long timestamp;
	public long sequence;
	
	public Vec3 position;
	public Vec3 velocity;
	public Vec3 spin;
	public int flags;
	
	/**
	 * type stays 0 here, which matches neither constant, so such an event writes only its 12-byte
	 * type and sequence.
	 */
	public GameEvent() {
		position = Vec3.zero();
		velocity = Vec3.zero();
		spin = Vec3.zero();
	}
	
	public GameEvent(long timestamp, long sequence) {
		this();
		// Defaults to a paddle hit; a caller sets type afterwards for a barrier hit.
		this.type = PADDLE_HIT;
		this.timestamp = timestamp;
		this.sequence = sequence;
	}
	
	public final void read(DataInputStream dstream) throws IOException {
		
		type = dstream.readInt();
		sequence = dstream.readLong();
		
		// After type and sequence come three position floats, three velocity floats and two
		// spin floats. PADDLE_HIT adds a flags int, so it is 48 bytes against 44. Any other
		// type carries nothing more.
		switch(type) {
		
		case BARRIER_HIT:
			position.x = dstream.readFloat();
			position.y = dstream.readFloat();
			position.z = dstream.readFloat();
			
			velocity.x = dstream.readFloat();
			velocity.y = dstream.readFloat();
			velocity.z = dstream.readFloat();
			
			// Only spin x and y go on the wire; spin.z keeps whatever it held.
			spin.x = dstream.readFloat();
			spin.y = dstream.readFloat();
			
			break;
		
		case PADDLE_HIT:
			position.x = dstream.readFloat();
			position.y = dstream.readFloat();
			position.z = dstream.readFloat();
			
			velocity.x = dstream.readFloat();
			velocity.y = dstream.readFloat();
			velocity.z = dstream.readFloat();
			
			spin.x = dstream.readFloat();
			spin.y = dstream.readFloat();
			
			flags = dstream.readInt();
			break;
			
		default:
			break;
		}
	}
	
	public final void write(DataOutputStream dstream) throws IOException {
		
		dstream.writeInt(type);
		dstream.writeLong(sequence);
		
		switch(type) {
		case BARRIER_HIT:
			dstream.writeFloat(position.x);
			dstream.writeFloat(position.y);
			dstream.writeFloat(position.z);
			
			dstream.writeFloat(velocity.x);
			dstream.writeFloat(velocity.y);
			dstream.writeFloat(velocity.z);
			
			dstream.writeFloat(spin.x);
			dstream.writeFloat(spin.y);
			break;
			
		case PADDLE_HIT:
			dstream.writeFloat(position.x);
			dstream.writeFloat(position.y);
			dstream.writeFloat(position.z);
			
			dstream.writeFloat(velocity.x);
			dstream.writeFloat(velocity.y);
			dstream.writeFloat(velocity.z);
			
			dstream.writeFloat(spin.x);
			dstream.writeFloat(spin.y);
			
			dstream.writeInt(flags);
			break;
		
		default:
		}
	}
}
