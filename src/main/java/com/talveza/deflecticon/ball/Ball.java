/*
 * Draws a ball as a textured 64-by-64 quad with faint guide edges at its x and y on the borders of
 * the play area, plus a fading trail of up to six earlier positions. shiftTrail pushes the current
 * position onto the front of the trail. draw sets trailLength from velocity or boosted, and update
 * lowers it by one every ten calls, so together they decide how many trail copies show. When
 * showOverlay is set, draw places the overlay on the ball and draws it. The one-argument
 * constructor leaves overlay null, so showOverlay must stay false for such balls.
 */
package com.talveza.deflecticon.ball;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.graphics.Edge;
import com.talveza.deflecticon.graphics.Overlay;
import com.talveza.deflecticon.graphics.Sprite;
import com.talveza.deflecticon.graphics.Vec3;
import com.talveza.deflecticon.main.GameRenderer;

import javax.microedition.khronos.opengles.GL10;

public final class Ball extends Sprite
{
    /**
     * trail[0] holds the newest position and trail[5] the oldest; trailLength sets how many are
     * drawn.
     */
    public TrailPoint[] trail = new TrailPoint[6];
    public Vec3 velocity;
    public boolean active;
    public boolean bounced;
    public boolean collided;
    public boolean boosted;
    public boolean showOverlay;
    public boolean scored;
    private Edge horizontalEdge;
    private Edge verticalEdge;
    private Overlay overlay;
    private int frameCounter;
    private int trailLength  ;

    public Ball(Vec3 startPosition)
    {
      super(R.drawable.ball, startPosition, Vec3.zero(), 64.0F, 64.0F);
      this.velocity = Vec3.zero();
      this.collided = false;
      this.active = false;
      this.boosted = false;
      this.showOverlay = false;
      this.trailLength = 0;
      this.frameCounter = 0;
      this.bounced = false;
      this.scored = false;
      initTrail();
      // Guide edges 32 units long, one along x and one along y.
      this.horizontalEdge = new Edge(Vec3.zero(), new Vec3(0.0F, 0.0F, 0.0F), new Vec3(32.0F, 0.0F, 0.0F));
      this.verticalEdge = new Edge(Vec3.zero(), new Vec3(0.0F, 0.0F, 0.0F), new Vec3(0.0F, 32.0F, 0.0F));
    }

    public Ball(Vec3 startPosition, Overlay overlay)
    {
      super(R.drawable.ball, startPosition, Vec3.zero(), 64.0F, 64.0F);
      this.velocity = Vec3.zero();
      this.collided = false;
      this.active = false;
      this.boosted = false;
      this.showOverlay = false;
      this.trailLength = 0;
      this.frameCounter = 0;
      this.bounced = false;
      this.scored = false;
      this.overlay = overlay;
      initTrail();
      this.horizontalEdge = new Edge(Vec3.zero(), new Vec3(0.0F, 0.0F, 0.0F), new Vec3(32.0F, 0.0F, 0.0F));
      this.verticalEdge = new Edge(Vec3.zero(), new Vec3(0.0F, 0.0F, 0.0F), new Vec3(0.0F, 32.0F, 0.0F));
    }

    private void initTrail()
    {
      // Every slot starts at the start position, so a trail drawn before any shiftTrail sits under
      // the ball.
      for (int i = 0; i < 6; i++)
      {
        this.trail[i] = new TrailPoint(this);
        this.trail[i].x = this.position.x;
        this.trail[i].y = this.position.y;
        this.trail[i].z = this.position.z;
      }
    }

    @Override
    public final void update(long delta)
    {
      // frameCounter cycles 0 to 9, so trailLength drops by one every tenth call and not below 0.
      // The drop only shows when draw leaves the length alone, that is at low speed without boost.
      this.frameCounter = (1 + this.frameCounter);
      this.frameCounter %= 10;
      if (this.frameCounter == 0)
      {
        this.trailLength -= 1;
        if (this.trailLength < 0)
          this.trailLength = 0;
      }
    }

