/*
 * Owns every scene, keyed by scene id, and forwards drawing, frame updates, touches and keys to
 * the one current scene. initScreens must run first: it loads textures, builds and registers all
 * scenes, and shows screen 0, while draw, update, dispatchInput and onInput use current without a
 * null check. Scenes ask for a change by sending a ScreenAction, which handle turns into setup
 * calls on the target scene followed by showScreen. showScreen hides the old scene before it shows
 * the new one.
 */
package com.talveza.deflecticon.scene;

import android.os.Handler;

import com.talveza.deflecticon.core.DebugLog;
import com.talveza.deflecticon.core.SwipeEvent;
import com.talveza.deflecticon.screens.TextureManager;

import java.net.InetAddress;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public final class ScreenManager implements ScreenActionListener {
    private HashMap screens;
    private BaseScene current = null;

    private int width;
    private int height;

    private float scaleX;
    private float scaleY;

    private Handler handler = new Handler();

    /**
     * An unknown id logs an error and keeps the current screen, without calling onHide.
     */
    private void showScreen(int id) {
        BaseScene scene = (BaseScene) screens.get(id);

        if (scene != null) {
            if (current != null) {
            	current.onHide();
            }

            current = scene;
            current.onShow();
        } else {
            DebugLog.error("No screen of type:" + id + " found. Cannot change screen.", null);
        }
    }

    private void registerScreen(BaseScene screen) {
        screens.put(Integer.valueOf(screen.getSceneId()), screen);
        // Registering also subscribes this manager to the scene's actions, so handle receives
        // them.
        screen.eventHandlers.add(this);
    }

    public final void requestExit() {
        // Posted to the Handler created with this manager, so the activity finishes on that
        // handler's thread after the current call returns.
        handler.post(new FinishRunnable(this));
    }

    public final void initScreens(GL10 gl) {
        TextureManager.loadAll(gl);
        screens = new HashMap();
        registerScreen(new MainMenu());
        registerScreen(new GameScreen());
        registerScreen(new PushModeScreen());
        registerScreen(new ScoreboardScreen());
        registerScreen(new AboutScene());
        registerScreen(new HostMenu());
        registerScreen(new MultiplayerGame());
        registerScreen(new IpEntryScene());
        registerScreen(new GameClientScene());
        showScreen(0);
    }

    public final void dispatchInput(SwipeEvent event) {
        // Scale to the 800x480 virtual screen and flip the y axis
        int x = (int) (event.x * scaleX);
        // setSize must have run first, or both scales are 0 and every touch maps to (0, 0).
        // Example: on a 1600 by 960 display, a touch at (1000, 160) becomes (500, 400).
        int y = (int) ((height - event.y) * scaleY);
        current.onTouch(event, x, y);
    }

    @Override
    public final void handle(ScreenAction action) {
    	int actionKind = action.getKind();
    	
        switch (actionKind) {
        case 1:        	
        	int actionValue = action.getValue();
        	
            // Each of these ids sets up its scene before showing it; the cast assumes the scene
            // registered under that id has that class and throws ClassCastException if it does
            // not.
            if (actionValue == 10) {
                boolean newGame = action.isNewGame();
                ((GameScreen) screens.get(Integer.valueOf(10))).reset(newGame);
                showScreen(10);
            } else if (actionValue == 11) {
                ((PushModeScreen) screens.get(Integer.valueOf(11))).restart();
                showScreen(11);
            } else if (actionValue == 14) {
                int outcome = action.getOutcome();
                boolean completedRun = action.isCompletedRun();
                ScoreboardScreen scoreboard = (ScoreboardScreen) screens.get(Integer.valueOf(14));
                scoreboard.outcome = outcome;
                scoreboard.completedRun = completedRun;
                showScreen(14);
            } else if (actionValue == 13) {
                InetAddress address = action.getAddress();
                ((GameClientScene) screens.get(Integer.valueOf(13))).connect(address);
                showScreen(13);
            } else if (actionValue == 21) {
                String message = action.getText();
                IpEntryScene ipEntry = (IpEntryScene) screens.get(Integer.valueOf(21));
                
                if (!message.equals("")) {
                    ipEntry.showMessage(message);
                }
                
                showScreen(21);
            } else if (actionValue == 12) {
                int x = action.getX();
                int y = action.getY();
                ((MultiplayerGame) screens.get(Integer.valueOf(12))).setup(x, y);
                showScreen(12);
            } else {
                // Any other id is shown as is, with no setup.
                showScreen(action.getValue());
            }
            break;
            
        case 0:
            // Back from the main screen exits the app; from any other screen it returns to screen
            // 0.
            if (current.getSceneId() == 0) {
                requestExit();
            } else {
                showScreen(0);
            }
            break;
        }
    }

    public final void draw(GL10 gl) {
        current.draw(gl);
    }

    public final void onInput(SwipeEvent event) {
        current.onKey(event);
    }

    public final void pause() {
        if (current != null) {
        	// Pausing lets the current scene save; GameScreen writes its session here.
        	current.onDispose();
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Maps device pixels to the 800 by 480 virtual screen that dispatchInput uses.
        scaleX = 800.0f / width;
        scaleY = 480.0f / height;
    }

    public final void update(long deltaNs) {
        // Integer division drops the sub-millisecond part, so a frame shorter than 1 ms passes 0
        // to the scene.
        long deltaMs = deltaNs / 1000000L;
        current.update(deltaMs);
    }
}
