/*
 * Tests that KTX texture files load from disk into ITextureData, with each pixel read back as an
 * ARGB int. Each test runs with a fresh temporary directory holding an uncompressed RGBA file and
 * a DXT1 file, and a KTXLoader that reads from that directory on a two-thread pool. Loads return
 * futures that the helper waits on. After initGL is given a GL that lists no compressed formats,
 * DXT1 data comes back decoded to RGBA.
 */
package nl.zalrerio.gl.tex.loader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import example.KTXExample.KTXLoader;
import nl.zalrerio.common.Dim;
import nl.zalrerio.game.resmgr.DataLoadException;
import nl.zalrerio.gl.GLManager;
import nl.zalrerio.gl.tex.ITextureData;
import stub.StubGL;

public class TextureDataLoaderTest {

	/** A little-endian KTX 1.1 file with one face and the given mipmap levels, each a multiple of 4 bytes. */
	static byte[] ktx(int glType, int glFormat, int glInternalFormat, int w, int h, byte[]... levels) {
		ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] {(byte)0xAB, 0x4B, 0x54, 0x58, 0x20, 0x31, 0x31, (byte)0xBB, 0x0D, 0x0A, 0x1A, 0x0A});
		// Writes the endianness marker, then glType, a type size of 1, and glFormat. glFormat is
		// also written a second time as the base internal format.
		b.putInt(0x04030201).putInt(glType).putInt(1).putInt(glFormat).putInt(glInternalFormat).putInt(glFormat);
		// Depth and array count are 0, so the result is a plain 2D image with one face. The
		// key/value data length is 0, so the image sizes follow straight after the header.
		b.putInt(w).putInt(h).putInt(0).putInt(0).putInt(1).putInt(levels.length).putInt(0);
		for (byte[] image : levels) {
			// No padding is written after a level, so each level must already be a multiple of 4
			// bytes.
			b.putInt(image.length).put(image);
		}
		// Trims the 256-byte buffer to what was written. For example, the RGBA file is 64 header
		// bytes plus 4 plus 16, which is 84 bytes.
		return Arrays.copyOf(b.array(), b.position());
	}
	
	/**
	 * Four RGBA pixels of 4 bytes each, in two rows of 8 bytes.
	 */
	static final byte[] RGBA_2X2 = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
	/** A DXT1 block: red and blue endpoints, indices 0, 1, 2, 3 in each row. */
	static final byte[] DXT1_4X4 = {0x00, (byte)0xF8, 0x1F, 0x00, (byte)0xE4, (byte)0xE4, (byte)0xE4, (byte)0xE4};
	
	private File dir;
	private ExecutorService es;
	private KTXLoader loader;
	
	@Before
	public void setUp() throws IOException {
		dir = Files.createTempDirectory("ktx").toFile();
		write("rgba.ktx", ktx(5121, 6408, 6408, 2, 2, RGBA_2X2)); // GL_UNSIGNED_BYTE, GL_RGBA
		write("dxt1.ktx", ktx(0, 0, 33776, 4, 4, DXT1_4X4)); // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
		es = Executors.newFixedThreadPool(2);
		// Each path the loader asks for is opened as a plain file stream.
		loader = new KTXLoader(es, path -> new FileInputStream(path));
		loader.setPathPrefix(dir.getPath() + File.separator);
	}
	
	@After
	public void tearDown() {
		es.shutdown();
	}
	
	private void write(String name, byte[] data) throws IOException {
		Files.write(new File(dir, name).toPath(), data);
	}
	
	private ITextureData load(String name, int w, int h) throws Exception {
		// A missing file surfaces as DataLoadException here, while bad content arrives wrapped in
		// the future's ExecutionException.
		return loader.load(new TextureLoadParam(name, new Dim(w, h))).get();
	}
	
	static int[] pixels(ITextureData tdata) {
		// The buffer holds the whole texture row by row, so index = y * width + x.
		int[] result = new int[tdata.getWidth() * tdata.getHeight()];
		IntBuffer out = IntBuffer.allocate(result.length);
		tdata.getPixelsARGB8(out, 0, 0, tdata.getWidth(), tdata.getHeight());
		out.get(result);
		return result;
	}
	
	/**
	 * First row of the block. The 565 endpoints give pure red and pure blue, and indices 2 and 3
	 * blend them two-thirds/one-third: 2/3 of 255 is 0xAA and 1/3 is 0x55.
	 */
	static final int[] DXT1_PIXELS = {0xFFFF0000, 0xFF0000FF, 0xFFAA0055, 0xFF5500AA};
	
	@Test
	public void loadsUncompressedAndDXT1Files() throws Exception {
		// Byte order is rebuilt as alpha first. For example, RGBA bytes 1, 2, 3, 4 become
		// 0x04010203.
		assertArrayEquals(new int[] {0x04010203, 0x08050607, 0x0C090A0B, 0x100D0E0F}, pixels(load("rgba.ktx", 2, 2)));
		
		ITextureData dxt1 = load("dxt1.ktx", 4, 4);
		assertEquals(33776, dxt1.getFormat());
		assertTrue(dxt1.isCompressed());
		// Only the first row of the block is checked.
		assertArrayEquals(DXT1_PIXELS, Arrays.copyOf(pixels(dxt1), 4));
	}
	
	@Test
	public void padsToTheTextureSize() throws Exception {
		int[] px = pixels(load("rgba.ktx", 4, 4));
		// The 2x2 image sits at the top-left of the 4x4. Its pixel (1,1) lands at index 1*4+1 = 5,
		// and pixels outside it read as 0.
		assertEquals(0x04010203, px[0]);
		assertEquals(0x100D0E0F, px[5]);
		assertEquals(0, px[2]);
		assertEquals(0, px[15]);
		
		// Compressed data is padded by whole blocks; an all-zero DXT1 block is opaque black.
		px = pixels(load("dxt1.ktx", 8, 8));
		// Index 3 is row 0, column 3, inside the source block. Index 4 starts the next block to
		// the right, which is padding.
		assertEquals(DXT1_PIXELS[3], px[3]);
		assertEquals(0xFF000000, px[4]);
		assertEquals(0xFF000000, px[63]);
		
		// Mipmap levels that match their own size are kept, unpadded.
		write("mips.ktx", ktx(5121, 6408, 6408, 2, 2, RGBA_2X2, new byte[] {1, 2, 3, 4}));
		// Level 1 of a 2x2 image is 1x1, which is 4 RGBA bytes.
		assertEquals(4, load("mips.ktx", 2, 2).getDataBytes(1));
		// Level 0 is 8x8, which is 2x2 blocks of 8 bytes, or 32 bytes. The 4x4, 2x2 and 1x1 levels
		// each take one 8-byte block.
		write("dxt1mips.ktx", ktx(0, 0, 33776, 8, 8, new byte[32], DXT1_4X4, DXT1_4X4, DXT1_4X4));
		ITextureData dxt1 = load("dxt1mips.ktx", 8, 8);
		assertEquals(8, dxt1.getDataBytes(1));
		// An absolute get, so the buffer's position does not matter.
		assertEquals(DXT1_4X4[7], ((ByteBuffer)dxt1.getDataBuffer(3)).get(7));
	}
	
	@Test
	public void decompressesFormatsTheGLDoesNotList() throws Exception {
		// Decoded before initGL, while the data still stays compressed, to serve as the reference
		// result.
		int[] compressed = pixels(load("dxt1.ktx", 4, 4));
		
		// This GL lists no compressed texture formats.
		loader.initGL(new GLManager(new StubGL(new int[0]).gl));
		ITextureData rgba = load("dxt1.ktx", 4, 4);
		assertFalse(rgba.isCompressed());
		assertEquals(6408, rgba.getFormat()); // GL_RGBA: the stand-in has no GL_EXT_bgra
		// 4x4 pixels at 4 bytes each.
		assertEquals(4 * 4 * 4, rgba.getDataBytes(0));
		assertArrayEquals(compressed, pixels(rgba));
	}
	
	@Test
	public void handlesUnknownExtensionsAndBadFiles() throws Exception {
		// The file has a non-KTX name but is still read as KTX.
		write("rgba.tex", ktx(5121, 6408, 6408, 2, 2, RGBA_2X2));
		assertEquals(0x04010203, pixels(load("rgba.tex", 2, 2))[0]);
		
		try {
			load("missing.ktx", 2, 2);
			fail();
		} catch (DataLoadException e) {
			assertEquals("missing.ktx", ((TextureLoadParam)e.getKey()).getFilename());
		}
		
		// 16 bytes that do not start with the KTX identifier.
		write("corrupt.ktx", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		try {
			load("corrupt.ktx", 2, 2);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof DataLoadException);
		}
	}
	
}
