/*
 * Base for converters that accept a pixel in one of several bit layouts and write it as
 * resultBytes bytes via putResult. The packed 16-bit layouts are widened to 8 bits per channel and
 * sent to pack4x8, while pack4s goes to pack4x16, so subclasses supply those two, pack4i, pack4f
 * and putResult.
 */
package nl.zalrerio.gl.texture.convert;

import java.nio.Buffer;

public abstract class PixelPacker {
	
	private final int resultBytes;
	
	public PixelPacker(int resultBytes) {
		this.resultBytes = resultBytes;
	}
	
	//Functions
	
	/** Utility function */
	public void pack4b(byte a, byte b, byte c, byte d) {
		// a fills bits 0-7 and d bits 24-31.
		pack4x8((a & 0xFF) | ((b & 0xFF) << 8) | ((c & 0xFF) << 16) | ((d & 0xFF) << 24));
	}
	
	/** Utility function */
	public void pack4s(short a, short b, short c, short d) {
		// a fills bits 0-15 and d bits 48-63.
		long upper = (c & 0xFFFFL) | ((d & 0xFFFFL) << 16);		
		long lower = (a & 0xFFFFL) | ((b & 0xFFFFL) << 16);
		pack4x16((lower & 0xFFFFFFFFL) | (upper << 32));
	}
	
	public abstract void pack4i(int a, int b, int c, int d);
	
	public abstract void pack4f(float a, float b, float c, float d);

	/** Packs a 16-bit 565 value (5 red, 6 green, 5 blue) */
	public void pack565(short abc) {		
		// The masks discard sign extension from the short; each field is widened by repeating its
		// top bits, so 0xF800 gives red 0xFF.
		int a = abc >> 11 & 0x1F; a = (a << 3 | a >> 2) << 16;
		int b = abc >> 5 & 0x3F; b = (b << 2 | b >> 4) << 8;
		int c = abc & 0x1F; c = (c << 3 | c >> 2);
		pack4x8(0xFF000000 | a | b | c);
	}
	
	/** Packs a 4444 value, as stored in an INT_4_4_4_4 buffer */
	public void pack4444(short abcd) {
		// Each nibble is doubled, e.g. 0x8 becomes 0x88; the top nibble lands in bits 24-31.
		int a = abcd >> 12 & 0xF; a = (a << 4 | a) << 24;
		int b = abcd >> 8 & 0xF; b = (b << 4 | b) << 16;
		int c = abcd >> 4 & 0xF; c = (c << 4 | c) << 8;
		int d = abcd & 0xF; d = (d << 4 | d);
		pack4x8(a | b | c | d);
	}

	/** Packs a 1555 value (1 alpha bit, 5 bits per color channel) */
	public void pack1555(short abcd) {		
		// The single alpha bit becomes fully opaque or fully transparent.
		int a = ((abcd >> 15) & 0x1) != 0 ? 0xFF000000 : 0;
		int b = abcd >> 10 & 0x1F; b = (b << 3 | b >> 2) << 16;
		int c = abcd >> 5 & 0x1F; c = (c << 3 | c >> 2) << 8;
		int d = abcd & 0x1F; d = (d << 3 | d >> 2);
		pack4x8(a | b | c | d);
	}
		
	public abstract void pack4x8(int abcd);

	public abstract void pack4x16(long abcd);
	
	public int getResultBytes() {
		return resultBytes;
	}

	public abstract void putResult(Buffer buf);
	
}
