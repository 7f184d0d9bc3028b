/*
 * A line sprite whose two endpoints are fixed at construction as offsets from position. draw
 * translates by the current position, so moving the edge needs no new buffer.
 */
package com.talveza.deflecticon.graphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One untextured line from one point to another, drawn relative to position in the current
 * colour.
 */
public final class Edge extends BaseSprite {

  private FloatBuffer vertexBuffer;

  public Edge(Vec3 position, Vec3 from, Vec3 to) {
    super(position);
    float[] vertices = { from.x, from.y, from.z, to.x, to.y, to.z };
    // 2 points of 3 floats at 4 bytes each make 24 bytes, held in a direct, native-order buffer as
    // GL requires for client arrays.
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
    byteBuffer.order(ByteOrder.nativeOrder());
    this.vertexBuffer = byteBuffer.asFloatBuffer();
    this.vertexBuffer.put(vertices);
    // Rewound so that GL reads from the first vertex.
    this.vertexBuffer.position(0);
  }

  @Override
  public final void draw(GL10 gl) {
    // Texturing is switched off for the line and back on afterwards.
    gl.glDisable(GL10.GL_TEXTURE_2D);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
    gl.glPushMatrix();
      gl.glTranslatef(this.position.x, this.position.y, this.position.z);
      gl.glDrawArrays(GL10.GL_LINES, 0, 2);
    gl.glPopMatrix();
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glEnable(GL10.GL_TEXTURE_2D);
  }
}
