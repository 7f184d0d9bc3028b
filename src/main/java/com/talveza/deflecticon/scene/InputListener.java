package com.talveza.deflecticon.scene;

/**
 * An interface representing implementors that implement the basic methods for touch input
 */

public interface InputListener
{
    public boolean onClick(int x, int y);

    public boolean onPress(int x, int y);

    public boolean onDrag(int x, int y);

    /**
     * Called when the finger lifts, with the press position (BaseScene.onTouch).
     */
    public boolean onRelease(int x, int y);
}
