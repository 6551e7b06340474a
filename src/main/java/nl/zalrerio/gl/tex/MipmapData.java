package nl.zalrerio.gl.tex;

import java.nio.Buffer;

import nl.zalrerio.gl.GLBufferAllocator;

/**
 * The data of one mipmap level and the bytes per row in it.
 */
public class MipmapData {

	private final Buffer data;
	private final int rowBytes;
	
	public MipmapData(GLBufferAllocator alloc, Buffer data, int rowBytes) {
		this.data = data;
		// May exceed the bytes of the visible pixels when rows are padded; readers always step by
		// this value. For compressed data a row is a row of blocks.
		this.rowBytes = rowBytes;
	}
	
	//Getters
	public Buffer getData() {
		return data;
	}
	
	public int getRowBytes() {
		return rowBytes;
	}
	
}
