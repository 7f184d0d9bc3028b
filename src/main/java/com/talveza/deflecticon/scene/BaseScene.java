/*
 * Scene base class holding a scene id, a list of sprite actors updated and drawn each frame, touch
 * handlers and screen-action listeners. onTouch turns raw MotionEvent actions into four touch
 * types (press, drag, release, click) and detects a click when a release follows a short, nearly
 * still press. onEvent passes a ScreenAction to every listener. Static helpers set either an
 * 800x480 orthographic projection or a perspective projection with a camera offset.
 */
package com.talveza.deflecticon.scene;

import android.opengl.GLU;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talveza.deflecticon.core.SwipeEvent;
import com.talveza.deflecticon.graphics.BaseSprite;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**Base class for scenes: holds actors, touch handlers and screen action listeners.*/
public abstract class BaseScene {

	/**
	 * Entries are cast to BaseSprite in update and draw; addActor accepts only BaseSprite.
	 */
	protected Vector actors;
	private int sceneId = -1;
	private Vector touchHandlers = new Vector();
	/**
	 * Entries must be ScreenActionListener instances, because onEvent casts each one.
	 */
	public Vector eventHandlers = new Vector();

	public BaseScene(int sceneId){
		this.sceneId = sceneId;
		this.actors = new Vector();
	}

	/**
	 * Only the back key is handled; other key codes are ignored.
	 */
	public void onKey(SwipeEvent ev) {
		// The back key sends a no-screen action to the listeners.
		switch (ev.keyCode){
			case KeyEvent.KEYCODE_BACK:
				this.onEvent(ScreenAction.ofNone());
				break;
		}
	}

	//press time and position, used to detect taps on release
	protected long touchStartTime = 0;
	protected int touchStartX = 0;
	protected int touchStartY = 0;
	
	public final void onTouch(SwipeEvent ev, int x, int y){
		switch (ev.action) {
		case MotionEvent.ACTION_MOVE: // drag
			this.dispatchTouch(1, x, y);
			break;
		case MotionEvent.ACTION_UP: // release
			// The release is dispatched with the press coordinates, not the release position, and
			// it goes out before any click.
			this.dispatchTouch(3, this.touchStartX, this.touchStartY);
			long now = System.nanoTime()/1000000;
			long duration = now - this.touchStartTime;
			// A click needs a hold of strictly 20 to 400 ms and a movement under 20 on each axis.
			// Example: a press at (100,100) at 1000 ms and a release at (110,95) at 1150 ms give
			// 150 ms, dx 10 and dy -5, so a click is sent at (100,100).
			if (duration < 400 && duration > 20){
				int dx = x - this.touchStartX;
				int dy = y - this.touchStartY;
				if (Math.abs(dx) < 20 && Math.abs(dy) < 20){
					this.dispatchTouch(2, this.touchStartX, this.touchStartY);
				}
			}
			break;
		case MotionEvent.ACTION_DOWN: // press
			this.touchStartTime = System.nanoTime()/1000000;
			this.touchStartX = x;
			this.touchStartY = y;
			this.dispatchTouch(0, x, y);
			break;
		}
	}
	
	// type: 0 press, 1 drag, 2 click, 3 release; stops at the first handler that consumes it
	private void dispatchTouch(int type, int x, int y){
		// Locks the same object as addTouchHandler, so no handler is added during a dispatch.
		synchronized(this.touchHandlers){
			switch (type) {
			case 0:
				for(int i=0;i<this.touchHandlers.size();i++){
					if (((InputListener)touchHandlers.get(i)).onPress( x, y)){
						break;
					}
				}
				break;
			case 1:
				for(int i=0;i<this.touchHandlers.size();i++){
					if (((InputListener)touchHandlers.get(i)).onDrag(x, y)){
						break;
					}
				}
				break;
			case 2:
				for(int i=0;i<this.touchHandlers.size();i++){
					if (((InputListener)touchHandlers.get(i)).onClick(x, y)){
						break;
					}
				}
				break;
			case 3:
				for(int i=0;i<this.touchHandlers.size();i++){
					if (((InputListener)touchHandlers.get(i)).onRelease(x, y)){
						break;
					}
				}
				break;
			}
		}
	}
	
	public abstract void onShow();

	public abstract void onHide();

	public abstract void onDispose();

	public final int getSceneId(){
		return this.sceneId;
	}
	
	public final void addActor(BaseSprite a){
		this.actors.add(a);
	}
		
	public final void onEvent(ScreenAction a) {
		// The size is read once, so a listener added during the loop is not called for this
		// action.
		int limit = eventHandlers.size();
		for (int i = 0; i < limit; i++){
			ScreenActionListener l = (ScreenActionListener)eventHandlers.get(i);
			l.handle(a);
		}
	}
	
	public final void addTouchHandler(InputListener handler){
		synchronized(touchHandlers){
			touchHandlers.add(handler);
		}
	}
	
	/**
	 * Each actor gets the same delta, in insertion order.
	 */
	public void update(long delta) {
		int count = this.actors.size();
		for (int i = 0; i < count; i++) {
			BaseSprite actor = (BaseSprite)this.actors.get(i);
			actor.update(delta);
		}
	}
	
	public void draw(GL10 gl) {
		setOrthographic(gl);
		int l = this.actors.size();
		for (int i = 0; i < l; i+=1) {
			((BaseSprite)this.actors.get(i)).draw(gl);
		}
	}

	public static void setPerspective(GL10 gl){
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The field of view is 60 degrees, the aspect is 800/480, and the clip planes are at 1 and
		// 3000.
		GLU.gluPerspective(gl, 60f, 800f / 480f, 1f, 3000f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public static void applyCamera(GL10 gl){
		gl.glLoadIdentity();
		// Moves the point (400,240,0) to (0,0,-420), 420 units down the view axis. This expects
		// modelview mode, which setPerspective leaves current.
		gl.glTranslatef(-400, -240, -420.0f);
	}
	
	public static void setOrthographic(GL10 gl){
		gl.glMatrixMode(GL10.GL_PROJECTION );
		gl.glLoadIdentity();
		// X runs from 0 to 800 and y from 0 to 480 with y upward, and depth runs from 0 to 1.
		gl.glOrthof( 0.0f, 800, 0.0f, 480, 0.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
}
