/*
 * Treats a texture region as a grid of 13 columns by 5 rows and maps a cell index, counted row by
 * row, to its texture coordinates.
 */
package com.talveza.deflecticon.screens;

public class AtlasGrid extends TextureRegion {
	
	public int columns = 13, rows = 5;
	
	/**
	 * Field initializers run after the super constructor, so the region size is already set; a
	 * 416-pixel-wide region gives 32-pixel cells.
	 */
	protected int cellWidth = regionWidth / columns;
	
	protected int cellHeight = regionHeight / rows;
	
	public float cellU = cellWidth * invTextureWidth, cellV = cellHeight * invTextureHeight;
	
	public AtlasGrid(int texId, int texWidth, int texHeight, int regWidth, int regHeight) {
		super(texId, texWidth, texHeight, regWidth, regHeight);
	}
	
	public final float getLeft(int cellIndex) {
		// Edges are inset half a texel to avoid bleeding from neighbours; index 15 is column 2,
		// row 1.
		return (cellIndex % columns) * cellU + halfTexelU;
	}
	
	public final float getBottom(int cellIndex) {
		return (cellIndex / columns + 1) * cellV - halfTexelV;
	}
	
	public final float getRight(int cellIndex) {
		return (cellIndex % columns + 1) * cellU - halfTexelU;
	}
	
	public final float getTop(int cellIndex) {
		return (cellIndex / columns) * cellV + halfTexelV;
	}

}
