/*
 * Lets the player type the server's IPv4 address with on-screen buttons and hands the parsed
 * address on as a screen action. Every button reports its label to accept, which edits the typed
 * text, and the Enter key checks that wifi is connected before parsing. A message strip covers the
 * keypad at first and whenever a problem is shown; the next key press only dismisses it.
 */
package com.talveza.deflecticon.scene;

import android.content.Context;
import android.net.ConnectivityManager;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.graphics.Button;
import com.talveza.deflecticon.graphics.ScrollStrip;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.screens.FontAtlas;
import com.talveza.deflecticon.screens.TextureManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.microedition.khronos.opengles.GL10;

public final class IpEntryScene extends BaseScene implements StringFilter {
	/**
	 * Shown in front of the typed text; refreshIpText rebuilds the label from both.
	 */
	private String ipPrefix = "ip: ";
	private String ipInput;
	/**
	 * True at start and after any error or showMessage; while true, draw shows the message over
	 * the keypad and accept swallows the next key.
	 */
	private boolean messageShown = true;
	
	private TextSprite ipText;
	private Sprite ipStrip;
	private TextSprite messageLabel;
	private Sprite messageStrip;
	private ScrollStrip firstKeypad;
	private ScrollStrip secondKeypad;
	private Button dotButton;
	private Button enterButton;
	private Button backspaceButton;
	private Sprite background = new Sprite();
	private Sprite overlay = new Sprite(R.drawable.overlayer2, new Vec3(-1, 0, 0), Vec3.zero(), 801, 480);
	
