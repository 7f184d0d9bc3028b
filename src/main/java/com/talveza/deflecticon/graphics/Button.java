/*
 * A clickable sprite whose image follows three flags, enabled, on and selected. Every setter calls
 * showImage, so the quad always shows the image picked from the current flags. onClick tests the
 * point against getBounds, flips the toggle state when an alternate image exists, and then lets
 * the listener decide whether the click was handled. Press, drag and release are never handled.
 */
package com.talveza.deflecticon.graphics;

import com.talveza.deflecticon.scene.InputListener;
import com.talveza.deflecticon.scene.StringFilter;

/**
 * A sprite that sends its label to its listener when clicked inside its bounds. It can also be a
 * toggle (with an alternate image for off), be locked (with a locked image) or be one of a
 * selectable set (with an image for not selected).
 */
public class Button extends Sprite implements InputListener {

  public String label;
  private StringFilter listener;

  // 0 means the button has no such image
  private final int image;
  private int alternateImage = 0;
  private int lockedImage = 0;
  private int unselectedImage = 0;

  /**
   * All three flags start true, so the constructor image shows until one of them is cleared.
   */
  private boolean on = true;
  private boolean enabled = true;
  private boolean selected = true;

  public Button(String label, int resId, Vec3 position, float width, float height) {
    super(resId, position, Vec3.zero(), width, height);
    this.label = label;
    this.image = resId;
  }

  /**
   * Locked wins over off, and off over not selected; otherwise the constructor image shows.
   */
  private void showImage() {
    // Example: a button that is disabled with no locked image, but off with an alternate image,
    // shows the alternate, since each branch also needs its own image set.
    int shown = this.image;
    if (!this.enabled && this.lockedImage != 0) {
      shown = this.lockedImage;
    } else if (!this.on && this.alternateImage != 0) {
      shown = this.alternateImage;
    } else if (!this.selected && this.unselectedImage != 0) {
      shown = this.unselectedImage;
    }
    useImage(shown);
  }

  public final void setListener(StringFilter listener) {
    this.listener = listener;
  }

  public final void setAlternateImage(int resId) {
    // Setting any alternate image also makes the button a toggle in onClick.
    this.alternateImage = resId;
    showImage();
  }

  public final void setOn() {
    this.on = true;
    showImage();
  }

  public final void setOff() {
    this.on = false;
    showImage();
  }

  public final boolean isOn() {
    return this.on;
  }

  public final void setLockedImage(int resId) {
    this.lockedImage = resId;
    showImage();
  }

  public final void enable() {
    this.enabled = true;
    showImage();
  }

  public final void disable() {
    this.enabled = false;
    showImage();
  }

  /**
   * The image shown while the button is not selected.
   */
  public final void setImage(int resId) {
    this.unselectedImage = resId;
    showImage();
  }

  public final void select() {
    this.selected = true;
    showImage();
  }

  public final void deselect() {
    this.selected = false;
    showImage();
  }

  /**
   * A toggle flips before its listener runs, so the listener reads the new state. A locked
   * button, or a click outside the bounds, is not handled.
   */
  @Override
  public boolean onClick(int x, int y) {
    // A button with no listener reports every click as unhandled.
    if (!this.enabled || this.listener == null || !getBounds().contains(x, y)) {
      return false;
    }
    if (this.alternateImage != 0) {
      this.on = !this.on;
      showImage();
    }
    // Whatever the listener returns is passed back to the caller as the handled flag.
    return this.listener.accept(this.label);
  }

  @Override
  public boolean onPress(int x, int y) {
    return false;
  }

  @Override
  public boolean onDrag(int x, int y) {
    return false;
  }

  @Override
  public boolean onRelease(int x, int y) {
    return false;
  }
}
