package nl.zalrerio.gl;

import java.nio.Buffer;

import javax.media.opengl.GL2ES1;

/**
 * A GL buffer object used as pixel unpack buffer. It keeps the GL it was created on, so that
 * dispose() can delete it.
 */
public class PBO {

	private final GL2ES1 gl;
	private final int id;
	private boolean disposed;
	
	public PBO(GL2ES1 gl, int id) {
		this.gl = gl;
		this.id = id;
	}
	
	//Functions
	public void bindUpload(GL2ES1 gl) {
		// While bound here, texture uploads read from this buffer and treat their data argument as
		// an offset into it.
		gl.glBindBuffer(35052, id); // GL_PIXEL_UNPACK_BUFFER
	}
	
	public void setData(GL2ES1 gl, Buffer buffer, int bytes) {
		// Acts on whatever buffer is bound to the unpack target, so bindUpload must come first.
		gl.glBufferData(35052, bytes, buffer, 35040); // GL_PIXEL_UNPACK_BUFFER, GL_STREAM_DRAW
	}
	
	public void unbind(GL2ES1 gl) {
		gl.glBindBuffer(35052, 0); // GL_PIXEL_UNPACK_BUFFER
	}
	
	/**
	 * The flag makes a second call a no-op. The buffer is deleted on the GL it was created on, not
	 * on one passed in.
	 */
	public void dispose() {
		if (!disposed) {
			gl.glDeleteBuffers(1, new int[] {id}, 0);
			disposed = true;
		}
	}
	
	//Getters
	public boolean isDisposed() {
		return disposed;
	}
	
}
