/*
 * Runs the game's animated main menu: a stack of menu pages that slide along z and fade as the
 * player moves between them. The constructor builds five ScrollStrip pages, sets this menu as
 * every button's listener and starts with only the start page on pageStack. accept reacts to
 * button tags by pushing a page, starting a Back transition, changing a setting or raising a
 * screen event through onEvent. update moves the pages and removes one that finished closing, and
 * draw renders the stack over a dimmed background. onShow resets the stack to the start page, and
 * onHide and onDispose save Settings.
 */
package com.talveza.deflecticon.scene;

import android.content.Intent;
import android.net.Uri;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.SaveData;
import com.talveza.deflecticon.core.Settings;
import com.talveza.deflecticon.graphics.Backdrop;
import com.talveza.deflecticon.graphics.Button;
import com.talveza.deflecticon.graphics.ScrollStrip;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.BaseSprite;
import com.talveza.deflecticon.graphics.TextSprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.main.Deflecticon;
import com.talveza.deflecticon.main.DeflecticonGallery;
import com.talveza.deflecticon.screens.TextureManager;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public final class MainMenu extends BaseScene implements StringFilter {

	private MenuPage startPage;
	private MenuPage modePage;
	private MenuPage singlePlayerPage;
	private MenuPage multiplayerPage;
	private MenuPage optionsPage;
	private Button musicButton;
	private Button soundButton;
	private Button vibrationButton;
	private Button relativeButton;
	private Button continueButton;
	private Sprite background;
	private Sprite overlay;
	private TextSprite tapPrompt;
	/**
	 * Index 0 is the bottom page and lastElement() is the visible top page; only the top page is
	 * made touchable, and only once its slide ends.
	 */
	private Vector pageStack;
	/**
	 * Stays false until the "Start" button is tapped; while false, elapsedMs counts up and the tap
	 * prompt can fade in.
	 */
	private boolean started;
	private long elapsedMs;
	private final int delayMs;
	/**
	 * Grows by fadeRate per ms once elapsedMs passes delayMs and stops at 0.8, so the prompt is
	 * fully shown 0.8 / 0.0005 = 1600 ms after the 3000 ms delay.
	 */
	private float fadeAlpha;
	private float fadeRate;

	public MainMenu() {
		super(0);
		started = false;
		elapsedMs = 0L;
		delayMs = 3000;
		fadeAlpha = 0.0F;
		fadeRate = 0.0005F;
		pageStack = new Vector();

		background = new Sprite();
		// Drawn last in draw, over the pages and the prompt, in orthographic projection.
		overlay = new Sprite(R.drawable.overlayer2, new Vec3(-1.0F, 0.0F, 0.0F), Vec3.zero(), 801F, 480F);			
		Backdrop blackBackdrop = new Backdrop(Vec3.zero());
		
		ScrollStrip startPageGroup = new ScrollStrip(new Vec3(0.0F, 140.0F, 0.0F), 480, 800, 16);
		startPageGroup.looping = false;
		Button startButton = new Button("Start", R.drawable.menutitle, Vec3.zero(), 800, 200);
		startPageGroup.addItem(startButton);
		startPageGroup.addItem(blackBackdrop);
		startPageGroup.addItem(blackBackdrop);
		startPageGroup.addItem(blackBackdrop);		
		// Each button's label doubles as the tag passed to accept, so a label and its branch in
		// accept must match exactly.
		startButton.setListener(this);
		startPage = new MenuPage(this, startPageGroup);
		pageStack.add(startPage);
		addActor(startPage.group);
		addTouchHandler(startPage.group);
		
		// The start page slides from z -1000 to 0 and fades from 0 to 1; it stays untouchable
		// until update sees it settle and calls activateTop.
		startPage.active = true;
		startPage.group.touchable = false;
		startPage.closing = false;
		startPage.group.position.z = -1000F;
		startPage.targetZ = 0.0F;
		startPage.alpha = 0.0F;
		startPage.targetAlpha = 1.0F;

		ScrollStrip modePageGroup = new ScrollStrip(new Vec3(0.0F, 90.0F, 0.0F), 480, 300, 16);
		modePageGroup.scrollOffset = -10;
		Button rateCommentButton = new Button("Rate comment", R.drawable.menuratecomment, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button classicButton = new Button("Single Player", R.drawable.menunormalmode2, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button pushModeButton = new Button("Push Mode", R.drawable.menupushmode, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button multiplayerButton = new Button("Multiplayer", R.drawable.menumultiplayer, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button optionsButton = new Button("Options", R.drawable.menusettings, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button creditsButton = new Button("About", R.drawable.menuabout, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button helpButton = new Button("Help", R.drawable.menuhelp, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button exitButton = new Button("Exit", R.drawable.menuexit, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		modePageGroup.addItem(rateCommentButton);
		modePageGroup.addItem(classicButton);
		modePageGroup.addItem(pushModeButton);
		modePageGroup.addItem(multiplayerButton);
		modePageGroup.addItem(optionsButton);
		modePageGroup.addItem(creditsButton);
		modePageGroup.addItem(helpButton);
		modePageGroup.addItem(exitButton);
		rateCommentButton.setListener(this);
		classicButton.setListener(this);
		pushModeButton.setListener(this);
		multiplayerButton.setListener(this);
		optionsButton.setListener(this);
		creditsButton.setListener(this);
		helpButton.setListener(this);		
		exitButton.setListener(this);
		modePage = new MenuPage(this, modePageGroup);
		addActor(modePage.group);
		addTouchHandler(modePage.group);
		// Every page except the start page starts untouchable and off the stack; it only takes
		// part once pushPage adds it.
		modePage.group.touchable = false;

		ScrollStrip classicMenuGroup = new ScrollStrip(new Vec3(0.0F, 90.0F, 0.0F), 480, 300, 16);
		classicMenuGroup.scrollOffset = -10;
		Button newGameButton = new Button("New Game", R.drawable.menunewgame, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		continueButton = new Button("Continue", R.drawable.menucontinue, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		continueButton.setLockedImage(R.drawable.menucontinuelocked);
		// Continue starts locked without a saved session; onShow checks this again each time the
		// menu is shown.
		if (!SaveData.instance.hasSession)
			continueButton.disable();
		Button backButton = new Button("Back", R.drawable.menuback, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		classicMenuGroup.addItem(newGameButton);
		classicMenuGroup.addItem(continueButton);
		classicMenuGroup.addItem(backButton);		
		newGameButton.setListener(this);
		continueButton.setListener(this);
		backButton.setListener(this);
		singlePlayerPage = new MenuPage(this, classicMenuGroup);
		singlePlayerPage.group.touchable = false;
		addActor(singlePlayerPage.group);
		addTouchHandler(singlePlayerPage.group);
				
		ScrollStrip multiplayerGroup = new ScrollStrip(new Vec3(0.0F, 90.0F, 0.0F), 480, 300, 16);
		Button hostButton = new Button("Host Game", R.drawable.menumultiplayerhost, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button joinButton = new Button("Join Game", R.drawable.menumultiplayerjoin, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		Button multiplayerBackButton = new Button("Back", R.drawable.menuback, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		multiplayerGroup.addItem(hostButton);
		multiplayerGroup.addItem(joinButton);
		multiplayerGroup.addItem(multiplayerBackButton);
		hostButton.setListener(this);
		joinButton.setListener(this);
		multiplayerBackButton.setListener(this);		
		multiplayerPage = new MenuPage(this, multiplayerGroup);
		multiplayerPage.group.touchable = false;
		addActor(multiplayerPage.group);
		addTouchHandler(multiplayerPage.group);

		ScrollStrip optionsGroup = new ScrollStrip(new Vec3(0.0F, 90.0F, 0.0F), 480, 300, 16);
		musicButton = new Button("Music", R.drawable.menumusicon, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		musicButton.setAlternateImage(R.drawable.menumusicoff);
		soundButton = new Button("Sound Effects", R.drawable.menusoundeffectson, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		soundButton.setAlternateImage(R.drawable.menusoundeffectsoff);
		vibrationButton = new Button("Vibration", R.drawable.menuvibrationon, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		vibrationButton.setAlternateImage(R.drawable.menuvibrationoff);
		relativeButton = new Button("Relative", R.drawable.menurelativemotionoff, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		relativeButton.setAlternateImage(R.drawable.menurelativemotionon);
		Button optionsBackButton = new Button("Back", R.drawable.menuback, new Vec3(0.0F, 0.0F, 0.0F), 300, 300);
		optionsGroup.addItem(musicButton);
		optionsGroup.addItem(soundButton);
		optionsGroup.addItem(vibrationButton);
		optionsGroup.addItem(relativeButton);
		optionsGroup.addItem(optionsBackButton);		
		musicButton.setListener(this);
		soundButton.setListener(this);
		vibrationButton.setListener(this);
		relativeButton.setListener(this);		
		optionsBackButton.setListener(this);
		optionsPage = new MenuPage(this, optionsGroup);
		optionsPage.group.touchable = false;
		addActor(optionsPage.group);
		addTouchHandler(optionsPage.group);		

		// Drawn centered at (400, 180) in screen space, and only while not started and past
		// delayMs.
		tapPrompt = new TextSprite(new Vec3(400F, 180F, 0.0F), Vec3.zero(), TextureManager.getFontAtlas(), 0xffffffff, "tap to begin", 0.6F, true);
		tapPrompt.drawCentered = true;

		if (Settings.instance.musicEnabled)
			musicButton.setOn();
		else
			musicButton.setOff();
		if (Settings.instance.soundEffectsEnabled)
			soundButton.setOn();
		else
			soundButton.setOff();
		if (Settings.instance.vibrationEnabled)
			vibrationButton.setOn();
		else
			vibrationButton.setOff();
		// This toggle is inverted: the button shows on when hintsShown is false, and the
		// "Relative" branch in accept writes it back the same way.
		if (Settings.instance.hintsShown)
			relativeButton.setOff();
		else
			relativeButton.setOn();
	}

	/**
	 * Starts a forward transition: the current top page slides from z 0 back to 500 and fades out
	 * while the incoming page slides from -500 to 0 and fades in. At 1.4 units per ms, 500 units
	 * take about 357 ms. No page is touchable until update sees the incoming page settle, which
	 * blocks double taps during the slide.
	 */
	private void pushPage(MenuPage incoming) {
		for (int i = pageStack.size() - 1; i >= 0; i--) {
			MenuPage page = (MenuPage) pageStack.get(i);
			page.group.touchable = false;
		}
		
		// Read before the add, so this is the page being covered, not the incoming one.
		MenuPage visiblePage = (MenuPage) pageStack.lastElement();
		visiblePage.active = true;
		visiblePage.closing = false;
		visiblePage.group.position.z = 0.0F;
		visiblePage.targetZ = 500F;
		visiblePage.alpha = 1.0F;
		visiblePage.targetAlpha = 0.0F;
		
		pageStack.add(incoming);
		incoming.active = true;
		incoming.closing = false;
		incoming.group.position.z = -500F;
		incoming.targetZ = 0.0F;
		incoming.alpha = 0.0F;
		incoming.targetAlpha = 1.0F;
	}

	/**
	 * Only sets the flag on the top page; pushPage and Back clear it on the others.
	 */
	private void activateTop() {
		MenuPage topPage = (MenuPage) pageStack.lastElement();
		topPage.group.touchable = true;
	}

	/**
	 * Called each time the scene is shown: replaces the stack with only the start page and replays
	 * its intro slide from z -1000. It also resets the start timer and prompt fade so the tap
	 * prompt waits the full delay again.
	 */
	@Override
	public final void onShow() {
		for (int i = pageStack.size() - 1; i >= 0; i--) {
			MenuPage page = (MenuPage) pageStack.get(i);
			page.group.touchable = false;
		}
		pageStack = new Vector();
		pageStack.add(startPage);
		startPage.active = true;
		startPage.group.touchable = false;
		startPage.closing = false;
		startPage.group.position.z = -1000F;
		startPage.targetZ = 0.0F;
		startPage.alpha = 0.0F;
		startPage.targetAlpha = 1.0F;
		if (SaveData.instance.hasSession)
			continueButton.enable();
		else {
			continueButton.disable();
		}
		// Resetting these three makes update and draw treat the menu as not yet started.
		elapsedMs = 0L;
		started = false;
		fadeAlpha = 0.0F;
	}

	/**
	 * Advances the prompt fade, updates every actor, then moves each active page and finishes
	 * transitions whose slide has ended.
	 */
	@Override
	public final void update(long deltaMs) {
		if (!started) {
			elapsedMs += deltaMs;
			if (elapsedMs > delayMs) {
				// Example: with deltaMs 16, fadeAlpha rises by 0.008 per frame, so it reaches its
				// 0.8 cap after 100 frames.
				fadeAlpha += fadeRate * (float) deltaMs;
				if (fadeAlpha > 0.8F)
					fadeAlpha = 0.8F;
			}
		}
		int updateCount = actors.size();
		for (int i = 0; i < updateCount; i++) {
			BaseSprite act = (BaseSprite) actors.get(i);
			act.update(deltaMs);
		}

		// Goes from the top of the stack down, so removing a closing top page does not shift the
		// indexes still to be visited.
		for (int i = pageStack.size() - 1; i >= 0; i--) {
			MenuPage page = (MenuPage) pageStack.get(i);
			if (!page.active)
				continue;
			// isSettled snaps z, and alpha when close enough, to their targets once within 22.4
			// units, so the page ends exactly at its target.
			if (page.isSettled()) {
				page.active = false;
				// A page marked closing by Back is removed once settled, and the page under it
				// becomes the touchable top.
				if (page.closing) {
					pageStack.remove(page);
					// Activate top
					activateTop();
					continue;
				} else {
					activateTop();
				}
			}
			// Moves z by 1.4 per ms, and updateAlpha spreads the remaining fade over the steps the
			// slide still needs, so fade and slide end together.
			page.advance(deltaMs);
			page.updateAlpha(deltaMs);
		}
	}

	/**
	 * Draws in three passes: the dimmed background in orthographic projection, the page stack in
	 * perspective through the camera, then the prompt and overlay in orthographic projection
	 * again.
	 */
	@Override
	public final void draw(GL10 gl) {
		setOrthographic(gl);
		gl.glColor4f(0.3F, 0.3F, 0.3F, 0.3F);
		background.draw(gl);
		gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		setPerspective(gl);

		applyCamera(gl);
		// Draws the top page first and the bottom page last, each inside its own push/pop so one
		// page's transforms do not leak into the next.
		for (int i = pageStack.size() - 1; i >= 0; i--) {
			gl.glPushMatrix();
			MenuPage page = (MenuPage) pageStack.get(i);
			// All four colour channels are scaled by the page alpha, so a half-faded page is drawn
			// at half brightness and half opacity.
			if (page.alpha != 1.0F) {
				gl.glColor4f(page.alpha, page.alpha, page.alpha, page.alpha);
				page.draw(gl);
				gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
			} else {
				page.draw(gl);
			}
			gl.glPopMatrix();
		}

		setOrthographic(gl);		
		// The prompt colour is a fixed tint scaled by fadeAlpha, so it fades in from invisible.
		if (!started && elapsedMs > delayMs) {
			gl.glColor4f(0.85F * fadeAlpha, 0.968F * fadeAlpha, 0.972F * fadeAlpha, fadeAlpha);
			tapPrompt.draw(gl);
			gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		}
		overlay.draw(gl);
	}

	/**
	 * Dispatches on the button tag. Page buttons call pushPage, "Back" starts the reverse
	 * transition, setting buttons copy their button's state into Settings, and others hand a
	 * ScreenAction to onEvent or start an Android activity. An unmatched tag returns false.
	 */
	@Override
	public final boolean accept(String tag) {
		// Setting started hides the tap prompt from then on, even after Back returns to the start
		// page, until onShow resets it.
		if (tag.equals("Start")) {
			started = true;
			pushPage(modePage);
			return true;
		} else if (tag.equals("Rate comment")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://market.android.com/details?id="+Deflecticon.getActivity().getPackageName()));
			Deflecticon.getAppContext().startActivity(intent);
			return true;
		} else if (tag.equals("Single Player")) {
			pushPage(singlePlayerPage);
			return true;
		} else if (tag.equals("New Game")) {
			// The flag passed to ScreenAction.ofNewGame is true here and false for Continue; that
			// value is the only difference between the two buttons.
			onEvent(ScreenAction.ofNewGame(true));
			return true;
		} else if (tag.equals("Continue")) {
			onEvent(ScreenAction.ofNewGame(false));
			return true;
		} else if (tag.equals("Push Mode")) {
			onEvent(ScreenAction.ofScreen(11));
			return true;
		} else if (tag.equals("Multiplayer")) {
			pushPage(multiplayerPage);
			return true;
		} else if (tag.equals("Host Game")) {
			onEvent(ScreenAction.ofScreen(20));
			return false;
		} else if (tag.equals("Join Game")) {
			onEvent(ScreenAction.ofText(""));
			return false;
        } else if (tag.equals("Coming Soon")) {
           // Placeholder entry, nothing happens
		} else if (tag.equals("Options")) {
			pushPage(optionsPage);
			return true;
		} else if (tag.equals("Music")) {
			// The setting follows the button state read here, mirroring how the constructor set
			// the button from Settings.
			if (musicButton.isOn())
				Settings.instance.musicEnabled = true;
			else
				Settings.instance.musicEnabled = false;
			return true;
		} else if (tag.equals("Sound Effects")) {
			if (soundButton.isOn())
				Settings.instance.soundEffectsEnabled = true;
			else
				Settings.instance.soundEffectsEnabled = false;
			return true;
		} else if (tag.equals("Vibration")) {
			if (vibrationButton.isOn())
				Settings.instance.vibrationEnabled = true;
			else
				Settings.instance.vibrationEnabled = false;
			return true;
		} else if (tag.equals("Relative")) {
			if (relativeButton.isOn())
				Settings.instance.hintsShown = false;
			else
				Settings.instance.hintsShown = true;
			return true;
		} else if (tag.equals("About")) {
			onEvent(ScreenAction.ofScreen(99));
			return true;
		} else if (tag.equals("Help")) {
			Intent helpIntent = new Intent(Deflecticon.getAppContext(), DeflecticonGallery.class);
			Deflecticon.getActivity().startActivity(helpIntent);
			return true;
		} else if (tag.equals("Exit")) {
			onEvent(ScreenAction.ofNone());
			return true;
		} else if (tag.equals("Back")) {
			// Reverses pushPage: the top page slides to -500 and fades out while the page below
			// comes back from 500. On the start page alone, with one page on the stack, nothing
			// happens.
			int pageSize = pageStack.size();
			if (pageSize > 1) {
				MenuPage visiblePage = (MenuPage) pageStack.lastElement();
				// Made untouchable right away so the closing page cannot take a second Back tap
				// during its slide.
				visiblePage.group.touchable = false;
				visiblePage.active = true;
				// closing tells update to drop this page from the stack once it settles at -500.
				visiblePage.closing = true;
				visiblePage.group.position.z = 0.0F;
				visiblePage.targetZ = -500F;
				visiblePage.alpha = 1.0F;
				visiblePage.targetAlpha = 0.0F;
				MenuPage pushedPage = (MenuPage) pageStack.get(pageSize - 2);
				pushedPage.active = true;
				pushedPage.closing = false;
				pushedPage.group.position.z = 500F;
				pushedPage.targetZ = 0.0F;
				pushedPage.alpha = 0.0F;
				pushedPage.targetAlpha = 1.0F;
			}
			return true;
		}
		return false;
	}

	/**
	 * Settings are saved whenever the menu is hidden, so any toggles made on the options page are
	 * kept.
	 */
	@Override
	public final void onHide() {
		Settings.save();
	}

	/**
	 * Also saves on dispose, covering the case where the scene is torn down without being hidden
	 * first.
	 */
	@Override
	public final void onDispose() {
		Settings.save();
	}
}
