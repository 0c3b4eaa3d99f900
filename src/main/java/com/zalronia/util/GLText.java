/*
 * Renders ASCII text in an OpenGL ES 1.0 scene from a glyph atlas. The constructor measures every
 * printable character with one Paint, sizes a grid of equal cells, rounds the atlas up to powers
 * of two and draws the glyphs into it. The widths, regions and cellHeight it leaves drive both
 * layout (getLength, getHeight) and drawing. load must run on the GL thread before draw, which
 * binds textureId and emits two textured triangles per character, advancing by each glyph's own
 * width.
 */
package com.zalronia.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Text on an OpenGL ES 1.0 surface. The printable ASCII glyphs are drawn once with a Paint into
 * one bitmap, with a TextureRegion per glyph; load puts that bitmap into a texture of the current
 * GL context (again after each new context), and draw lays a textured quad per character.
 */
public class GLText {
	/**
	 * This covers characters 32 to 126, laid 16 to a row, so the atlas has (95 + 15) / 16 = 6
	 * rows.
	 */
	private static final int FIRST_CHAR = 32, CHAR_COUNT = 95, COLUMNS = 16;

	private final Bitmap glyphs;
	private final TextureRegion[] regions = new TextureRegion[CHAR_COUNT];
	private final float[] widths = new float[CHAR_COUNT];
	private final int cellHeight;
	private int textureId;

	/**
	 * These scratch arrays and direct buffers are reused for every character, so draw allocates
	 * nothing per glyph.
	 */
	private final float[] vertices = new float[12];
	private final float[] texCoords = new float[12];
	private final FloatBuffer vertexBuffer = newBuffer(12);
	private final FloatBuffer texCoordBuffer = newBuffer(12);

	/**
	 * @param textSize the glyphs' size in pixels
	 */
	public GLText(float textSize) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(Color.WHITE);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// ascent is negative, so descent - ascent is the full line height, plus one pixel between
		// rows.
		cellHeight = (int) Math.ceil(metrics.descent - metrics.ascent) + 1;
		int cellWidth = 1;
		for (int i = 0; i < CHAR_COUNT; i++) {
			widths[i] = paint.measureText(String.valueOf((char) (FIRST_CHAR + i)));
			// Every cell is as wide as the widest glyph plus one pixel, and at least 1.
			cellWidth = Math.max(cellWidth, (int) Math.ceil(widths[i]) + 1);
		}
		// Sizes are rounded up to powers of two: cells 20 wide and 30 high give 320 → 512 by 180 →
		// 256.
		int textureWidth = powerOfTwo(cellWidth * COLUMNS);
		int textureHeight = powerOfTwo(cellHeight * ((CHAR_COUNT + COLUMNS - 1) / COLUMNS));
		glyphs = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(glyphs);
		for (int i = 0; i < CHAR_COUNT; i++) {
			int x = (i % COLUMNS) * cellWidth, y = (i / COLUMNS) * cellHeight;
			// drawText places text by its baseline, so y - ascent puts the top of the glyph at the
			// top of its cell.
			canvas.drawText(String.valueOf((char) (FIRST_CHAR + i)), x, y - metrics.ascent, paint);
			// The region spans the glyph's measured width, not the whole cell, so neighbouring
			// characters abut when drawn.
			regions[i] = new TextureRegion(textureWidth, textureHeight, x, y, widths[i], cellHeight);
		}
	}

	/**
	 * Loads the glyph bitmap as a texture of the GL context current on this thread.
	 */
	public void load(GL10 gl) {
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		textureId = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// GL reads from a direct, native-ordered buffer; copyPixelsToBuffer advances its position,
		// so it is rewound before the upload.
		ByteBuffer pixels = ByteBuffer.allocateDirect(glyphs.getByteCount()).order(ByteOrder.nativeOrder());
		glyphs.copyPixelsToBuffer(pixels);
		pixels.position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, glyphs.getWidth(), glyphs.getHeight(), 0,
				GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
	}

	public float getLength(String text) {
		float length = 0;
		for (int i = 0; i < text.length(); i++) {
			length += widths[index(text.charAt(i))];
		}
		return length;
	}

	public int getHeight() {
		return cellHeight;
	}

	/**
	 * Draws text with its top left corner at (x, y), in pixels from the top left of a surface of
	 * width by height pixels, in the colour given as red, green, blue and alpha.
	 */
	public void draw(GL10 gl, String text, float x, float y, int width, int height, float[] color) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		gl.glColor4f(color[0], color[1], color[2], color[3]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		for (int i = 0; i < text.length(); i++) {
			int c = index(text.charAt(i));
			TextureRegion r = regions[c];
			// two triangles, their corners from pixels to -1..1 with y pointing up
			float left = x * 2 / width - 1, right = (x + widths[c]) * 2 / width - 1;
			float top = 1 - y * 2 / height, bottom = 1 - (y + cellHeight) * 2 / height;
			quad(vertices, left, top, right, bottom);
			quad(texCoords, r.u1, r.v1, r.u2, r.v2);
			// put moves each buffer's position to its end; resetting it to 0 makes GL read from
			// the first float.
			vertexBuffer.put(vertices).position(0);
			texCoordBuffer.put(texCoords).position(0);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6);
			// The next character starts where this one's measured width ends.
			x += widths[c];
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_BLEND);
	}

	private static void quad(float[] q, float x1, float y1, float x2, float y2) {
		// Builds the triangles (x1,y1)(x1,y2)(x2,y1) and (x2,y1)(x1,y2)(x2,y2); using the same
		// order for positions and texture coordinates keeps the corners matched.
		float[] corners = {x1, y1, x1, y2, x2, y1, x2, y1, x1, y2, x2, y2};
		System.arraycopy(corners, 0, q, 0, 12);
	}

	// characters outside the glyph set are drawn as '?'
	private static int index(char c) {
		// An accented letter or a tab maps to index 31, the '?' glyph.
		return (c >= FIRST_CHAR && c < FIRST_CHAR + CHAR_COUNT ? c : '?') - FIRST_CHAR;
	}

	private static int powerOfTwo(int n) {
		// Returns the smallest power of two at or above n, or 1 for n ≤ 1.
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	private static FloatBuffer newBuffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
