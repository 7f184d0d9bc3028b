package com.talveza.deflecticon.net;

import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.core.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * NetMessage contains a type and a payload. The type of message will dictate
 * how the payload is read/written:
 * 
 * type 0 - Greeting
 * type 2 - Game state
 * type 3 - Resolution times
 * 
 */
public final class NetMessage {

	// Pool this message returns itself to.
	public ArrayBlockingQueue pool;
	
	// Common fields
	public int type;
	
	// Sender and greeting fields
	private InetAddress sender;
	private int senderPort;
	public int value;
	
	// Game state fields
	public long hostSequence;
	public long hostAck;
	public Vec3 position;
	
	// Client update fields
	public long clientSequence;
	public long clientAck;
	
	public Vec3 clientPosition;
	
	public Vector events;

	/**
	 * This leaves pool null, so recycle throws NullPointerException on such a message.
	 */
	public NetMessage() {
		position = Vec3.zero();
		clientPosition = Vec3.zero();
		events = new Vector();
	}
	
	/**
	 * Messages made here belong to that queue, and recycle returns them to it.
	 */
	public NetMessage(ArrayBlockingQueue queue) {
		this();
		pool = queue;
	}

	/**
	 * Reads the packet onto this NetMessage.
	 * 
	 * @param dStream incoming data stream
	 * 
	 * @exception IOException
	 */
	private final void readFrom(DataInputStream dStream) throws IOException {
		
		// Pooled messages are reused, so events from the previous packet must go.
		if (events == null) {
			events = new Vector();
		} else {
			events.clear();
		}
		
		// Fields this type does not read keep their values from the previous packet.
		type = dStream.readInt();
		
		switch(type) {
			
			case 0: {
				value = dStream.readInt();
				break;
			}
			
			// The header is 4+8+8+4+4+4 = 32 bytes. With 48-byte PADDLE_HIT events, (1024-32)/48
			// gives 20 events in the receive buffer.
			case 2: {
				hostSequence = dStream.readLong();
				hostAck = dStream.readLong();
				position.x = dStream.readFloat();
				position.y = dStream.readFloat();
				
				// The count comes from the packet itself. A stream that ends early throws, keeping
				// the events already read.
				int nEvents = dStream.readInt();
				
				for (int i=0; i<nEvents; i++) {
					GameEvent gameEvent = new GameEvent();
					gameEvent.read(dStream);
					events.add(gameEvent);
				}
				break;
			}
			
			// The same 32-byte header as type 2, with clientPosition in place of position.
			case 3: {
				
				clientSequence = dStream.readLong();
				clientAck = dStream.readLong();
				
				clientPosition.x = dStream.readFloat();
				clientPosition.y = dStream.readFloat();
				
				int nEvents = dStream.readInt();
				
				for (int i=0; i<nEvents; i++) {
					GameEvent gameEvent = new GameEvent();
					gameEvent.read(dStream);
					events.add(gameEvent);
				}
				break;
			}

			default: {
				break;
			}
		}
	}
	
	/**
	 * Writes this's field values to the output stream.
	 * 
	 * @param oStream output stream to write field values 
	 */
	private final void writeTo(DataOutputStream oStream) throws IOException {
		
		// Must mirror readFrom field for field.
		oStream.writeInt(type);
		
		switch(type) {
			
			case 0: {
				oStream.writeInt(value);
				break;
			}
			
			case 2: {
				
				oStream.writeLong(hostSequence);
				oStream.writeLong(hostAck);
				oStream.writeFloat(position.x);
				oStream.writeFloat(position.y);
				
				// Null events are sent as a count of 0.
				if (events != null) {
					int count = events.size();
					oStream.writeInt(count);
					for (int i=0; i<count; i++) {
						GameEvent e = (GameEvent)events.get(i);
						e.write(oStream);
					}
				} else {
					oStream.writeInt(0);
				}
				
				break;
			}
			
			case 3: {
				
				oStream.writeLong(clientSequence);
				oStream.writeLong(clientAck);
				
				oStream.writeFloat(clientPosition.x);
				oStream.writeFloat(clientPosition.y);
				
				if (events != null) {
					int count = events.size();
					oStream.writeInt(count);
					for (int i=0; i<count; i++) {
						GameEvent e = (GameEvent)events.get(i);
						e.write(oStream);
					}
				} else {
					oStream.writeInt(0);
				}
				
				break;
			}

			default: {
				break;
			}
		}
	}

	/**
	 * Call once per message taken. A second recycle can fill the ten-slot queue, and then add
	 * throws IllegalStateException.
	 */
	public final void recycle() {
		pool.add(this);
	}
	
	/**
	 * Reads fields from a datagram packet.
	 * 
	 * @param dPacket packet to read from
	 */
	public final void parse(DatagramPacket dPacket) {
		// Kept so a reply can go back to the same address and port.
		sender = dPacket.getAddress();
		senderPort = dPacket.getPort();
        
		// Reads only the received span of the shared buffer.
		ByteArrayInputStream bais = new ByteArrayInputStream(dPacket.getData(),
				dPacket.getOffset(), dPacket.getLength());
		DataInputStream dStream = new DataInputStream(bais);
		
        try { 
        	// A short packet is only logged, and the message keeps whatever was read before the
        	// failure.
        	readFrom(dStream);
        } catch (IOException e) {
        	DebugLog.debug("Io exception reading bytes from dPacket");
        }
	}
	
	/**
	 * Creates a bytearray from this object's fields.
	 * 
	 * @return this object's fields in bytearray form
	 */
	public final byte[] toBytes() {
		
		// Stays null if writing fails.
		byte[] data = null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dStream = new DataOutputStream(baos);
		
		try {
			writeTo(dStream);
			dStream.flush();
			dStream.close();
			baos.close();
			data = baos.toByteArray();
		} catch (IOException e) {
			DebugLog.debug("Io exception writing bytes of packet.");
		}
		
		return data;
	}
	
	/**
	 * Returns the address to send this reply to
	 * 
	 * @return sender
	 */
	public final InetAddress getSender() {
		return sender;
	}
	
	/**
	 * Returns the port to send this reply to
	 * 
	 * @return sender port
	 */
	public final int getSenderPort() {
		return senderPort;
	}
}
