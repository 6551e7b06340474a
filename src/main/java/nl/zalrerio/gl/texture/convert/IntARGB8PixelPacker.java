/*
 * Holds one pixel as a 32-bit int; every pack method ends in pack4x8, and putResult writes the
 * last value packed.
 */
package nl.zalrerio.gl.texture.convert;

import com.jogamp.common.nio.Buffers;

import java.nio.Buffer;

/**
 * Packs 4 float values as a 32-bit integer.
 * <ul>
 * <li>4 8-bit unsigned integers
 * </ul>
 */
public class IntARGB8PixelPacker extends PixelPacker {

	private int result;

	public IntARGB8PixelPacker() {
		super(4);
	}
	
	//Functions
	@Override
	public void pack4i(int a, int b, int c, int d) {
		// Keeps the top 8 bits of each int; the byte casts drop the sign-extended upper bits.
		a >>= 24;
		b >>= 24;
		c >>= 24;
		d >>= 24;
		pack4b((byte)a, (byte)b, (byte)c, (byte)d);
	}
	
	@Override
	public void pack4f(float a, float b, float c, float d) {
		// Each value is scaled to 0..255 and clamped, e.g. 0.5 gives 128; a lands in the low byte
		// and d in the top byte.
		int ai = Math.max(0, Math.min(0xFF, Math.round(0xFF*a)));
		int bi = Math.max(0, Math.min(0xFF, Math.round(0xFF*b))) <<  8;
		int ci = Math.max(0, Math.min(0xFF, Math.round(0xFF*c))) << 16;
		int di = Math.max(0, Math.min(0xFF, Math.round(0xFF*d))) << 24;
		pack4x8(ai | bi | ci | di);
	}
	
	@Override
	public void pack4x8(int abcd) {
		result = abcd;
	}
	
	@Override
	public void pack4x16(long abcd) {
		// Keeps the high byte of each 16-bit lane, e.g. 0xABCD becomes 0xAB, with bits 48-63
		// ending in bits 24-31.
		int a = (int)(abcd >> 48) & 0xFFFF;
		a>>=8;
		int b = (int)(abcd >> 32) & 0xFFFF;
		b>>=8;
		int c = (int)(abcd >> 16) & 0xFFFF;
		c>>=8;
		int d = (int)(abcd      ) & 0xFFFF;
		d>>=8;
		pack4x8(a << 24 | b << 16 | c << 8 | d);
	}
		
	@Override
	public void putResult(Buffer buf) {
		Buffers.puti(buf, result);
	}

}
