/*
 * Tests TextureUploader against StubGL, which keeps the bytes each texture call reads from the
 * bound pixel-unpack buffer. uploadPixelsAsync stages a texture's data in a buffer object and
 * returns a task. The task's texImage2D or texSubImage2D then issues the GL call at a buffer
 * offset and records size, format, mip count and memory use in a TextureState. The tests show that
 * at most two tasks are handed out at once, and that a further one is granted after a disposed
 * task and updateGL.
 */
package nl.zalrerio.gl.texture;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

import nl.zalrerio.gl.DefaultGLBufferAllocator;
import nl.zalrerio.gl.GLManager;
import nl.zalrerio.gl.GLResourceCache;
import nl.zalrerio.gl.tex.MipmapData;
import nl.zalrerio.gl.tex.NIOTextureData;
import nl.zalrerio.gl.texture.TextureUploader.TextureUploadTask;
import stub.StubGL;

public class TextureUploaderTest {

	/**
	 * DXT1 is the only compressed format this GL lists.
	 */
	private final StubGL stub = new StubGL(new int[] {33776}); // GL_COMPRESSED_RGB_S3TC_DXT1_EXT
	private final GLManager glm = new GLManager(stub.gl);
	private final TextureUploader uploader = new TextureUploader(new GLResourceCache());
	
	/**
	 * Builds a one-level texture. rowBytes is the byte length of one row: of pixels, or of blocks
	 * for compressed data.
	 */
	static NIOTextureData texture(int w, int h, int internalFormat, int format, int type, byte[] data, int rowBytes) {
		DefaultGLBufferAllocator alloc = new DefaultGLBufferAllocator();
		ByteBuffer buf = alloc.newByteBuffer(data.length);
		// Rewound so the whole array is readable from position 0.
		buf.put(data).rewind();
		return new NIOTextureData(w, h, internalFormat, format, type, alloc,
				Arrays.asList(new MipmapData(alloc, buf, rowBytes)));
	}
	
	@Test
	public void uploadsRGBAThroughAPBO() {
		byte[] pixels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		// Row length is 2 pixels times 4 bytes, which is 8.
		TextureUploadTask task = uploader.uploadPixelsAsync(glm, texture(2, 2, 6408, 6408, 5121, pixels, 8));
		TextureState state = new TextureState();
		task.texImage2D(glm, state);
		
		assertEquals("glTexImage2D", stub.texCalls.get(0).method);
		// The stub copied these bytes out of the bound unpack buffer, so this shows the data went
		// through it.
		assertArrayEquals(pixels, stub.texCalls.get(0).bytes);
		assertEquals(2, state.getWidth());
		assertEquals(2, state.getHeight());
		assertEquals(6408, state.getFormat()); // GL_RGBA
		assertEquals(1, state.getMipmapLevels());
		// 2*2 pixels at 4 bytes each.
		assertEquals(16, state.getVideoMemoryUsage());
		
		// A sub-image goes to the region asked for.
		task = uploader.uploadPixelsAsync(glm, texture(1, 1, 6408, 6408, 5121, new byte[] {1, 2, 3, 4}, 4));
		task.texSubImage2D(glm, state, 1, 0, 1, 1);
		// Target, level 0, x 1, y 0, width 1, height 1, format, type, then a buffer offset of 0.
		assertArrayEquals(new Object[] {3553, 0, 1, 0, 1, 1, 6408, 5121, 0L}, stub.texCalls.get(1).args); // GL_TEXTURE_2D
	}
	
	@Test
	public void uploadsDXT1WithItsImageSize() {
		byte[] blocks = new byte[32];
		// A nonzero last byte, to show the whole 32 bytes were passed.
		blocks[31] = 7;
		// Format and type are 0 for compressed data. Each block row holds two 8-byte blocks, which
		// is 16 bytes.
		TextureUploadTask task = uploader.uploadPixelsAsync(glm, texture(8, 8, 33776, 0, 0, blocks, 16));
		TextureState state = new TextureState();
		task.texImage2D(glm, state);
		
		StubGL.TexCall call = stub.texCalls.get(0);
		assertEquals("glCompressedTexImage2D", call.method);
		// Argument 6 is the imageSize: 2x2 blocks of 8 bytes.
		assertEquals(32, call.args[6]);
		assertArrayEquals(blocks, call.bytes);
		assertEquals(32, state.getVideoMemoryUsage());
		
		// With mipmaps: 8x8, 4x4, 2x2 and 1x1, the last two one block each.
		state.setMipmapLevels(4);
		// Each smaller level, down to 1x1, still costs a whole 8-byte block.
		assertEquals(32 + 8 + 8 + 8, state.getVideoMemoryUsage());
	}
	
	@Test
	public void limitsPBOsAndRecyclesThem() {
		NIOTextureData tdata = texture(1, 1, 6408, 6408, 5121, new byte[4], 4);
		TextureUploadTask first = uploader.uploadPixelsAsync(glm, tdata);
		assertNotNull(uploader.uploadPixelsAsync(glm, tdata));
		// With two tasks outstanding, a third request gets null.
		assertNull(uploader.uploadPixelsAsync(glm, tdata));
		
		first.dispose();
		uploader.updateGL(glm);
		assertNotNull(uploader.uploadPixelsAsync(glm, tdata));
		// No more than two buffer objects are live after the recycle.
		assertEquals(2, stub.buffers.size());
	}
	
	@Test
	public void disposedTaskRecordsAnEmptyState() {
		TextureUploadTask task = uploader.uploadPixelsAsync(glm, texture(1, 1, 6408, 6408, 5121, new byte[4], 4));
		task.dispose();
		TextureState state = new TextureState();
		// Gives the state nonzero prior values, so the test can see them cleared.
		state.texImage2D(1, 6408, 6408, 5121, 4, 4);
		task.texImage2D(glm, state);
		
		assertEquals(0, state.getWidth());
		assertEquals(0, state.getMipmapLevels());
		assertEquals(0, state.getVideoMemoryUsage());
		// A disposed task makes no GL texture call.
		assertTrue(stub.texCalls.isEmpty());
	}
	
}
