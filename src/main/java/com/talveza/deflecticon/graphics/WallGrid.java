/*
 * A wall, floor or ceiling split into a 4 by 4 grid of WallTile panels that light up when hit and
 * then fade out. type picks the panel size and orientation. flashAt converts a hit point into a
 * tile index and flashTile takes an index directly; both light that tile and set needsRedraw.
 * While needsRedraw is set, update dims each lit tile and draw paints each lit tile with a
 * brightness-scaled colour. draw clears the flag and sets it again only if some tile is still lit,
 * so both methods stop working once all tiles have faded.
 */
package com.talveza.deflecticon.graphics;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.core.GameStats;
import com.talveza.deflecticon.main.GameRenderer;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public final class WallGrid extends BaseSprite {

  private boolean needsRedraw = false;
  public boolean tinted = false;

  private Vector panelTiles;
  public Overlay panel;
  private float panelWidth;
  private float panelHeight;

  /**
   * Selects the surface, using the same codes as WallTile. 4 is the x-y plane at z 0, 0 and 1 are
   * the planes at y 0 and y 480, and 2 and 3 are the planes at x 0 and x 800.
   */
  public int type;

  public WallGrid(Vec3 position, int type) {
    super(position, Vec3.zero());

    this.type = type;

    // determine panel width/height
    if (this.type == 4) {
      panelWidth = 200;
      panelHeight = 120;
    } else if (this.type == 0 || this.type == 1) {
      panelWidth = 200;
      panelHeight = 256;
    }

    // side walls
    else {
      panelWidth = 120;
      panelHeight = 256;
    }

    this.panel = new Overlay(R.drawable.wallpaneltest3, Vec3.zero(),
        Vec3.zero(), panelWidth, panelHeight);

    if ((this.type == 2) || (this.type == 3)) {
      panel.setRotation(1, 90.0f);
      panel.setRotation(2, 90.0f);
    } else if ((this.type == 0) || (this.type == 1)) {
      panel.setRotation(0, 90.0f);
    }

    this.panelTiles = new Vector();
    // Sixteen tiles, one for each index of the 4 by 4 grid that flashAt computes.
    for (int i = 0; i < 16; i++) {
      WallTile tile = new WallTile(this, this.type, i);
      this.panelTiles.add(tile);
    }

  }

  public final void flashTile(int index) {
    // flash a specific tile
    final WallTile tile = (WallTile) this.panelTiles.get(index);
    tile.light();
    this.needsRedraw = true;
  }

  @Override
  public final void update(long dt) {

    if (this.needsRedraw) {
      // fade out every lit tile
      WallTile[] tiles = (WallTile[]) this.panelTiles.toArray(new WallTile[]{});

      int length = tiles.length;
      for (int i = 0; i < length; i++) {
        WallTile tile = tiles[i];
        if (tile.lit) {
          // Fades at 0.0005 per ms, so a tile lit at 0.7 goes dark after 1400 ms.
          tile.brightness = (tile.brightness - 0.0005f * dt);
          if (tile.brightness <= 0) {
            tile.brightness = 0;
            tile.lit = false;
          }
        }
      }

    }
  }

  public final void flashAt(Vec3 point) {

    int index;

    float x;

    if (this.type == 4) {
      x = point.x;
      float y = point.y;

      // Clamping x to 799 and y to 479 keeps both the column and the row at most 3.
      if (x >= 800) {
        x = 799;
      } else if (x < 0) {
        x = 1;
      }

      if (y >= 480) {
        y = 479;
      } else if (y < 0) {
        y = 1; // prevent negative.
      }

      // Example: a hit at (450, 300) gives column 450 / 200 = 2 and row 300 / 120 = 2, so the
      // index is 2 + 2 * 4 = 10.
      index = (int) (x / panelWidth) + (int) (y / panelHeight) * 4;

    } else if (this.type == 0 || this.type == 1) {
      x = point.x;
      float z = point.z;

      if (x >= 800) {
        x = 799;
      } else if (x < 0) {
        x = 1;
      }

      if (z <= -1024) {
        z = -1023;
      }

      // Depth picks the row: x 450 and z -600 give 2 + (600 / 256 = 2) * 4 = 10. Clamping z above
      // -1024 keeps the row at most 3.
      index = (int) (x / panelWidth) + (int) (Math.abs(z) / panelHeight) * 4;
    } else {
      // hit on side wall
      float y = point.y;
      float z = point.z;

      if (y >= 480) {
        y = 479;
      } else if (y < 0) {
        y = 1; // prevent negative.
      }

      if (z <= -1024) {
        z = -1023;
      }

      // Side walls are divided along y by panelWidth, which is 120 here: y 300 and z -300 give 2 +
      // 1 * 4 = 6.
      index = (int) (y / panelWidth) + (int) (Math.abs(z) / panelHeight) * 4;
    }

    // An index past the 16 tiles stops the game with an Error naming the index and the type.
    if (index > this.panelTiles.size() - 1) {
      throw new Error("Wall panel out of bounds: " + index + " type: "
          + this.type);
    }

    final WallTile tile = (WallTile) this.panelTiles.get(index);
    tile.light();
    this.needsRedraw = true;

  }

  @Override
  public final void draw(GL10 gl) {
    
    int length = this.panelTiles.size();

    if (this.needsRedraw) {
      this.needsRedraw = false;

      gl.glPushMatrix();
        gl.glTranslatef(this.position.x, this.position.y, this.position.z);

        for (int i = 0; i < length; i++) {
          final WallTile tile = (WallTile) this.panelTiles.get(i);
          // Any lit tile keeps needsRedraw set, so the next update keeps fading it.
          if (tile.lit) {
            this.needsRedraw = true;

            gl.glPushMatrix();
              gl.glTranslatef(tile.position.x, tile.position.y, tile.position.z);

              final float brightness = tile.brightness;
              // The colour components and alpha are all multiplied by brightness, so dimmer tiles
              // fade toward transparent black.
              if (this.type == 4) {
                if (tinted) {
                  gl.glColor4f(0.8588f * brightness, 0.9785f * brightness,
                      0.9882f * brightness, brightness);
                } else {
                  gl.glColor4f(GameStats.tintRed * brightness,
                      GameStats.tintGreen * brightness, GameStats.tintBlue
                          * brightness, brightness);
                }
              } else {
                gl.glColor4f(GameRenderer.color.red * brightness,
                    GameRenderer.color.green * brightness, GameRenderer.color.blue
                        * brightness, brightness);
              }

              this.panel.draw(gl);

            gl.glPopMatrix();
          }
        }
        if (this.type != 4) {
          GameRenderer.applyColor(gl);
        }
      gl.glPopMatrix();
    }
  }
}
