/*
 * Holds one panel of a WallGrid: its centre position, computed once from the type and the grid
 * index, and its current glow.
 */
package com.talveza.deflecticon.graphics;

final class WallTile {
  public Vec3 position;
  public boolean lit;
  public float brightness;
  final WallGrid owner;

  public WallTile(WallGrid owner, int type, int index) {
    this.owner = owner;
    // set the position relative to the pane
    // and whether or not it's lit up

    this.lit = false;
    this.brightness = 0;

    float tileWidth;
    float tileHeight;

    if (type == 4) {
      tileWidth = 200;
      tileHeight = 120;
    } else if (type == 0 || type == 1) {
      tileWidth = 200;
      tileHeight = 256;

    } else {
      tileWidth = 120;
      tileHeight = 256;
    }

    // Example: index 6 is column 2, row 1, so for type 4 its centre is (100 + 400, 60 + 120, 0) =
    // (500, 180, 0).
    int y = index / 4;
    int x = index % 4;

    // Types 0 to 3 lay rows out along negative z, on the planes y 0, y 480, x 0 and x 800
    // respectively.
    if (type == 4) {
      this.position = new Vec3(tileWidth / 2 + x * tileWidth,
          tileHeight / 2 + y * tileHeight, 0);
    } else if (type == 0) {
      this.position = new Vec3(tileWidth / 2 + x * tileWidth, 0, -(tileHeight / 2 + y
          * tileHeight));
    } else if (type == 1) {
      this.position = new Vec3(tileWidth / 2 + x * tileWidth, 480, -(tileHeight / 2 + y
          * tileHeight));
    } else if (type == 2) {
      this.position = new Vec3(0, tileWidth / 2 + x * tileWidth,
          -(tileHeight / 2 + y * tileHeight));
    } else if (type == 3) {
      this.position = new Vec3(800, tileWidth / 2 + x * tileWidth,
          -(tileHeight / 2 + y * tileHeight));
    }

  }

  /**
   * Starts the glow at 0.7; WallGrid.update then lowers it to zero over time.
   */
  public final void light() {
    this.lit = true;
    this.brightness = 0.7f;
  }
}
