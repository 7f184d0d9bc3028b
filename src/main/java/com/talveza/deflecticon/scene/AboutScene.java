/*
 * Shows a static about screen in an 800x480 coordinate space. The constructor builds a dimming
 * sprite, an image overlay and a column of fixed text labels. draw renders them under the
 * orthographic projection from BaseScene. The scene registers itself as its own touch handler, so
 * the tap detection in BaseScene routes clicks to onClick, and any tap sends a screen action for
 * screen 0 to the scene's listeners.
 */
package com.talveza.deflecticon.scene;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.screens.FontAtlas;
import com.talveza.deflecticon.screens.TextureManager;

import javax.microedition.khronos.opengles.GL10;

public final class AboutScene extends BaseScene implements InputListener {

	/**
	 * Drawn first in draw, under a grey colour of 0.3 in every channel.
	 */
	private Sprite dimmer; 
	//background overlay
	private Sprite overlay;
	private TextSprite titleLabel;
	private TextSprite versionLabel;
	private TextSprite copyrightLabel;
	private TextSprite authorsLabel;
	private TextSprite rightsLabel;
	private TextSprite musicLabel;
	private TextSprite musicLinkLabel;
	private TextSprite descriptionLine1;
	private TextSprite descriptionLine2;		
	private TextSprite contactLabel;
	private TextSprite followLabel;

	public AboutScene(){
		super(99);
		this.dimmer = new Sprite();
		// The overlay starts one unit left of the origin and is one unit wider than the 800-wide
		// view.
		this.overlay = new Sprite(R.drawable.overlayer2, new Vec3(-1.0f, 0.0f, 0.0f), Vec3.zero(), 800+1, 480);
		
		//adding labels
		FontAtlas sysFont = TextureManager.getFontAtlas();
		// Y grows upward in setOrthographic's projection, so 480-60 puts the centered title 60
		// units below the top, at x 400.
		titleLabel = new TextSprite(new Vec3(800/2, 480-60, 0.0f), Vec3.zero(), sysFont, -1, "about deflecticon", 0.8f, true);
		titleLabel.drawCentered = true;
		versionLabel = new TextSprite(new Vec3(40*2, 480-120, 0.0f), Vec3.zero(), sysFont, -1, "running version: release 1.1.43", 0.4f, true);
		copyrightLabel = new TextSprite(new Vec3(40*2, 480-160, 0.0f), Vec3.zero(), sysFont, -1, "copyright examplestudio partnership", 0.4f, true);
		authorsLabel = new TextSprite(new Vec3(40*2, 480-190, 0.0f), Vec3.zero(), sysFont, -1, "alex sample, jo tester 2010 - 2011", 0.4f, true);
		rightsLabel = new TextSprite(new Vec3(40*2, 480-220, 0.0f), Vec3.zero(), sysFont, -1, "all rights reserved.", 0.4f, true);
		musicLabel = new TextSprite(new Vec3(40*2, 480-250, 0.0f), Vec3.zero(), sysFont, -1, "music featured created by sampleartist.", 0.4f, true);
		musicLinkLabel = new TextSprite(new Vec3(40*2, 480-280, 0.0f), Vec3.zero(), sysFont, -1, "hear more at www.sampleartist.example", 0.4f, true);
		descriptionLine1 = new TextSprite(new Vec3(40*2, 480-310, 0.0f), Vec3.zero(), sysFont, -1, "examplestudio is a small partnership working from", 0.4f, true);
		descriptionLine2 = new TextSprite(new Vec3(40*2, 480-340, 0.0f), Vec3.zero(), sysFont, -1, "the south west of england.", 0.4f, true);
		contactLabel = new TextSprite(new Vec3(40*2, 480-370, 0.0f), Vec3.zero(), sysFont, -1, "to contact us email: developer@examplestudio.example", 0.4f, true);
		followLabel = new TextSprite(new Vec3(40*2, 480-400, 0.0f), Vec3.zero(), sysFont, -1, "or follow us at: @examplestudio", 0.4f, true);
		// Once registered, every press, drag, click and release goes through this scene's
		// InputListener methods, but only onClick consumes its event.
		this.addTouchHandler(this);
	}
	
	public final void onShow(){
	}

	public final void draw(GL10 gl){
        // Overrides the base draw, so the actors list is not drawn here, and the projection has to
        // be set in this method.
        setOrthographic(gl);
		gl.glColor4f(0.3f, 0.3f, 0.3f, 0.3f);
		this.dimmer.draw(gl);
		// Resets the colour to opaque white so the labels and overlay are not tinted by the
		// dimmer's grey.
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		this.titleLabel.draw(gl);
		this.versionLabel.draw(gl);
		this.copyrightLabel.draw(gl);
		this.authorsLabel.draw(gl);
		this.rightsLabel.draw(gl);
		this.musicLabel.draw(gl);
		this.musicLinkLabel.draw(gl);
		this.descriptionLine1.draw(gl);
		this.descriptionLine2.draw(gl);
		this.contactLabel.draw(gl);
		this.followLabel.draw(gl);
		// Drawn last, so it goes over the labels.
		this.overlay.draw(gl);
	}

	public final boolean onClick(int x, int y){
		//any tap requests a switch to screen 0.
		this.onEvent(ScreenAction.ofScreen(0));
		// Returning true stops dispatch to any touch handler registered after this one.
		return true;
	}

	public final void onHide() {}
	/**
	 * Returns false so the event passes on to later handlers.
	 */
	public final boolean onPress(int x, int y) {return false;}
	public final void onDispose() {}
	public final boolean onDrag(int x, int y) {return false;}
	public final boolean onRelease(int x, int y) { return false;}
}
