/*
 * Owns the GL buffers for one textured quad. The constructor looks up the texture region,
 * allocates direct native-order buffers, and fills the vertices from the size and the texture
 * coordinates from the region. Size setters rebuild only the vertices, while the image, fraction
 * and flip setters rebuild only the texture coordinates. draw places the quad, and drawQuad binds
 * the texture and issues the strip, which Overlay also uses under its own transform.
 */
package com.talveza.deflecticon.graphics;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.screens.TextureManager;
import com.talveza.deflecticon.screens.TextureRegion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One textured quad, drawn as a triangle strip from (0,0) to (width,height) at position, or
 * centred on position when centered is set.
 */
public class Sprite extends BaseSprite {

  protected TextureRegion texture;
  protected FloatBuffer vertexBuffer;
  protected FloatBuffer texCoordBuffer;
  protected ShortBuffer indexBuffer;
  /**
   * Four indices in a triangle strip give triangles 0-1-2 and 1-2-3, the two halves of the quad.
   */
  protected short[] indices = { 0, 1, 2, 3 };

  // share of the image shown from its bottom edge up, and whether it is mirrored left to right
  private float fraction = 1.0f;
  private boolean flipped = false;

  /**
   * The full-screen background.
   */
  public Sprite() {
    this(R.drawable.backgroundadjustedshrunk, new Vec3(0, 0, 0), Vec3.zero(), 800, 480);
  }

  public Sprite(int resId, int width, int height, int x, int y) {
    this(resId, new Vec3(x, y, 0), Vec3.zero(), width, height);
  }

  public Sprite(int resId, Vec3 position, Vec3 velocity, float width, float height) {
    super(position, velocity);
    this.texture = TextureManager.getRegion(resId);

    // 4 vertices × 3 floats × 4 bytes = 48 bytes; texture coordinates need 4 × 2 × 4 = 32 bytes
    // and the indices 4 × 2 = 8.
    this.vertexBuffer = allocate(4 * 3 * 4).asFloatBuffer();
    this.texCoordBuffer = allocate(4 * 2 * 4).asFloatBuffer();
    this.indexBuffer = allocate(this.indices.length * 2).asShortBuffer();
    this.indexBuffer.put(this.indices);
    this.indexBuffer.position(0);

    this.width = width;
    this.halfWidth = width / 2;
    this.height = height;
    this.halfHeight = height / 2;
    buildQuad();
    // Both buffers are filled here, before any draw can read them.
    mapTexture();
  }

  private static ByteBuffer allocate(int bytes) {
    ByteBuffer buffer = ByteBuffer.allocateDirect(bytes);
    buffer.order(ByteOrder.nativeOrder());
    return buffer;
  }

  /**
   * Vertex order is top-left, bottom-left, top-right, bottom-right, as in TextSprite.
   */
  private void buildQuad() {
    float[] vertices = { 0, this.height, 0, 0, 0, 0, this.width, this.height, 0, this.width, 0, 0 };
    this.vertexBuffer.put(vertices);
    this.vertexBuffer.position(0);
  }

  /**
   * The texture is uploaded upside down, so its first row is the image's bottom edge.
   */
  private void mapTexture() {
    TextureRegion region = this.texture;
    float left = region.halfTexelU;
    float right = region.u2;
    if (this.flipped) {
      left = region.u2;
      right = region.halfTexelU;
    }
    float bottom = region.halfTexelV;
    // Example: bottom 0.1, v2 0.9 and fraction 0.5 give a top of 0.5, half the image's height up
    // from its bottom edge.
    float top = bottom + (region.v2 - bottom) * this.fraction;
    // The pairs follow the vertex order, so each corner of the quad gets the matching corner of
    // the region.
    float[] coords = { left, top, left, bottom, right, top, right, bottom };
    this.texCoordBuffer.put(coords);
    this.texCoordBuffer.position(0);
  }

  /**
   * Shows another image on the same quad.
   */
  protected final void useImage(int resId) {
    this.texture = TextureManager.getRegion(resId);
    mapTexture();
  }

  public final void setWidth(float width) {
    this.width = width;
    // The texture coordinates are left alone, so the image stretches to the new size.
    this.halfWidth = width / 2;
    buildQuad();
  }

  public final void setHeight(float height) {
    this.height = height;
    this.halfHeight = height / 2;
    buildQuad();
  }

  /**
   * Shows only the lower share of the image, e.g. 0.5 for the bottom half of a bar.
   */
  public final void setFraction(float fraction) {
    this.fraction = fraction;
    mapTexture();
  }

  public final void flipX() {
    this.flipped = !this.flipped;
    mapTexture();
  }

  /**
   * Draws the quad at the current matrix, without moving it to position.
   */
  protected final void drawQuad(GL10 gl) {
    gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture.textureId);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffer);
    gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, this.indices.length, GL10.GL_UNSIGNED_SHORT,
        this.indexBuffer);
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    // Both arrays are switched off again, so a later draw that uses only the vertex array, as Edge
    // does, does not also read these texture coordinates.
    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
  }

  @Override
  public void draw(GL10 gl) {
    gl.glPushMatrix();
      if (this.centered) {
        // The half sizes kept by the constructor, setWidth and setHeight put the middle of the
        // quad on position.
        gl.glTranslatef(this.position.x - this.halfWidth, this.position.y - this.halfHeight,
            this.position.z);
      } else {
        gl.glTranslatef(this.position.x, this.position.y, this.position.z);
      }
      drawQuad(gl);
    gl.glPopMatrix();
  }
}
