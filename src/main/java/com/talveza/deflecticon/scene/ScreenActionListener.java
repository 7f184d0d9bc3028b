/*
 * Receives screen-change requests; ScreenManager registers itself in every scene's eventHandlers.
 */
package com.talveza.deflecticon.scene;

public interface ScreenActionListener {
    public void handle(ScreenAction action);
}
