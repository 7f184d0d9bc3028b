/*
 * Runs the game on the GL thread. Input events queued from the UI thread are drained under a lock
 * at the start of each frame, sent to the ScreenManager by type and returned to their pool. The
 * game is then updated with the nanoseconds since the previous frame and drawn. A static Color
 * holds the current tint, which drawing code sets and applies through setColor, applyColor and
 * resetColor.
 */
package com.talveza.deflecticon.main;

import android.opengl.GLSurfaceView;

import com.talveza.deflecticon.core.SwipeEvent;
import com.talveza.deflecticon.graphics.Color;
import com.talveza.deflecticon.scene.ScreenManager;

import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GameRenderer implements GLSurfaceView.Renderer {
	
	private long lastFrameNanos;
	
	private long frameDeltaNanos;
	
	private long frameStartNanos;
	
	/**
	 * While true, onDrawFrame does no work and sleeps 500 ms per call.
	 */
	public boolean paused = false;
	
	public static Color color;
	
	public static void setColor(final float red, final float green, final float blue) {
		color.set(red, green, blue);
	}
	
	public static void applyColor(GL10 gl) {
		gl.glColor4f(color.red, color.green, color.blue, color.alpha);
	}
	
	public static void resetColor(GL10 gl) {
		color.set(1.0f, 1.0f, 1.0f);
		gl.glColor4f(color.red, color.green, color.blue, color.alpha);
	}
	
	static {
		color = new Color();
	}
	
	private ArrayBlockingQueue eventQueue;
	
	/**
	 * Held by both queueEvent and the drain loop, so a frame takes a batch of events without
	 * additions mixed in.
	 */
	private Object eventLock;
	
	public long startNanos = System.nanoTime();
	
	private ScreenManager game;
	
	public GameRenderer() {
		super();
		paused = false;
		frameDeltaNanos = 0;
		eventQueue = new ArrayBlockingQueue(10);
		eventLock = new Object();
		game = new ScreenManager();
	}
	
	public final void pause() {
		game.pause();
	}
	
	public final void queueEvent(SwipeEvent e) {
		synchronized (eventLock) {
			try {
				eventQueue.put(e);
			} catch (InterruptedException e1) {
			}
		}
	}
	
	@Override
	public final void onDrawFrame(GL10 gl) {
		// The license dialog listeners clear running, so exit is requested on the next frame.
		if (Deflecticon.running == false) {
			game.requestExit();
		}
		if (paused == false) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			frameStartNanos = System.nanoTime();
			// Delta is measured between frame starts, e.g. frames at 1,000,000,000 and
			// 1,016,000,000 ns give 16,000,000; the first delta counts from onSurfaceCreated.
			frameDeltaNanos = frameStartNanos - lastFrameNanos;
			lastFrameNanos = System.nanoTime();
			synchronized (eventLock) {
				ArrayBlockingQueue queue = eventQueue;
				// isEmpty is checked first so take never blocks; type 1 touches go to
				// dispatchInput, type 2 keys to onInput, and every event, whatever its type, goes
				// back to its pool for reuse.
				while (!queue.isEmpty()) {
					try {
						SwipeEvent e = (SwipeEvent) queue.take();
						if (e.type == 1) {
							game.dispatchInput(e);
						} else if (e.type == 2) {
							game.onInput(e);
						}
						e.pool.add(e);
					} catch (InterruptedException e) {
					}
				}
			}
			game.update(frameDeltaNanos);
			game.draw(gl);
		} else {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
		}
	}
	
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		game.setSize(width, height);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);      // Black Background
        gl.glShadeModel(GL10.GL_SMOOTH);              // Enables Smooth Color Shading
        gl.glEnable(GL10.GL_TEXTURE_2D);              // Enable 2D texturing
        gl.glEnable(GL10.GL_BLEND);                   // Enable Blending
        gl.glEnable(GL10.GL_LINE_SMOOTH);             // Enable Antialiasing
        gl.glEnable(GL10.GL_POINT_SMOOTH);
        // Source-one blending with one-minus-source-alpha expects colors premultiplied by alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);  // Type Of Blending To Use 
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
        gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);
        game.initScreens(gl);
        // Reset after screen setup, so setup time is not counted in the first frame's delta.
        lastFrameNanos = System.nanoTime();
	}
	
}