	public IpEntryScene() {
		super(21);
		
		FontAtlas font = TextureManager.getFontAtlas();
		ipText = new TextSprite(
				new Vec3(60, 360, 0), 
				Vec3.zero(), 
				font, 
				0x14, 
				ipPrefix, 
				1, 
				true);
		ipInput = "";
		
		messageLabel = new TextSprite(
				new Vec3(400, 240, 0), Vec3.zero(), font, -1, "please input the ip of the server.", 0.5f, true
		);
		messageLabel.drawCentered = true;
		messageStrip = new Sprite(R.drawable.messagestrip, new Vec3(400, 240, 0), Vec3.zero(), 800, 300);
		messageStrip.centered = true;
		
		// Digits 0 to 4 go in the first scroll strip and 5 to 9 in the second. Each strip is
		// registered as both actor and touch handler, and each button's listener is this scene, so
		// a press reaches accept with the button's label as the key.
		firstKeypad = new ScrollStrip(new Vec3(50, 240, 0), 80, 80, 10);
		firstKeypad.looping = false;
		this.addActor(firstKeypad);
		this.addTouchHandler(firstKeypad);
		Button keypadButton;
		keypadButton = new Button("0", R.drawable.but0, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		firstKeypad.addItem(keypadButton);
		keypadButton = new Button("1", R.drawable.but1, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		firstKeypad.addItem(keypadButton);
		keypadButton = new Button("2", R.drawable.but2, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		firstKeypad.addItem(keypadButton);
		keypadButton = new Button("3", R.drawable.but3, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		firstKeypad.addItem(keypadButton);
		keypadButton = new Button("4", R.drawable.but4, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		firstKeypad.addItem(keypadButton);
		
		secondKeypad = new ScrollStrip(new Vec3(50, 140, 0), 80, 80, 10);
		secondKeypad.looping = false;
		this.addActor(secondKeypad);
		this.addTouchHandler(secondKeypad);
		keypadButton = new Button("5", R.drawable.but5, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		secondKeypad.addItem(keypadButton);
		keypadButton = new Button("6", R.drawable.but6, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		secondKeypad.addItem(keypadButton);
		keypadButton = new Button("7", R.drawable.but7, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		secondKeypad.addItem(keypadButton);
		keypadButton = new Button("8", R.drawable.but8, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		secondKeypad.addItem(keypadButton);
		keypadButton = new Button("9", R.drawable.but9, new Vec3(0, 0, 0), 80, 80);
		keypadButton.setListener(this); 
		secondKeypad.addItem(keypadButton);
		
		// The dot, Enter and Backspace buttons sit outside the strips, so each is registered with
		// the scene directly; their labels are the keys accept matches.
		keypadButton = dotButton = new Button(".", R.drawable.butdot, new Vec3(50, 40, 0), 80, 80);
		this.addTouchHandler(keypadButton);
		keypadButton.setListener(this); 
		this.addActor(keypadButton);
		keypadButton = enterButton = new Button("Enter", R.drawable.buttonenter, new Vec3(575, 32, 0), 128, 128);
		this.addTouchHandler(keypadButton);
		keypadButton.setListener(this); 
		this.addActor(keypadButton);
		keypadButton = backspaceButton = new Button("Backspace", R.drawable.buttonbackspace, new Vec3(240, 40, 0), 256, 80);
		this.addTouchHandler(keypadButton);
		keypadButton.setListener(this); 
		this.addActor(keypadButton);
		
		ipStrip = new Sprite(R.drawable.buttonip, new Vec3(50, 350, 0), Vec3.zero(), 650, 80);
		this.addActor(ipStrip);
	}
	
	private void refreshIpText() {
		this.ipText.setText(ipPrefix + ipInput);
	}
	
	private void clearIpInput() {
		this.ipInput = "";
		this.refreshIpText();
	}
	
	@Override
	public void onShow() {
		
	}
	
	@Override
	public void update(long deltaTime) {
		
	}
	
	@Override
	public void draw(GL10 gl) {
		setOrthographic(gl);
		
		// The backdrop draws at 0.3 gray and alpha, then the color goes back to opaque white for
		// everything after it.
		gl.glColor4f(0.3f, 0.3f, 0.3f, 0.3f);
		background.draw(gl);
		gl.glColor4f(1, 1, 1, 1);
		
		ipStrip.draw(gl);
		ipText.draw(gl);
		
		firstKeypad.draw(gl);
		secondKeypad.draw(gl);
		
		dotButton.draw(gl);
		enterButton.draw(gl);
		backspaceButton.draw(gl);
		
		// Drawn after the keypad so the message strip covers it.
		if (this.messageShown) {
			messageStrip.draw(gl);
			messageLabel.draw(gl);
		}
		
		overlay.draw(gl);
	}
	
	@Override
	public boolean accept(String key) {
		// The key that dismisses a message is dropped, and the label goes back to the default
		// prompt for the next time it shows.
		if (this.messageShown) {
			this.messageShown = false;
			this.messageLabel.setText("please input the ip of the server.");
		} else if (key.equals("Enter")) {
			ConnectivityManager connectivity = (ConnectivityManager)
				Deflecticon.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			// Only the wifi network is checked; when it is neither connected nor connecting, the
			// input is cleared and a message asks to turn it on.
			boolean onLine = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			if (!onLine) {
				this.messageShown = true;
				this.messageLabel.setText("wifi is off, turn it on.");
				this.clearIpInput();
			} else {
				try {
					// getByName both parses and checks the text; empty text, which it reads as this
					// device, is invalid too. On failure the message reappears and the input is
					// cleared.
					if (ipInput.isEmpty()) {
						throw new UnknownHostException(ipInput);
					}
					onEvent(ScreenAction.ofAddress(InetAddress.getByName(ipInput)));
				} catch (UnknownHostException exc) {
					this.messageShown = true;
					this.messageLabel.setText("the ip was invalid, please retype.");
					this.clearIpInput();
				}
			}
		} else if (key.equals("Backspace")) {
			// Removes the last character; text of length 1 or 0 becomes empty.
			if (ipInput.length() > 1) {
				this.ipInput = ipInput.substring(0, ipInput.length()-1);
			} else {
				this.ipInput = "";
			}
			this.refreshIpText();
		} else if (ipInput.length() < 15) {
			ipInput += key;
			refreshIpText();
		}
		// Every key counts as handled, ignored ones included.
		return true;
	}
	
	@Override
	public void onHide() {
		
	}
	
	/**
	 * Shows text on the message strip; the next key press hides it and restores the default
	 * prompt.
	 */
	public void showMessage(String message) {
		this.messageShown = true;
		this.messageLabel.setText(message);
	}
	
	@Override
	public void onDispose() {
		
	}
}
