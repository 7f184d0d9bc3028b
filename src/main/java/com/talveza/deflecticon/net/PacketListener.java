/*
 * Receives datagrams on its own thread: each packet is parsed into a NetMessage taken from a pool
 * of ten and passed to the handler. A message returns to the pool only through recycle, so while
 * ten are unreturned, take blocks and receiving stalls. Clearing running ends the loop only after
 * the next packet arrives, and any exit closes the socket.
 */
package com.talveza.deflecticon.net;

import com.talveza.deflecticon.core.DebugLog;
import com.talveza.deflecticon.scene.EventListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;

public final class PacketListener extends Thread {
	
	private DatagramSocket socket;
	
	private EventListener handler; // Receives every parsed message
	public boolean running = true; // Cleared to stop listening.
	
	private ArrayBlockingQueue pool;
	
	public PacketListener(EventListener handler, DatagramSocket socket) {
		this.handler = handler;
		this.socket = socket;

		fillPool();
	}
	
	/**
	 * Initializes the queue we use to pull NetMessages
	 */
	private void fillPool() {
		pool = new ArrayBlockingQueue(10);
		for (int i=0; i<10; i++) {
			pool.add(new NetMessage(pool));
		}
	}

    @Override
    public final void run() {
        try {
            DebugLog.debug("Starting to listen.");
            byte[] buff = new byte[1024];
            // One buffer and packet serve every receive; parse copies the fields out before the
            // next receive overwrites them.
            DatagramPacket dPacket = new DatagramPacket(buff, buff.length);
            
        	while (running) {
                socket.receive(dPacket);
                NetMessage message = (NetMessage) pool.take();
                message.parse(dPacket);
                handler.onEvent(message);
        	}
        	
        } catch (InterruptedException ie) {
        	DebugLog.debug("ie exception when listening for client packets.");
        } catch (IOException e) {
        	DebugLog.debug("io exception when listening for client packets.");
        } finally {
            if (socket != null) {
                socket.close();
            }
        }  
    }
	
}
