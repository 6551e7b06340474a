package nl.zalrerio.gl.tex.convert;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.junit.Test;

public class TextureDataConverterTest {

	/** Converts a w*h region of data to ARGB ints. */
	static int[] argb(int format, int type, byte[] data, int rowBytes, int x, int y, int w, int h) {
		IntBuffer out = IntBuffer.allocate(w * h);
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		TextureDataConverter.getPixelsARGB8(out, format, type, in, rowBytes, x, y, w, h);
		int[] result = new int[w * h];
		out.get(result);
		return result;
	}
	
	/** A DXT1 block: two 565 colours and 16 two-bit indices. */
	static byte[] dxt1(int c0, int c1, int lut) {
		// 0xF800 is pure red and 0x001F pure blue in 565.
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short)c0).putShort((short)c1)
				.putInt(lut).array();
	}
	
	@Test
	public void convertsRGBAAndBGRABytes() {
		byte[] rgba = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88};
		// Bytes 11 22 33 44 become ARGB 0x44112233: alpha moves to the top.
		assertArrayEquals(new int[] {0x44112233, 0x88556677}, argb(6408, 5121, rgba, 8, 0, 0, 2, 1)); // GL_RGBA
		byte[] bgra = {0x33, 0x22, 0x11, 0x44};
		assertArrayEquals(new int[] {0x44112233}, argb(32993, 5121, bgra, 4, 0, 0, 1, 1)); // GL_BGRA
	}
	
	@Test
	public void decodesDXT1AndDXT5Blocks() {
		// Red and blue endpoints, indices 0, 1, 2, 3 for the first four pixels.
		int[] px = argb(33776, 0, dxt1(0xF800, 0x001F, 0xE4), 8, 0, 0, 4, 4);
		assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF, 0xFFAA0055, 0xFF5500AA}, Arrays.copyOf(px, 4));
		
		// Alpha endpoints 255 and 0 with indices 0, 1, 2; a white colour block.
		byte[] dxt5 = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte)255).put((byte)0)
				.put((byte)0x88).put(new byte[5]).put(dxt1(0xFFFF, 0, 0)).array();
		px = argb(33779, 0, dxt5, 16, 0, 0, 4, 4);
		assertArrayEquals(new int[] {0xFFFFFFFF, 0x00FFFFFF, 0xDAFFFFFF, 0xFFFFFFFF}, Arrays.copyOf(px, 4));
	}
	
	@Test
	public void faultsThatGaveWrongPixels() {
		// A region that starts at the bottom-right block of an 8x8 image of four one-colour blocks.
		ByteBuffer image = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		image.put(dxt1(0xF800, 0, 0)).put(dxt1(0x07E0, 0, 0)).put(dxt1(0x001F, 0, 0)).put(dxt1(0xFFFF, 0, 0));
		// 16 row bytes hold one row of two 8-byte blocks; (4, 4) is in the fourth block, white.
		int[] region = argb(33776, 0, image.array(), 16, 4, 4, 4, 4);
		for (int c : region) {
			assertEquals(0xFFFFFFFF, c);
		}
		// Pixel (2, 6) lies in block column 0 of block row 1, the third block, blue.
		assertEquals(0xFF0000FF, argb(33776, 0, image.array(), 16, 2, 6, 1, 1)[0]);
		
		// DXT1 three-colour blocks: index 3 is transparent black with alpha, opaque black without.
		assertEquals(0, argb(33777, 0, dxt1(0, 0xFFFF, -1), 8, 0, 0, 4, 4)[0]);
		assertEquals(0xFF000000, argb(33776, 0, dxt1(0, 0xFFFF, -1), 8, 0, 0, 4, 4)[0]);
		
		// Luminance-alpha gives (L, L, L, A).
		assertEquals(0x40808080, argb(6410, 5121, new byte[] {(byte)0x80, 0x40}, 2, 0, 0, 1, 1)[0]);
		
		// The two bytes swap: 80 01 becomes 01 80.
		assertEquals((short)0x0180, TextureDataConverter.swapEndian((short)0x8001));
	}
	
	@Test
	public void rejectsUnsupportedFormatsAndTypes() {
		try {
			argb(1234, 5121, new byte[4], 4, 0, 0, 1, 1);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Unsupported format", e.getMessage());
		}
		try {
			argb(6408, 33635, new byte[4], 4, 0, 0, 1, 1); // GL_RGBA, GL_UNSIGNED_SHORT_5_6_5
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("Unsupported channels/type"));
		}
	}
	
}
