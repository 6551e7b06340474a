package nl.zalrerio.gl;

import javax.media.opengl.GL2ES1;

/**
 * Holds the GL of the current context and what it supports.
 */
public class GLManager {

	private final GL2ES1 gl;
	private final GLInfo glInfo;
	
	public GLManager(GL2ES1 gl) {
		this.gl = gl;
		// The GL is queried once, here, so the manager must be built while its context can answer.
		glInfo = new GLInfo(gl);
	}
	
	//Getters
	public GL2ES1 getGL() {
		return gl;
	}
	
	public GLInfo getGLInfo() {
		return glInfo;
	}
	
}
