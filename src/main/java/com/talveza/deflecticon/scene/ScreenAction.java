/*
 * Carries a screen change from a scene to its listener: kind 0 asks to go back, and kind 1 asks to
 * show the screen whose id is value. Each factory fills only the payload its target needs, such as
 * the scoreboard outcome, the message text, the address or the new-game flag. ScreenManager.handle
 * reads these by id and uses them to set up the target screen before showing it.
 */
package com.talveza.deflecticon.scene;

import java.net.InetAddress;

public final class ScreenAction {
    private int kind;
    private int value;
    private String text;
    private InetAddress address;
    private boolean newGame;
    private boolean completedRun;
    private int outcome;
    private int x;
    private int y;

    private ScreenAction(int what, int arg) {
        kind = what;
        value = arg;
    }

    public static ScreenAction ofNone() {
        // Value -1 is never read, since ScreenManager handles kind 0 without looking at value.
        return new ScreenAction(0, -1);
    }

    public static ScreenAction ofScreen(int id) {
        return new ScreenAction(1, id);
    }

    public static ScreenAction ofScoreboard(int outcome, boolean completedRun) {
        ScreenAction result = new ScreenAction(1, 14);
        result.outcome = outcome;
        result.completedRun = completedRun;
        return result;
    }

    public static ScreenAction ofText(String message) {
        ScreenAction result = new ScreenAction(1, 21);
        result.text = message;
        return result;
    }

    public static ScreenAction ofAddress(InetAddress addr) {
        ScreenAction result = new ScreenAction(1, 13);
        result.address = addr;
        return result;
    }

    public static ScreenAction ofNewGame(boolean newGame) {
        ScreenAction result = new ScreenAction(1, 10);
        result.newGame = newGame;
        return result;
    }

    /**
     * x is always 0 and the speed travels in y; ScreenManager passes both to
     * MultiplayerGame.setup.
     */
    public static ScreenAction ofTarget(int speed) {
        ScreenAction result = new ScreenAction(1, 12);
        result.x = 0;
        result.y = speed;
        return result;
    }

    public final int getKind() {
        return kind;
    }

    public final int getValue() {
        return value;
    }

    public final boolean isNewGame() {
        return newGame;
    }

    public final boolean isCompletedRun() {
        return completedRun;
    }

    public final int getOutcome() {
        return outcome;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final String getText() {
        return text;
    }

    public final InetAddress getAddress() {
        return address;
    }
}
