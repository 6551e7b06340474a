/*
 * Hands out direct buffers through JOGL's Buffers helpers, sized in elements, for the texture data
 * that GL calls read.
 */
package nl.zalrerio.gl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import com.jogamp.common.nio.Buffers;

/**
 * Allocates direct buffers in native order.
 */
public class DefaultGLBufferAllocator implements GLBufferAllocator {

	@Override
	public ByteBuffer newByteBuffer(int bytes) {
		return Buffers.newDirectByteBuffer(bytes);
	}

	@Override
	public IntBuffer newIntBuffer(int ints) {
		return Buffers.newDirectIntBuffer(ints);
	}
	
}
