package com.talveza.deflecticon.screens;

/**
 * Size and texture-coordinate data for one uploaded image that may sit in a larger power-of-two
 * texture. The region is the image's own size; the texture is the padded size.
 */
public class TextureRegion {

	public int textureId = -1;

	private int textureWidth, textureHeight;

	protected int regionWidth, regionHeight;

	// The above are not modified after initialization
	// The below are recorded for efficiency

	public float invTextureWidth, invTextureHeight;

	// Texture coordinates for vertex array
	public float u2, v2, halfTexelU, halfTexelV;

	public TextureRegion(int texId, int texWidth, int texHeight,
			int regWidth, int regHeight) {
		// Initialize data
		textureId = texId;
		textureWidth = texWidth;
		textureHeight = texHeight;
		regionWidth = regWidth;
		regionHeight = regHeight;
		// Reciprocals turn pixels into texture coordinates. u2 and v2 stop half a texel short of
		// the region edge, e.g. 1/256 * 200 - 1/512 = 199.5/256, so linear filtering does not
		// blend in the padding. A zero texture size gives infinite values.
		invTextureWidth = 1f / textureWidth;
		invTextureHeight = 1f / textureHeight;
		// Set up texture coordinates
		u2 = invTextureWidth * regWidth - invTextureWidth / 2;
		v2 = invTextureHeight * regHeight - invTextureHeight / 2;
		// The same half-texel inset, applied to the left and top edges.
		halfTexelU = invTextureWidth / 2;
		halfTexelV = invTextureHeight / 2;
	}

}
