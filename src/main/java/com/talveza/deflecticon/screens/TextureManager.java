/*
 * Loads each drawable the game uses into an OpenGL texture, keyed by resource id in a static map
 * that getRegion and getFontAtlas read. loadAll must run on the GL thread with a current context
 * before any lookup, since the map is null until then. Each bitmap is flipped vertically, padded
 * to power-of-two size when needed, uploaded with linear filtering and wrapped in a TextureRegion
 * holding both the padded texture size and the original image size. The font bank takes the same
 * steps but is wrapped in a FontAtlas.
 */
package com.talveza.deflecticon.screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLUtils;

import com.talveza.deflecticon.R;
import com.talveza.deflecticon.main.Deflecticon;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public final class TextureManager {
	
	private static HashMap textures;
	
	/**
	 * Running estimate of texture memory at 4 bytes per padded texel: a 100x60 image padded to
	 * 128x64 adds 32,768; the font atlas is not counted.
	 */
	private static long totalBytes = 0;
	
	public static FontAtlas getFontAtlas() {
		// Valid only after loadAll has added the font entry.
		return (FontAtlas) textures.get(R.drawable.fontatlasbank);
	}
	
	public static TextureRegion getRegion(int resourceId) {
		// Returns null for any id not loaded by loadAll.
		return (TextureRegion) textures.get(resourceId);
	}
	
	public static void loadAll(GL10 gl) {
		// A new map replaces any earlier one, so entries from a previous call are dropped.
		textures = new HashMap();
		loadRegion(gl, R.drawable.menuback);
		loadRegion(gl, R.drawable.menuexit);
		loadRegion(gl, R.drawable.menunormalmode2);
		loadRegion(gl, R.drawable.menupushmode);
		loadRegion(gl, R.drawable.menumultiplayer);
		loadRegion(gl, R.drawable.menumulticomingsoon);
		loadRegion(gl, R.drawable.menusettings);
		loadRegion(gl, R.drawable.menunewgame);
		loadRegion(gl, R.drawable.menuabout);
		loadRegion(gl, R.drawable.menuhelp);
		loadRegion(gl, R.drawable.menucontinue);
		loadRegion(gl, R.drawable.menucontinuelocked);
		loadRegion(gl, R.drawable.menumusicon);
		loadRegion(gl, R.drawable.menumusicoff);
		loadRegion(gl, R.drawable.menusoundeffectson);
		loadRegion(gl, R.drawable.menusoundeffectsoff);
		loadRegion(gl, R.drawable.menuvibrationon);
		loadRegion(gl, R.drawable.menuvibrationoff);
		loadRegion(gl, R.drawable.menuratecomment);
		loadRegion(gl, R.drawable.menumultiplayerhost);
		loadRegion(gl, R.drawable.menumultiplayerjoin);
		loadRegion(gl, R.drawable.menurelativemotionoff);
		loadRegion(gl, R.drawable.menurelativemotionon);
		loadRegion(gl, R.drawable.powerpaddle);
		loadRegion(gl, R.drawable.powerpaddlelocked);
		loadRegion(gl, R.drawable.powertime);
		loadRegion(gl, R.drawable.powertimelocked);
		loadRegion(gl, R.drawable.powerfirewall);
		loadRegion(gl, R.drawable.powerfirewalllocked);
		loadRegion(gl, R.drawable.powermultiball);
		loadRegion(gl, R.drawable.powermultiballlocked);
		loadRegion(gl, R.drawable.paddle);
		loadRegion(gl, R.drawable.ball);
		loadRegion(gl, R.drawable.healthbarfull);
		loadRegion(gl, R.drawable.healthbarempty);
		loadRegion(gl, R.drawable.spinbarfull);
		loadRegion(gl, R.drawable.spinbarempty);
		loadRegion(gl, R.drawable.slidemovetest);
		loadRegion(gl, R.drawable.wallpaneltest3);
		loadRegion(gl, R.drawable.timespinindicator);
		loadRegion(gl, R.drawable.damagesmall);
		loadRegion(gl, R.drawable.testfirewall);
		loadRegion(gl, R.drawable.backgroundadjustedshrunk);
		loadRegion(gl, R.drawable.overlayer2);
		loadRegion(gl, R.drawable.messagestrip);
		loadRegion(gl, R.drawable.menutitle);
		
		// load the font atlas
		int texId = generateTextureId(gl);

		// Same steps as loadRegion, repeated here so the result can be a FontAtlas.
		Matrix flip = new Matrix();
		flip.postScale(1f, -1f);
		Bitmap unflipped = BitmapFactory.decodeResource(Deflecticon
				.getAppContext().getResources(), R.drawable.fontatlasbank);
		// Original size is kept for the region; padding changes only the texture size.
		int width = unflipped.getWidth();
		int height = unflipped.getHeight();
		Bitmap bitmap;

		// Handle non-power of 2 textures
		if (!isPowerOfTwo(width) || !isPowerOfTwo(height)) {
			unflipped = Bitmap.createBitmap(unflipped, 0, 0, width, height,
					flip, true);
			bitmap = Bitmap.createBitmap(nextPowerOfTwo(width),
					nextPowerOfTwo(height), unflipped.getConfig());
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(unflipped, 0, 0, null);
		} else {
			bitmap = Bitmap.createBitmap(unflipped, 0, 0, width, height,
					flip, true);
		}
		// Recycles the flipped copy in the padded branch and the decoded original otherwise; the
		// uploaded bitmap is kept.
		unflipped.recycle();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Texture size comes from the padded bitmap, region size from the original image.
		FontAtlas fontAtlas = new FontAtlas(texId, bitmap.getWidth(),
				bitmap.getHeight(), width, height);
		
		textures.put(R.drawable.fontatlasbank, fontAtlas);
		
		// load the buttons
		loadRegion(gl, R.drawable.buttonclickstart);
		loadRegion(gl, R.drawable.buttonfast);
		loadRegion(gl, R.drawable.buttonfastselected);
		loadRegion(gl, R.drawable.buttonslow);
		loadRegion(gl, R.drawable.buttonslowselect);
		loadRegion(gl, R.drawable.buttonnormal);
		loadRegion(gl, R.drawable.buttonnormalselected);
		loadRegion(gl, R.drawable.but0);
		loadRegion(gl, R.drawable.but1);
		loadRegion(gl, R.drawable.but2);
		loadRegion(gl, R.drawable.but3);
		loadRegion(gl, R.drawable.but4);
		loadRegion(gl, R.drawable.but5);
		loadRegion(gl, R.drawable.but6);
		loadRegion(gl, R.drawable.but7);
		loadRegion(gl, R.drawable.but8);
		loadRegion(gl, R.drawable.but9);
		loadRegion(gl, R.drawable.butdot);
		loadRegion(gl, R.drawable.buttonbackspace);
		loadRegion(gl, R.drawable.buttonip);
		loadRegion(gl, R.drawable.buttonenter);
		
	}
	
	private static void loadRegion(GL10 gl, int resourceId) {
		// setup texture
		int texId = generateTextureId(gl);

		Matrix flip = new Matrix();
		flip.postScale(1f, -1f);
		Bitmap unflipped = BitmapFactory.decodeResource(Deflecticon
				.getAppContext().getResources(), resourceId);
		int width = unflipped.getWidth();
		int height = unflipped.getHeight();
		Bitmap bitmap;

		// Handle non-power of 2 textures
		if (!isPowerOfTwo(width) || !isPowerOfTwo(height)) {
			unflipped = Bitmap.createBitmap(unflipped, 0, 0, width, height,
					flip, true);
			bitmap = Bitmap.createBitmap(nextPowerOfTwo(width),
					nextPowerOfTwo(height), unflipped.getConfig());
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(unflipped, 0, 0, null);
		} else {
			// Already power-of-two, so only a flipped copy is made.
			bitmap = Bitmap.createBitmap(unflipped, 0, 0, width, height, flip,
					true);
		}
		unflipped.recycle();

		gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Counts the padded bitmap size, not the original image.
		totalBytes += bitmap.getHeight() * bitmap.getWidth() * 4;

		TextureRegion textureRegion = new TextureRegion(texId,
				bitmap.getWidth(), bitmap.getHeight(), width, height);

		textures.put(resourceId, textureRegion);
	}
	
	private static boolean isPowerOfTwo(int n) {
		// n & (n - 1) clears the lowest set bit, so only powers of two give 0: 64 passes, 96
		// fails; 0 is excluded.
		return (n != 0) && (n - 1 & n) == 0;
	}
	
	private static int nextPowerOfTwo(int n) {
		// Negatives give 0; otherwise the top bit of n - 1 is copied into every lower bit: 100
		// becomes 99 (1100011), then 127, then 128, and 64 stays 64.
		if (n < 0) {
			return 0;
		} else {
			--n;
			n |= n >> 1;
			n |= n >> 2;
			n |= n >> 4;
			n |= n >> 8;
			n |= n >> 16;
			return n + 1;
		}
	}
	
	private static int generateTextureId(GL10 gl) {
		// Asks GL for one texture name and returns it.
		final int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		return textureIds[0];
	}

}
