/*
 * Shows a host setup menu where the player picks one of three game speeds and then presses Start.
 * The start button and the speed buttons report their labels to accept. For a speed label, accept
 * marks that button as the only one selected. For Start, it turns the selected label into a speed
 * factor and passes it on through onEvent as a ScreenAction target. The speed buttons live in a
 * non-looping scroll strip, and draw renders the scene in one orthographic pass.
 */
package com.talveza.deflecticon.scene;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.DebugLog;
import com.talveza.deflecticon.graphics.Button;
import com.talveza.deflecticon.graphics.ScrollStrip;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.screens.FontAtlas;
import com.talveza.deflecticon.screens.TextureManager;

import javax.microedition.khronos.opengles.GL10;

public final class HostMenu extends BaseScene implements StringFilter {
	// background and panels
	private Sprite backdrop;
	private Sprite overlay;
	// labels
	private TextSprite gameTypeLabel;
	private TextSprite gameSpeedLabel;
	
	private ScrollStrip speedSelector;
	private Button startButton;
	private Button typeButton;
	private Button[] speedButtons;
	private Button selectedSpeed;
	
	public HostMenu () {
		super(20);
		// backdrop
		backdrop = new Sprite();
		// overlay
		overlay = new Sprite(R.drawable.overlayer2, new Vec3(-1, 0, 0), Vec3.zero(), 800 + 1, 480);
		// labels
		FontAtlas font = TextureManager.getFontAtlas();
		gameTypeLabel = new TextSprite(new Vec3(100,380,0), Vec3.zero(), font, -1, "game type", 1f, true);
		gameSpeedLabel = new TextSprite(new Vec3(100,240,0), Vec3.zero(), font, -1, "game speed", 1f, true);
		// button
		startButton = new Button("Start", R.drawable.buttonclickstart, new Vec3(400,80,0), 600, 64);
		startButton.centered = true;
		startButton.setListener(this);
		// Only the start button and the strip are added as touch handlers; the speed buttons are
		// reached through the strip.
		this.addTouchHandler(startButton);
		// button
		typeButton = new Button("TypeNormal", R.drawable.buttonnormalselected, new Vec3(300,310,0), 200, 64);
		// speed selector
		speedSelector = new ScrollStrip(new Vec3(100,150,0), 64, 200, 0);
		speedSelector.looping = false;
		this.addActor(speedSelector);
		this.addTouchHandler(speedSelector);
		// 3 buttons for selector
		speedButtons = new Button[3];
		speedButtons[0] = new Button("Slow", R.drawable.buttonslowselect, new Vec3(0,0,0), 200, 64);
		speedButtons[0].setImage(R.drawable.buttonslow);
		speedButtons[0].deselect();
		speedButtons[0].setListener(this);
		speedButtons[1] = new Button("Normal", R.drawable.buttonnormalselected, new Vec3(0,0,0), 200, 64);
		speedButtons[1].setImage(R.drawable.buttonnormal);
		// Normal starts selected and selectedSpeed points at it, so pressing Start before any pick
		// sends factor 2.
		speedButtons[1].select();
		speedButtons[1].setListener(this);
		selectedSpeed = speedButtons[1];
		speedButtons[2] = new Button("Fast", R.drawable.buttonfastselected, new Vec3(0,0,0), 200, 64);
		speedButtons[2].setImage(R.drawable.buttonfast);
		speedButtons[2].deselect();
		speedButtons[2].setListener(this);
		speedSelector.addItems(speedButtons);
	}
	
	@Override
	public final void onShow() {
		
	}
	
	/**
	 * Matches by object identity, not label, so exactly the button held in selectedSpeed ends up
	 * selected.
	 */
	private void updateSpeedButtons () {
		Button[] buttons = this.speedButtons;
		final int count = buttons.length;
		for (int i=0; i < count; i++) {
			if (selectedSpeed == buttons[i]) {
				buttons[i].select();
			} else {
				buttons[i].deselect();
			}
		}
	}
	
	@Override
	public final void draw(GL10 gl) {
		this.setOrthographic(gl);
		// draw backdrop
		gl.glColor4f(0.3f,0.3f,0.3f,0.3f);
		backdrop.draw(gl);
		// Resetting to opaque white keeps the dim tint on the backdrop alone.
		gl.glColor4f(1f,1f,1f,1f);
		speedSelector.draw(gl);
		gameSpeedLabel.draw(gl);
		gameTypeLabel.draw(gl);
		startButton.draw(gl);
		typeButton.draw(gl);
		// Drawn last so it sits over every other element.
		overlay.draw(gl);
	}
	
	@Override
	public final boolean accept(String id) {
		DebugLog.debug("Button ID: " + id);
		if (id.equals("Start")) {
			String speed = this.selectedSpeed.label;
			// speed factor: slow 1, normal 2, fast 4, unknown -1
			int speedType = speed.equals("Slow") ? 1 : speed.equals("Normal") ? 2 : speed.equals("Fast") ? 4 : -1;
			DebugLog.debug("Going to host game.");
			// For example, with Fast selected the target passed on is 4.
			onEvent(ScreenAction.ofTarget(speedType));
		} else {
			Button[] buttons = this.speedButtons;
			final int size = buttons.length;
			for (int i=0; i < size; i++) {
				// An id that matches no speed label leaves selectedSpeed unchanged, and the
				// refresh below simply reapplies it.
				if (id.equals(buttons[i].label)) {
					selectedSpeed = buttons[i];
				}
			}
			this.updateSpeedButtons();
		}
		// Every id is reported as handled, including unknown ones.
		return true;
	}

	@Override
	public final void onHide() {
		
	}
	
	@Override
	public final void onDispose() {
		
	}
}
