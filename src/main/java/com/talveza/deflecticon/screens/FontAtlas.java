/*
 * Font texture laid out as an AtlasGrid: charMap maps each supported character to its cell index
 * in string order, lowercase only, with space at 0. isWideGlyph and isThinGlyph sort characters
 * for spacing.
 */
package com.talveza.deflecticon.screens;

import java.util.HashMap;

public final class FontAtlas extends AtlasGrid {
	
	public int charIndex = -1;
	
	public int glyphWidth, glyphHeight;
	
	public float glyphSpacing;
	
	public float spaceWidth;
	
	public HashMap charMap;
	
	public FontAtlas(int texId, int texWidth, int texHeight, int regWidth, int regHeight) {
		super(texId, texWidth, texHeight, regWidth, regHeight);
		charIndex = 0;
		glyphWidth = cellWidth;
		glyphHeight = cellHeight;
		// Gap and space widths are 2 and 8 texels, in texture coordinates.
		glyphSpacing = invTextureWidth * 2;
		spaceWidth = invTextureWidth * 8;
		
		// Index follows position: 'a' is 1, 'z' 26, '0' 27; uppercase letters are absent, so their
		// lookups return null.
		char[] chars = " abcdefghijklmnopqrstuvwxyz0123456789,.!?:%-@/".toCharArray();
		HashMap result = new HashMap();
		for (int i = 0; i < chars.length; i++) {
			result.put(chars[i], i);
		}
		charMap = result;
	}
	
	public static boolean isWideGlyph(final char c) {
		return "abcdefghjklmnopqrstuvwxyz0123456789?/".contains(String.valueOf(c));
	}
	
	public static boolean isThinGlyph(final char c) {
		return " i!.,:".contains(String.valueOf(c));
	}

}
