/*
 * Holds one pixel as four 16-bit channels in result and writes them as four shorts, result[0]
 * first.
 */
package nl.zalrerio.gl.texture.convert;

import com.jogamp.common.nio.Buffers;

import java.nio.Buffer;

/**
 * Packs four values as four 16-bit unsigned shorts (8 bytes per pixel).
 */
public class Short4RGBA16PixelPacker extends PixelPacker {

	private static final int USHORT_MAX = 0xFFFF;
	
	private int result[] = new int[4];
	
	public Short4RGBA16PixelPacker() {
		super(8);
	}
	
	//Functions
	@Override
	public void pack4i(int a, int b, int c, int d) {
		// Keeps the top 16 bits of each int.
		a >>= 16;
		b >>= 16;
		c >>= 16;
		d >>= 16;
		pack4s((short)a, (short)b, (short)c, (short)d);
	}
	
	@Override
	public void pack4f(float a, float b, float c, float d) {
		// Values are scaled to 0..65535 and clamped, e.g. 0.5 gives 32768; the long casts below
		// are needed because an int shift by 32 or 48 would shift by 0 or 16.
		long ai = Math.max(0, Math.min(USHORT_MAX, Math.round(USHORT_MAX*a)));
		long bi = (long)Math.max(0, Math.min(USHORT_MAX, Math.round(USHORT_MAX*b))) << 16;
		long ci = (long)Math.max(0, Math.min(USHORT_MAX, Math.round(USHORT_MAX*c))) << 32;
		long di = (long)Math.max(0, Math.min(USHORT_MAX, Math.round(USHORT_MAX*d))) << 48;
		pack4x16(ai | bi | ci | di);		
	}
	
	@Override
	public void pack4x8(int abcd) {
		// Each byte widens to 16 bits by repetition, 0xAB becoming 0xABAB; the top byte goes to
		// result[3].
		int ai = (abcd >> 24) & 0xFF;
		result[3] = ai << 8 | ai;
		
		int bi = (abcd >> 16) & 0xFF;
		result[2] = bi << 8 | bi;
		
		int ci = (abcd >>  8) & 0xFF;
		result[1] = ci << 8 | ci;
		
		int di = (abcd >>  0) & 0xFF;
		result[0] = di << 8 | di;
	}
	
	@Override
	public void pack4x16(long abcd) {
		// The lane in bits 0-15 becomes result[0].
		result[3] = (int)((abcd >> 48) & 0xFFFFL);
		result[2] = (int)((abcd >> 32) & 0xFFFFL);
		result[1] = (int)((abcd >> 16) & 0xFFFFL);
		result[0] = (int)((abcd      ) & 0xFFFFL);
	}
		
	@Override
	public void putResult(Buffer buf) {
		Buffers.puts(buf, (short)result[0]);
		Buffers.puts(buf, (short)result[1]);
		Buffers.puts(buf, (short)result[2]);
		Buffers.puts(buf, (short)result[3]);
	}

}
