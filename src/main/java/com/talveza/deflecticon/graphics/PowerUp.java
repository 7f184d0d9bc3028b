/*
 * A Button fixed at 180 by 180. Clicks still pass only the label to the listener, and index rides
 * along with it.
 */
package com.talveza.deflecticon.graphics;

/**
 * A 180x180 button of the power-up menu. index is the power it stands for (0 paddle, 1 time,
 * 2 firewall, 3 multi-ball).
 */
public final class PowerUp extends Button {

  public int index;

  public PowerUp(String name, int resId, Vec3 position, int index) {
    super(name, resId, position, 180, 180);
    this.index = index;
  }
}