    @Override
    public final void draw(GL10 gl)
    {
      gl.glColor4f(GameRenderer.color.red, GameRenderer.color.green, GameRenderer.color.blue, 0.1F);
      gl.glPushMatrix();
      // The horizontal edge goes at y 0 and again at 480, at the ball's x less half of halfWidth.
      // The vertical edge goes at x 0 and again at 800.
      gl.glTranslatef(this.position.x - this.halfWidth / 2.0F, 0.0F, this.position.z);
      this.horizontalEdge.draw(gl);
      gl.glTranslatef(0.0F, 480.0F, 0.0F);
      this.horizontalEdge.draw(gl);
      gl.glPopMatrix();
      gl.glPushMatrix();
      gl.glTranslatef(0.0F, this.position.y - this.halfHeight / 2.0F, this.position.z);
      this.verticalEdge.draw(gl);
      gl.glTranslatef(800.0F, 0.0F, 0.0F);
      this.verticalEdge.draw(gl);
      gl.glPopMatrix();
      GameRenderer.applyColor(gl);
      gl.glBindTexture(GL10.GL_TEXTURE_2D, this.texture.textureId);
      gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glVertexPointer(3, GL10.GL_FLOAT, 0, this.vertexBuffer);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffer);
      // The source is added and the destination scaled by one minus source alpha. The trail
      // colours scale red, green, blue and alpha equally to fit this.
      gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
      // Faster balls leave a longer trail
      if ((Math.abs(this.velocity.x) > 8.0E-004F) || (Math.abs(this.velocity.y) > 8.0E-004F))
        this.trailLength = 5;
      else if ((Math.abs(this.velocity.x) > 3.0E-004F) || (Math.abs(this.velocity.y) > 3.0E-004F))
        this.trailLength = 3;
      // Boost shows all six slots.
      if (this.boosted)
        this.trailLength = 6;
      // Moving toward positive z, the trail is drawn oldest first and the ball last; otherwise the
      // ball comes first. This changes which copies overlap which under blending.
      if (this.motion.z > 0.0F)
      {
        for (int i = -1 + this.trailLength; i >= 0; i--)
        {
          TrailPoint point = this.trail[i];
          // With trailLength 5, slot 0 gets alpha 1.0 and slot 4 gets 0.2. The loop runs only when
          // trailLength is above 0, so the division is safe.
          float alpha = (float)(this.trailLength - i) / this.trailLength;
          gl.glColor4f(alpha, alpha, alpha, alpha);
          gl.glPushMatrix();
          gl.glTranslatef(point.x - this.halfWidth, point.y - this.halfHeight, point.z);
          gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, this.indices.length, GL10.GL_UNSIGNED_SHORT, this.indexBuffer);
          gl.glPopMatrix();
        }
        gl.glPushMatrix();
        gl.glTranslatef(this.position.x - this.halfWidth, this.position.y - this.halfHeight, this.position.z);
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, this.indices.length, GL10.GL_UNSIGNED_SHORT,this.indexBuffer);
        gl.glPopMatrix();
      }
      else
      {
        gl.glPushMatrix();
        gl.glTranslatef(this.position.x - this.halfWidth, this.position.y - this.halfHeight, this.position.z);
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, this.indices.length, GL10.GL_UNSIGNED_SHORT,  this.indexBuffer);
        gl.glPopMatrix();
        for (int j = 0; j < this.trailLength; j++)
        {
          TrailPoint point = this.trail[j];
          float alpha = (float)(this.trailLength - j) / this.trailLength;
          gl.glColor4f(alpha, alpha, alpha, alpha);
          gl.glPushMatrix();
          gl.glTranslatef(point.x - this.halfWidth, point.y - this.halfHeight, point.z);
          gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, this.indices.length, GL10.GL_UNSIGNED_SHORT,  this.indexBuffer);
          gl.glPopMatrix();
        }
      }
      if (this.showOverlay)
      {
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        // The overlay follows the ball, copied on each draw.
        this.overlay.position.x = this.position.x;
        this.overlay.position.y = this.position.y;
        this.overlay.position.z = this.position.z;
        this.overlay.draw(gl);
      }
      // Restores the renderer colour and turns off the client arrays, so later sprites start from
      // a known state.
      GameRenderer.applyColor(gl);
      gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /**
     * Each slot takes the previous slot's old value, trail[0] takes the current position, and the
     * oldest value falls off. After calls at P and then Q, the trail begins Q, P.
     */
    public final void shiftTrail()
    {
      float nextX = this.position.x;
      float nextY = this.position.y;
      float nextZ = this.position.z;
      for (int i = 0; i < 6; i++)
      {
        float oldX = this.trail[i].x;
        float oldY = this.trail[i].y;
        float oldZ = this.trail[i].z;
        this.trail[i].x = nextX;
        this.trail[i].y = nextY;
        this.trail[i].z = nextZ;
        nextX = oldX;
        nextY = oldY;
        nextZ = oldZ;
      }
    }

    /**
     * All slots collapse onto the current position, so after a jump no copy shows at the old spot.
     */
    public final void resetTrail()
    {
      this.trailLength = 0;
      this.frameCounter = 0;
      for (int i = 0; i < 6; i++)
      {
        this.trail[i].x = this.position.x;
        this.trail[i].y = this.position.y;
        this.trail[i].z = this.position.z;
      }
    }
}
