package nl.zalrerio.gl.texture;

import nl.zalrerio.gl.GLUtil;

public final class GLTexUtil {

	private GLTexUtil() {
	}
	
	//Functions
	
	/**
	 * The bytes of all mipmap levels, each level half the one before and at least 1 pixel.
	 * Compressed formats count whole blocks.
	 */
	public static int getVideoMemoryUsage(int internalFormat, int w, int h, int mipmapLevels) {
		boolean compressed = GLUtil.isCompressedFormat(internalFormat);
		// A block size of 1 makes align() leave uncompressed sizes unchanged.
		int blockSize = (compressed ? GLUtil.getCompressedFormatBlockSize(internalFormat) : 1);
		int bitsPerPixel = (compressed ? GLUtil.getCompressedFormatBitsPerPixel(internalFormat)
				: 8 * getBytesPerPixel(internalFormat));
		
		int bytes = 0;
		for (int level = 0; level < mipmapLevels; level++) {
			int bw = GLUtil.align(Math.max(1, w >> level), blockSize);
			int bh = GLUtil.align(Math.max(1, h >> level), blockSize);
			// Example: block 4, 4 bpp, 10x6 with 2 levels gives 12*8*4/8 = 48 plus 8*4*4/8 = 16,
			// so 64 bytes.
			bytes += bw * bh * bitsPerPixel / 8;
		}
		return bytes;
	}
	
	/**
	 * Sized formats have fixed byte counts; anything else is counted as one byte per component.
	 */
	private static int getBytesPerPixel(int internalFormat) {
		switch (internalFormat) {
		case 32856: return 4; // GL_RGBA8
		case 32849: return 3; // GL_RGB8
		case 32837: // GL_LUMINANCE8_ALPHA8
		case 32854: // GL_RGBA4
		case 32855: // GL_RGB5_A1
		case 36194: // GL_RGB565
			return 2;
		case 32828: // GL_ALPHA8
		case 32832: // GL_LUMINANCE8
			return 1;
		default:
			// GL_RGBA, GL_RGB, GL_LUMINANCE_ALPHA, ...: one byte per component
			return GLUtil.getComponentsPerPixel(internalFormat);
		}
	}
	
}
