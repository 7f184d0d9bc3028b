/*
 * Renders a line of text as textured quads cut from a FontAtlas. The constructor and setText
 * follow the same order. First, copyText fills chars to exactly maxChars characters. measureText
 * then totals how much wide and thin glyphs shrink the line, so that width can be set. Next,
 * layoutGlyphs builds one quad of vertices, texture coordinates and indices per character, and
 * uploadBuffers copies those arrays into native-order direct buffers for OpenGL. draw binds the
 * atlas texture and draws all quads as one triangle strip at position, or centred on it.
 */
package com.talveza.deflecticon.graphics;

import android.graphics.Rect;

import com.talveza.deflecticon.screens.FontAtlas;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class TextSprite extends BaseSprite {

  private float[] vertices;
  private FloatBuffer vertexBuffer;
  private ShortBuffer indexBuffer;
  private FloatBuffer texCoordBuffer;
  private short[] indices;

  private char[] chars;

  private FontAtlas font;

  private int indexCount;
  private int vertexCount;
  private int texCount;
  private float[] texCoords;

  Rect bounds2 = null;
  public boolean drawCentered = false;
  public boolean spacedLetters = true;
  public boolean leftAligned = true;
  public boolean wrapped = false;
  public float scale = 1.0f;

  private int length;
  /**
   * Number of character cells laid out; copyText sets it to the text length when given -1.
   */
  private int maxChars;
  /**
   * Multiplier applied to the atlas glyph size, to the spacing reductions and to the texture
   * crops.
   */
  private float fontScale;
  private String text;

  public TextSprite(Vec3 position, Vec3 velocity, FontAtlas font,
      int maxChars, String text, float fontScale, boolean leftAligned) {
    super(position, velocity);

    this.font = font;
    this.text = text;

    this.fontScale = fontScale;
    this.leftAligned = leftAligned;

    copyText(text, maxChars);

    int offset = this.measureText();

    // Width is the full run of cells minus the shrink from measureText, both scaled. For example,
    // 4 cells of 16 with one wide glyph at scale 1 give 64 - 4 = 60.
    this.width = (int) (this.maxChars * fontScale * this.font.glyphWidth - offset
        * fontScale);
    this.halfWidth = this.width / 2;

    this.height = (int) (this.font.glyphHeight * fontScale);
    this.halfHeight = this.height / 2;

    layoutGlyphs();
    uploadBuffers();
  }

  private void layoutGlyphs() {

    // Each character gets four vertices of three position floats, four pairs of texture floats and
    // four indices.
    this.indexCount = (maxChars * 4);
    this.vertexCount = (maxChars * 4 * 3);

    this.texCount = (maxChars * 4 * 2);
    this.indices = new short[this.indexCount];
    this.vertices = new float[this.vertexCount];
    this.texCoords = new float[this.texCount];

    float glyphWidth = (this.font.glyphWidth *this. fontScale);
    int vertexPos = 0;
    int shortPos = 0;
    int texPos = 0;

    float extraOffset = 0;
    for (int i = 0; i < maxChars; i++) {
      char c = this.chars[i];

      int glyphIndex = 0;

      // Characters missing from charMap fall back to glyph 0.
      Integer mapped = (Integer) this.font.charMap.get(c);
      if (mapped != null) {
        glyphIndex = mapped;
      }

      float textureCrop = 0;
      float contract = 0;

      // Wide and thin glyphs get a narrower quad (contract) and a texture window cropped on both
      // sides (textureCrop). extraOffset then shifts all later glyphs left by the same amount.
      if (spacedLetters) {
        if (FontAtlas.isWideGlyph(c)) {
          // This contract matches measureText: 4 * fontScale for wide glyphs and 16 * fontScale
          // for thin ones.
          contract = 2 * (2 * fontScale);
          textureCrop = this.font.glyphSpacing * this.fontScale;
        } else if (FontAtlas.isThinGlyph(c)) {
          contract = 2 * (8 * fontScale);
          textureCrop = this.font.spaceWidth * this.fontScale;
        }
      }

      float y = this.height;

      // Quad corners are written top-left, bottom-left, top-right, bottom-right, the order a
      // triangle strip needs to cover the cell with two triangles.
      this.vertices[vertexPos++] = (i * glyphWidth) - extraOffset;
      this.vertices[vertexPos++] = y;
      this.vertices[vertexPos++] = 0.0f;

      this.texCoords[texPos++] = this.font.getLeft(glyphIndex) + textureCrop;
      this.texCoords[texPos++] = this.font.getBottom(glyphIndex);

      this.vertices[vertexPos++] = (i * glyphWidth) - extraOffset;
      this.vertices[vertexPos++] = 0.0f;
      this.vertices[vertexPos++] = 0.0f;

      this.texCoords[texPos++] = this.font.getLeft(glyphIndex) + textureCrop;
      this.texCoords[texPos++] = this.font.getTop(glyphIndex);

      // The right edge moves in by contract. With glyphWidth 16 and scale 1, a wide glyph at i = 0
      // spans 0 to 12, and the next glyph then starts at 16 - 4 = 12.
      this.vertices[vertexPos++] = ((i + 1) * glyphWidth) - (extraOffset + contract);
      this.vertices[vertexPos++] = y;
      this.vertices[vertexPos++] = 0.0f;

      this.texCoords[texPos++] = this.font.getRight(glyphIndex) - textureCrop;
      this.texCoords[texPos++] = this.font.getBottom(glyphIndex);

      this.vertices[vertexPos++] = ((i + 1) * glyphWidth) - (extraOffset + contract);
      this.vertices[vertexPos++] = 0.0f;
      this.vertices[vertexPos++] = 0.0f;

      this.texCoords[texPos++] = this.font.getRight(glyphIndex) - textureCrop;
      this.texCoords[texPos++] = this.font.getTop(glyphIndex);

      extraOffset += contract;

      // Indices count from 0 to 4 * maxChars - 1, so the strip visits every vertex in the order
      // written above.
      this.indices[shortPos] = (short) shortPos;
      shortPos++;
      this.indices[shortPos] = (short) shortPos;
      shortPos++;
      this.indices[shortPos] = (short) shortPos;
      shortPos++;
      this.indices[shortPos] = (short) shortPos;
      shortPos++;

    }

  }

  /**
   * Pads or truncates text to exactly maxChars characters, with leftAligned deciding which side
   * gets the spaces or loses letters.
   */
  private void copyText(String text, int maxChars) {
    // this will convert text to character buffer.
    this.length = text.length();
    
    // if not maxChars, set maxChars to the length of text.
    if (maxChars == -1)
    {
      this.maxChars = length;
    }
    else
    {
      this.maxChars = maxChars;
    }
    
    // check if maxChars is greater than current text length
    // therefore we need to add padding.
    if (this.maxChars > length) {

      // Example: "ab" in 5 cells becomes "ab   " when left aligned or "   ab" when right aligned.
      this.chars = new char[maxChars];

      char[] myText = text.toCharArray();
      
      // get number of spaces required for padding.
      int numSpaces = this.maxChars - myText.length;

      if (leftAligned) {
        // for left aligned text, copy text first, then pad the remaining 
        // with spaces.
        for(int i=0; i<myText.length; i++)
        {
          chars[i] = myText[i];
        }
        for (int i=0; i<numSpaces; i++)
        {
          chars[myText.length + i] = ' ';
        }
      } else {
        
        // for right aligned text, pad with spaces first, then copy over text.
        for(int i=0; i<numSpaces; i++)
        {
          chars[i] = ' ';
        }
        for (int i=0; i<myText.length; i++)
        {
          chars[numSpaces + i] = myText[i];
        }
      }

    } 
    
    // if the maxChars is less than the text length
    // we need to cut off the extraneous text.
    else if (this.maxChars < length) {

      // Example: "hello" in 3 cells keeps "hel" when left aligned or "llo" when right aligned.
      this.chars = new char[maxChars];

      char[] myText = text.toCharArray();

      if (leftAligned) {
        
        // for left aligned, just cut off rightmost letters.
        for (int i=0; i<this.chars.length; i++)
        {
          chars[i] = myText[i];
        }
        
      } else {

        // for right aligned, cut off leftmost letters.
        for (int i=this.chars.length-1;i>=0;i--)
        {
          chars[i] = myText[myText.length - this.chars.length + i];
        }
      }

    } else {
      this.chars = text.toCharArray();
    }

  }

  /**
   * Returns the width removed by narrowed quads in unscaled pixels: 2 * 2 for each wide glyph and
   * 2 * 8 for each thin one, matching the contract in layoutGlyphs.
   */
  private int measureText() {
    int pixelOffset = 0;

    char[] c = this.chars;
    int charCount = c.length;

    for (int i = 0; i < charCount; i++) {
      if (FontAtlas.isWideGlyph(c[i])) {
        pixelOffset += 2;
      } else if (FontAtlas.isThinGlyph(c[i])) {
        pixelOffset += 8;
      }
    }
    return (pixelOffset * 2);
  }

  private void uploadBuffers() {
    // The GL10 pointer calls read direct buffers in native byte order; each float takes 4 bytes
    // and each short takes 2.
    ByteBuffer vertexBytes = ByteBuffer
        .allocateDirect(this.vertices.length * 4);
    vertexBytes.order(ByteOrder.nativeOrder());
    this.vertexBuffer = vertexBytes.asFloatBuffer();
    this.vertexBuffer.put(this.vertices);
    // Rewinding to 0 makes GL read from the first element instead of from past the end of the
    // puts.
    this.vertexBuffer.position(0);

    // build the index buffer
    ByteBuffer indexBytes = ByteBuffer.allocateDirect(this.indices.length * 2);
    indexBytes.order(ByteOrder.nativeOrder());
    this.indexBuffer = indexBytes.asShortBuffer();
    this.indexBuffer.put(this.indices);
    this.indexBuffer.position(0);

    ByteBuffer texCoordBytes = ByteBuffer
        .allocateDirect(this.texCoords.length * 4);
    texCoordBytes.order(ByteOrder.nativeOrder());
    this.texCoordBuffer = texCoordBytes.asFloatBuffer();
    this.texCoordBuffer.put(this.texCoords);
    this.texCoordBuffer.position(0);
  }

  public final void setText(String text) {
    this.text = text;

    // Setting -1 makes copyText size the cells to the new text, so the sprite resizes to fit
    // instead of keeping its earlier cell count.
    this.maxChars = -1;
    this.copyText(text, this.maxChars);
    
    int offset = this.measureText();

    this.width = (int) (this.maxChars * fontScale * this.font.glyphWidth) - offset * fontScale;
    this.halfWidth = this.width / 2;

    this.height = (int) (this.font.glyphHeight * this.fontScale);
    this.halfHeight = this.height / 2;

    layoutGlyphs();
    uploadBuffers();
  }

  @Override
  public final void draw(GL10 gl) {   
    // The two client states enabled here are disabled again after drawing, so later draws do not
    // read these arrays.
    gl.glBindTexture(GL10.GL_TEXTURE_2D, this.font.textureId);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
    gl.glPushMatrix();
      // With drawCentered, position is the middle of the text rather than its corner.
      if (!this.drawCentered) {
        gl.glTranslatef(this.position.x, this.position.y, this.position.z);
      } else {
        gl.glTranslatef(this.position.x - this.halfWidth, this.position.y - this.halfHeight, this.position.z);
      }
      // One strip call draws every quad, using 4 indices per character.
      gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, this.indices.length, 
        GL10.GL_UNSIGNED_SHORT, indexBuffer);
    gl.glPopMatrix();
    gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
  }
}
