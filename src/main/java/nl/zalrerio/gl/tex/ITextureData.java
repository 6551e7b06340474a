package nl.zalrerio.gl.tex;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Texture pixels in a GL format, one buffer per mipmap level. Compressed data reports its
 * compressed internal format as its format.
 */
public interface ITextureData {

	public int getWidth();
	
	public int getHeight();
	
	public int getInternalFormat();
	
	/**
	 * For compressed data this is the compressed internal format, which is how isCompressed() is
	 * decided.
	 */
	public int getFormat();
	
	public int getType();
	
	public boolean isCompressed();
	
	/**
	 * Level 0 is the full-size image, and each following level halves the height.
	 */
	public Buffer getDataBuffer(int level);
	
	/**
	 * The level's exact byte count: row bytes times rows, rows of blocks for compressed data.
	 */
	public int getDataBytes(int level);
	
	/**
	 * Writes a w*h region of level 0, starting at (x, y), into out as one ARGB int per pixel.
	 */
	public void getPixelsARGB8(IntBuffer out, int x, int y, int w, int h);
	
}
