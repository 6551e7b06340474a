/*
 * Carries the input stream, buffer allocator and GLInfo for one texture load from the loader to a
 * format handler; the loader's task closes the stream once loading finishes.
 */
package nl.zalrerio.gl.tex.loader;

import java.io.InputStream;

import nl.zalrerio.gl.GLBufferAllocator;
import nl.zalrerio.gl.GLInfo;

public class TextureLoadEnv {

	private final InputStream in;
	private final GLInfo glInfo;
	private final GLBufferAllocator alloc;
	
	public TextureLoadEnv(InputStream in, GLBufferAllocator alloc, GLInfo glInfo) {
		this.in = in;
		this.alloc = alloc;
		this.glInfo = glInfo;
	}
	
	public InputStream getInputStream() {
		return in;
	}
	
	public GLInfo getGLInfo() {
		return glInfo;
	}
	
	public GLBufferAllocator getGLBufferAllocator() {
		return alloc;
	}
	
}
