package nl.zalrerio.gl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Allocates the buffers that texture data is kept in.
 */
public interface GLBufferAllocator {

	/**
	 * Takes a count in bytes.
	 */
	public ByteBuffer newByteBuffer(int bytes);
	
	/**
	 * Takes a count in ints, not bytes.
	 */
	public IntBuffer newIntBuffer(int ints);
	
}
